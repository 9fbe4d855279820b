/*
 * Copies a finished tag lookup for one item into the outer screen's track info fields, then opens
 * the info dialog.
 */
package com.cyvivan.bolaaremusic.app;

final class Audio596414TrackInfoLoadedListener implements TrackInfoListener {

	final Audio596414 outer;

	final AudioItem item;

	Audio596414TrackInfoLoadedListener(Audio596414 audio, AudioItem ai) {
		outer = audio;
		item = ai;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);

		outer.stopTrackInfoLookup();

		outer.trackInfoTitle = item.title;
		// A null result, as from a failed read, gives empty artist, album and year instead of
		// nulls.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Stream details never come from a tag lookup, so they are always cleared.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.updateTrackInfoViews();

		outer.showingTrackInfo = true;

		outer.prepareTrackInfoDialog();

		outer.showDialog(2);
	}
}
