/*
 * When a track-info lookup finishes, removes dialog 3, stops the lookup, fills the owner's
 * track-info fields from the item and the result, and then prepares and shows dialog 2.
 */
package com.cyvivan.bolaaremusic.app;

final class Audio598729TrackInfoLoadedListener implements TrackInfoListener {
	final Audio598729 owner;
final AudioItem item;

	Audio598729TrackInfoLoadedListener(Audio598729 activity, AudioItem audioItem) {
		owner = activity;
item = audioItem;
	}

	@Override
	final public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left as empty strings.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}	
}
