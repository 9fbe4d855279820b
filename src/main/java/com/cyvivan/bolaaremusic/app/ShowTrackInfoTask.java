package com.cyvivan.bolaaremusic.app;

/**
 * Displays track information in a dialog.
 */
final class ShowTrackInfoTask implements Runnable {

    /**
     * Shows the item's own title and description without fetched details. Artist, album and year
     * are blanked.
     */
    final AudioItem item;

    final Audio596423 outer;

    ShowTrackInfoTask(Audio596423 audio596423, AudioItem audioitem) {
        outer = audio596423;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.stopTrackInfoLookup();

        // This prepares the dialog before the fields are set, whereas TrackInfoLoadedListener
        // prepares it after.
        outer.prepareTrackInfoDialog();

        outer.trackInfoTitle = item.title;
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
