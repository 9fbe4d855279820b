/*
 * Runnable that resets the activity's track-info dialog and refills it only from one AudioItem's
 * title and description.
 */
package com.cyvivan.bolaaremusic.app;

final class Audio598736ShowTrackInfoRunnable
	implements Runnable
{
	final Audio598736 activity;
	final AudioItem item;

	Audio598736ShowTrackInfoRunnable(Audio598736 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.stopTrackInfoLookup();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		// The other fields are blanked before the views refresh, so values from an earlier lookup
		// do not stay on screen.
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
