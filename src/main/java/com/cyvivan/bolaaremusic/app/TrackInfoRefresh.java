/*
 * Runnable that shows track info for an item without lookup results: it closes dialog 3, stops the
 * lookup, takes title and description from the item, blanks the other fields and shows dialog 2.
 */
package com.cyvivan.bolaaremusic.app;

final class TrackInfoRefresh implements Runnable {

	final Audio598751 activity;
	final AudioItem item;

	TrackInfoRefresh(Audio598751 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopTrackInfoLookup();
		// Unlike the loaded listener, the dialog is prepared here before the fields are filled.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
