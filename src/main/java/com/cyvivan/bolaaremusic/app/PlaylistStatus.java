package com.cyvivan.bolaaremusic.app;

/** What a playlist manager last did with its playlist; stored and broadcast by name. */
public enum PlaylistStatus {
	UNKNOWN, LOADING, EXPANDING, SAVING, FRESH, STALE, NOT_FOUND, EXPANDED, SAVED, ERROR_LOADING, ERROR_EXPANDING,
	ERROR_SAVING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
