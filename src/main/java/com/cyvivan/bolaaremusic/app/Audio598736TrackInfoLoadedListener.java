/*
 * Takes the result of a track info lookup for one audio item and copies it into the activity's
 * track info fields, using empty strings when no info came back. The title and description always
 * come from the item, and the shoutcast field is always cleared. Dialog 3 is then removed and
 * dialog 2 shown.
 */
package com.cyvivan.bolaaremusic.app;

final class Audio598736TrackInfoLoadedListener
	implements TrackInfoListener
{
	final Audio598736 activity;
	final AudioItem item;

	Audio598736TrackInfoLoadedListener(Audio598736 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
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
		activity.trackInfoDescription = item.description;
		// The views are refreshed before the flag is set and dialog 2 is prepared and shown, so
		// the dialog opens with the new values.
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
