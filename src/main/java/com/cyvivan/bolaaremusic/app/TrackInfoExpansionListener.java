/*
 * Passes stream info for one audio item on to the activity's showTrackInfo; on error codes -3 or
 * -1 it keeps the returned HTML in the activity's lastFetchedHtml and ignores any other code.
 */
package com.cyvivan.bolaaremusic.app;

final class TrackInfoExpansionListener implements
		RemoteTrackInfoTask.ExpansionListener {
	final Audio596427 activity;
	final AudioItem item;

	TrackInfoExpansionListener(
			final Audio596427 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		activity.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String html, final int returnCode) {
		if ((returnCode == -3) || (returnCode == -1)) {
			this.activity.lastFetchedHtml = html;
		}
	}
}
