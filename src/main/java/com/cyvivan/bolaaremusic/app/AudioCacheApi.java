package com.cyvivan.bolaaremusic.app;

/** What a bound client may ask of the audio cache; AudioCacheService implements it. */
public interface AudioCacheApi {
	boolean isDownloaded(String fromUri);

	boolean isInCache(String fromUri);

	String getCachePath(String fromUri);

	CacheItem getCacheItem(String fromUri);

	boolean deleteCache(String fromUri);

	void switchFile(String fname);

	boolean requestDownload(String fromUri);

	void cancelDownload(String key);

	void requestMerge(String filename);

	void setStatus(String fromUri, CacheItem.CacheState status);

	void setCompleted(String fromUri, boolean completed);

	void setProgress(String fromUri, int progress);
}
