/*
 * Shows track-info dialog 2 for one item using only its title and description and blanks the other
 * fields, after first removing dialog 3 and stopping any track-info lookup still running.
 */
package com.cyvivan.bolaaremusic.app;

final class Audio598729ShowTrackInfoRunnable implements Runnable {
	final Audio598729 owner;
final AudioItem item;

	Audio598729ShowTrackInfoRunnable(Audio598729 activity, AudioItem audioItem) {
		owner = activity;
item = audioItem;
	}

	@Override
	final public void run() {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		// Runs before the fields are set, unlike the listener in Audio598729TrackInfoLoadedListener.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}	
}
