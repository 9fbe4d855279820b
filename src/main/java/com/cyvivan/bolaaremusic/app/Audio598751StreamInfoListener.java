/*
 * Forwards a remote stream lookup to the activity: stream info is shown for the stored item, and
 * for error codes -3 or -1 the returned HTML is kept on the activity; other codes are ignored.
 */
package com.cyvivan.bolaaremusic.app;

final class Audio598751StreamInfoListener implements RemoteTrackInfoTask.ExpansionListener {

	final Audio598751 activity;
	final AudioItem item;

	Audio598751StreamInfoListener(Audio598751 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
			
	@Override
	public final void onStreamInfo(StreamInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int err) {
		if (err == -3 || err == -1)
			activity.lastBadHtml = html;
	}
}
