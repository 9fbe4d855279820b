package com.cyvivan.bolaaremusic.app;

final class TrackInfoResultListener implements TrackInfoListener {
	final AudioItem item;
	final Audio596388 owner;

	TrackInfoResultListener(Audio596388 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.savePlayerState();
		owner.trackInfoTitle = item.title;
		// With null track info the dialog still opens, showing title and description with empty
		// artist, album and year.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.restorePlayerState();
		owner.showingTrackInfo = true;
		owner.resumeProgressHandler();
		owner.showDialog(2);
	}
}
