/*
 * Passes the results of a remote track-info lookup back to an Audio596414 for one AudioItem.
 */
package com.cyvivan.bolaaremusic.app;

final class Audio596414StreamInfoListener implements RemoteTrackInfoTask.ExpansionListener {

	final Audio596414 outer;

	final AudioItem item;


	Audio596414StreamInfoListener(Audio596414 audio, AudioItem ai) {
		outer = audio;
		item = ai;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		outer.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Only codes -3 and -1 keep the returned HTML; any other code is ignored.
		switch (responseCode) {
			case -3 :
			case -1 :
				outer.lastHtml = html;
				break;
		}
	}
}
