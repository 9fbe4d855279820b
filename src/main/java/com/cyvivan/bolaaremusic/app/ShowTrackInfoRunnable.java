/*
 * A Runnable that shows the owner's track info dialog for an AudioItem, using only its title and
 * description: it removes dialog 3, stops any lookup, blanks the other fields, then shows dialog
 * 2.
 */
package com.cyvivan.bolaaremusic.app;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio598704 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio598704 owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		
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
