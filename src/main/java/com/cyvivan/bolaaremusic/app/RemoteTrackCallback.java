/*
 * Forwards a track's stream info to owner.showTrackInfo for its AudioItem. On error code -1 or -3
 * it stores lastHtml in owner.mHtml and ignores other codes.
 */
package com.cyvivan.bolaaremusic.app;

final class RemoteTrackCallback implements RemoteTrackInfoTask.ExpansionListener {
	final AudioItem item;
	final Audio596388 owner;

	RemoteTrackCallback(Audio596388 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String lastHtml, int error) {
		switch (error) {
		case -1:
		case -3:
			owner.mHtml = lastHtml;
			break;
		}
	}

}
