/*
 * Passes stream info from the remote track-info task to the owner's showTrackInfo for the stored
 * item.
 */
package com.cyvivan.bolaaremusic.app;

final class TrackInfoStreamListener implements RemoteTrackInfoTask.ExpansionListener {
    final Audio598702 owner;
    final AudioItem item;

    TrackInfoStreamListener(Audio598702 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo stream_info) {
        owner.showTrackInfo(item, stream_info);
    }

    @Override
    public final void onError(String html, int status_code) {
        // Only status codes -1 and -3 keep the returned HTML in owner.lastBadHtml. Every other
        // code is ignored.
        switch (status_code) {
            case -1:
            case -3:
                owner.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
