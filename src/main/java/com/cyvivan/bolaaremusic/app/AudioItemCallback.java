/*
 * Passes one AudioItem's track-info lookup result to its Audio598705 owner; among errors, only
 * reasons -3 and -1 keep the html, in lastBadHtml.
 */
package com.cyvivan.bolaaremusic.app;

final class AudioItemCallback implements RemoteTrackInfoTask.ExpansionListener {
    final Audio598705 owner;
    final AudioItem item;
    AudioItemCallback(Audio598705 owner, AudioItem item) { this.owner = owner; this.item = item; }
    @Override
    public final void onStreamInfo(StreamInfo stationInfo) { 
        owner.showTrackInfo(item, stationInfo); 
    }
    @Override
    public final void onError(String html, int reason) {
        switch (reason) {
            case -3:
            case -1: {
                owner.lastBadHtml = html;
            } break;
        }
    }
}
