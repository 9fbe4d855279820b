/*
 * Closes dialog 3, stops the track info lookup, sets the owner's track info fields from one item
 * and opens dialog 2; the owner and item are fixed at construction.
 */
package com.cyvivan.bolaaremusic.app;

final class Audio596428ShowTrackInfoRunnable
	implements Runnable
{
	final Audio596428 activity;
	final AudioItem item;

	Audio596428ShowTrackInfoRunnable(Audio596428 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows only the item's own title and description; artist, album and year stay empty.
		activity.removeDialog(3);
		activity.stopTrackInfoLookup();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		// Shoutcast text is cleared too, so nothing from an earlier track remains.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
