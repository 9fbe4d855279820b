/*
 * When a lookup finishes, fills the owner's track-info fields. Title and description come from the
 * AudioItem. Artist, album and year come from the TrackInfo, or are empty when it is null, and the
 * shoutcast field is cleared. It then refreshes the views, marks the info as shown, and prepares
 * and shows dialog 2.
 */
package com.cyvivan.bolaaremusic.app;

final class TrackInfoResultListener implements TrackInfoListener {
	final AudioItem item;
	final Audio596388 owner;

	TrackInfoResultListener(Audio596388 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.mTrackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.mTrackInfoArtist = trackInfo.artist;
			owner.mTrackInfoAlbum = trackInfo.album;
			owner.mTrackInfoYear = trackInfo.year;
		} else {
			owner.mTrackInfoArtist = "";
			owner.mTrackInfoAlbum = "";
			owner.mTrackInfoYear = "";
		}
		owner.mTrackInfoShoutcast = "";
		owner.mTrackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.mShowingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
