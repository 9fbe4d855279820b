package com.cyvivan.bolaaremusic.app;

/** Plays a screen's playlist. */
public class AudioService {

	public enum PlayerState {
		Preparing, Playing, Paused, Stopped
	}

	static void onPlaylistLoaded(Playlist playlist) {}

	static void onPlaylistExpanded(Playlist source) {}
}
