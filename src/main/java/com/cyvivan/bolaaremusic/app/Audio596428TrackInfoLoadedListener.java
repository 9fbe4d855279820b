/*
 * Handles a finished track-info lookup for one item by closing dialog 3, stopping the lookup and
 * filling the activity's track-info fields, then refreshing the views and showing dialog 2. A null
 * result blanks artist, album and year.
 */
package com.cyvivan.bolaaremusic.app;

final class Audio596428TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio596428 activity;
	final AudioItem item;

	Audio596428TrackInfoLoadedListener(Audio596428 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.stopTrackInfoLookup();
		activity.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		// Title and description come from the item whatever the lookup returned.
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		// The fields are filled before prepareTrackInfoDialog and showDialog, so the dialog shows
		// the new values.
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
