/*
 * Takes the result of a track info lookup and shows it in the owner's dialog: it removes dialog 3
 * and stops the lookup, fills title and description from the AudioItem, and fills artist, album
 * and year from the result, blanking them when the result is null.
 */
package com.cyvivan.bolaaremusic.app;

final class TrackInfoDialogListener implements TrackInfoListener {

	final Audio598704 owner;
	final AudioItem item;
	
	TrackInfoDialogListener(Audio598704 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		
		owner.trackInfoTitle = item.title;
		
		if(info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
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
