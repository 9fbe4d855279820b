/*
 * When track info arrives, shows dialog 2 in place of dialog 3, filled from the item's title and
 * description and, when present, the info's artist, album and year.
 */
package com.cyvivan.bolaaremusic.app;

final class TrackInfoLoadListener implements TrackInfoListener {
	final Audio596427 activity;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio596427 audio596427, AudioItem audioitem) {
		activity = audio596427;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The fields are filled before updateTrackInfoViews and prepareTrackInfoDialog, so both read the
		// new track's values.
		activity.removeDialog(3);
		activity.stopTrackInfoLookup();
		activity.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so no values carry over from a previous
		// track.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
