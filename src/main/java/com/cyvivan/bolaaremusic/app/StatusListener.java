/*
 * Callback for a cache entry, by key, entering a new state.
 */
package com.cyvivan.bolaaremusic.app;

public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheState newState);
}
