package com.cyvivan.bolaaremusic.app;

/**
 * Same result as a null TrackInfo in TrackInfoResultListener, except resumeProgressHandler runs
 * before the fields are set.
 */
final class TrackInfoFallbackTask implements Runnable {
	final AudioItem item;
	final Audio596388 owner;

	TrackInfoFallbackTask(Audio596388 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.savePlayerState();
		owner.resumeProgressHandler();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.restorePlayerState();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
