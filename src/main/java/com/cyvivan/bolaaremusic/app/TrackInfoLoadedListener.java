/*
 * Runs when a track-info lookup finishes. It copies the item's title and description, plus the
 * lookup's artist, album and year, into the Audio596423 track-info fields. It then refreshes the
 * views and shows the dialog.
 */
package com.cyvivan.bolaaremusic.app;

/**
 * Shows track info once loading finishes. It replaces dialog 3 with dialog 2 and ends the
 * lookup.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {

    final AudioItem item;

    final Audio596423 outer;

    TrackInfoLoadedListener(Audio596423 parent, AudioItem audioItem) {
        outer = parent;
        item = audioItem;
    }

    /**
     * Called after track information is loaded.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);

        outer.stopTrackInfoLookup();

        outer.trackInfoTitle = item.title;

        // A null trackInfo still shows the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateTrackInfoViews();

        outer.showingTrackInfo = true;

        // Called after the fields and views are updated, the reverse of the order in
        // ShowTrackInfoTask.
        outer.prepareTrackInfoDialog();

        outer.showDialog(2);
    }
}
