package com.cyvivan.bolaaremusic.app;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio598702 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio598702 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track_info) {
        // Dialog 3 is removed before dialog 2 is shown. A null track_info blanks artist, album and
        // year. Title and description always come from the item.
        owner.removeDialog(3);
        owner.resetProgressHandler();
        owner.trackInfoTitle = item.title;
        if (null != track_info) {
            owner.trackInfoArtist = track_info.artist;
            owner.trackInfoAlbum = track_info.album;
            owner.trackInfoYear = track_info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.invalidateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showPlayerControls();
        owner.showDialog(2);
    }
}
