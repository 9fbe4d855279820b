package com.cyvivan.bolaaremusic.app;

/**
 * Same result as a null TrackInfo in TrackInfoResultListener, except prepareTrackInfoDialog runs
 * before the fields are set.
 */
final class TrackInfoFallbackTask implements Runnable {
	final AudioItem item;
	final Audio596388 owner;

	TrackInfoFallbackTask(Audio596388 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.prepareTrackInfoDialog();
		owner.mTrackInfoTitle = item.title;
		owner.mTrackInfoArtist = "";
		owner.mTrackInfoAlbum = "";
		owner.mTrackInfoYear = "";
		owner.mTrackInfoShoutcast = "";
		owner.mTrackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.mShowingTrackInfo = true;
		owner.showDialog(2);
	}
}
