/*
 * Runnable that swaps dialog 3 for dialog 2 after stopping the lookup: only title and description
 * come from the item, the other track-info fields are blanked, and then the views refresh and
 * showingTrackInfo is set.
 */
package com.cyvivan.bolaaremusic.app;

final class TrackInfoFallback implements Runnable {
    final Audio598705 owner;
    final AudioItem item;
    TrackInfoFallback(Audio598705 owner, AudioItem item) {this.owner = owner;this.item = item;}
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
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
