/*
 * Handles a stream-info lookup for one item: a result goes to owner.showTrackInfo, error codes -1
 * and -3 keep the page's html in owner.lastBadHtml, and any other code is ignored.
 */
package com.cyvivan.bolaaremusic.app;

final class Audio598729StreamInfoListener implements RemoteTrackInfoTask.ExpansionListener {
	final Audio598729 owner;
final AudioItem item;

	Audio598729StreamInfoListener(Audio598729 activity, AudioItem audioItem) {
		owner = activity;
item = audioItem;
	}

	@Override
	final public void onStreamInfo(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	final public void onError(String html, int error) {
		switch (error) {
		default:
			break;
		case -3:
		case -1:
			// Save the page which caused an error
			owner.lastBadHtml = html;
			break;
		}
	}	
}
