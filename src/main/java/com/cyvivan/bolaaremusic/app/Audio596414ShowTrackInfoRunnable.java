/*
 * Shows an item's title and description in the info dialog, without any tag or stream lookup.
 */
package com.cyvivan.bolaaremusic.app;

final class Audio596414ShowTrackInfoRunnable implements Runnable {

	final Audio596414 outer;

	final AudioItem item;


	Audio596414ShowTrackInfoRunnable(Audio596414 audio, AudioItem ai) {
		outer = audio;
		item = ai;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		outer.stopTrackInfoLookup();

		outer.prepareTrackInfoDialog();

		outer.trackInfoTitle = item.title;
		// Artist, album, year and stream text are cleared, so values from an earlier lookup are
		// not kept.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.updateTrackInfoViews();

		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}
}
