package com.cyvivan.bolaaremusic.app;

final class Audio596428ShowTrackInfoRunnable
	implements Runnable
{
	final Audio596428 this$0;
	final AudioItem val$item;

	Audio596428ShowTrackInfoRunnable(Audio596428 audio, AudioItem audioitem)
	{
		this$0 = audio;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows only the item's own title and description; artist, album and year stay empty.
		this$0.removeDialog(3);
		this$0.stopTrackInfoLookup();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
