/*
 * Shows the track-info dialog when there are no remote details. It removes dialog 3, stops the
 * lookup, fills the title and description from the item, blanks the other fields, refreshes the
 * views, and then shows dialog 2.
 */
package com.cyvivan.bolaaremusic.app;

final class TrackInfoEmptyTask implements Runnable {
    final Audio598702 owner;
    final AudioItem item;

    TrackInfoEmptyTask(Audio598702 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The views are refreshed only after every field is set, and before the dialog is shown.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
