/*
 * Shows dialog 2 in place of dialog 3, with the activity's track-info fields set to the item's
 * title and description and with artist, album, year and shoutcast left blank.
 */
package com.cyvivan.bolaaremusic.app;

final class ShowDefaultTrackInfoTask implements Runnable {
	private final Audio596427 activity;
	
	private final AudioItem item;
	
	ShowDefaultTrackInfoTask(final Audio596427 audio596427, final AudioItem audioitem) {
		activity = audio596427;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopTrackInfoLookup();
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
