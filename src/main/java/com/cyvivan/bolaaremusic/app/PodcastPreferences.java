package com.cyvivan.bolaaremusic.app;

import android.content.Context;

final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The app's only player type. */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
