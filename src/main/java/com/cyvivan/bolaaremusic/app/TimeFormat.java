package com.cyvivan.bolaaremusic.app;

import java.util.Locale;

/** Playback times as m:ss, or h:mm:ss from one hour. */
public class TimeFormat {

	public static String format(long millis) {
		long seconds = Math.max(millis, 0) / 1000;
		long hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
