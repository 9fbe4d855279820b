package com.cyvivan.bolaaremusic.app;

/** A snapshot of one cache entry, as AudioCacheService.getCacheItem hands it out. */
public class CacheItem {
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING }

	public CacheState state = CacheState.NONE;
	/** The file is fully downloaded. */
	public boolean completed;
	/** Name of the cached file inside the cache directory, "" when there is none. */
	public String fileName = "";

	public static CacheItem empty() {
		return new CacheItem();
	}
}
