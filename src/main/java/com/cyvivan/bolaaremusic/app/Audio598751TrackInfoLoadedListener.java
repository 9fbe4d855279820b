/*
 * Handles a finished track info lookup for one item: it closes dialog 3, stops the lookup and
 * fills the activity's track fields from the result, or blanks them when the result is null. It
 * then refreshes the views and shows dialog 2. Title and description always come from the item.
 */
package com.cyvivan.bolaaremusic.app;

final class Audio598751TrackInfoLoadedListener implements TrackInfoListener {

	final Audio598751 activity;
	final AudioItem item;

	Audio598751TrackInfoLoadedListener(Audio598751 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
	 	activity.removeDialog(3);
	 	activity.stopTrackInfoLookup();
	 	activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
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
