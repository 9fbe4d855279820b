package com.cyvivan.bolaaremusic.app;

/** Receives the tags an AssetTrackInfoTask or StreamInfoTask read, on the main thread. */
interface TrackInfoListener {
	/** {@code info} is null only when the file cannot be read; a missing tag is a null field. */
	void onTrackInfo(TrackInfo info);
}
