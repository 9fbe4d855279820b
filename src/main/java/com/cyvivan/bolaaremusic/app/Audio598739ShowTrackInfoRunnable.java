/*
 * Shows dialog 2 with only the item's title and description after closing dialog 3 and stopping
 * the lookup; artist, album, year and shoutcast become empty.
 */
package com.cyvivan.bolaaremusic.app;

final class Audio598739ShowTrackInfoRunnable implements Runnable {
final Audio598739 activity;

	final AudioItem item;

	Audio598739ShowTrackInfoRunnable(Audio598739 audio598739, AudioItem audioitem) {
		activity = audio598739;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopTrackInfoLookup();
		// Here the dialog is prepared before the fields are set.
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
