package com.cyvivan.bolaaremusic.app;

/**
 * Defines the callback for handling track information.
 */
final class TrackInfoCallback implements RemoteTrackInfoTask.ExpansionListener {

    /**
     * The enclosing Audio596423 instance.
     */
    final Audio596423 outer;

    final AudioItem item;

    TrackInfoCallback(Audio596423 parent, AudioItem audioItem) {
        outer = parent;
        item = audioItem;
    }

    /**
     * Callback when track info is loaded.
     */
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        outer.showTrackInfo(item, streamInfo);
    }

    /**
     * Callback when there was a problem loading track
     * info.
     */
    @Override
    public final void onError(String response, int error) {
        // Only error codes -3 and -1 keep the response text in lastBadHtml. All other codes are
        // ignored.
        switch (error) {
            case -3:
                // FALL THROUGH
            case -1:
                outer.lastBadHtml = response;
                break;
            default:
                break;
        }
    }
}
