/*
 * Fills the owner's track info fields when a lookup returns and shows dialog 2: the title and
 * description come from the item, and artist, album and year come from the result.
 */
package com.cyvivan.bolaaremusic.app;

final class Audio598739TrackInfoLoadedListener implements TrackInfoListener {
	final Audio598739 activity;

	final AudioItem item;

	Audio598739TrackInfoLoadedListener(Audio598739 audio598739, AudioItem audioitem) {
		activity = audio598739;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before anything else.
		activity.removeDialog(3);
		activity.stopTrackInfoLookup();
		activity.trackInfoTitle = item.title;
		// A null result gives empty strings rather than null.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast text is always cleared.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The views are updated and the flag is set before the dialog is prepared and shown.
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
