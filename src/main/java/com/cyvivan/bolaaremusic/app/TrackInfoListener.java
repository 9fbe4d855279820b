package com.cyvivan.bolaaremusic.app;

/** Receives the tags an AssetTrackInfoTask or StreamInfoTask read, on the main thread. */
interface TrackInfoListener {
	/** {@code info} is null when the file has no tags or cannot be read. */
	void onTrackInfo(TrackInfo info);
}
