package com.cyvivan.bolaaremusic.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cyvivan.bolaaremusic.app.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download finished for a cache file that is not the service's current one: KEY gets
 * PATH, completed and DOWNLOADED in the map registered under AUDIO_CACHE_FILENAME, or else in the
 * map read from that file, and the map is written back to the file.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String P = "com.cyvivan.bolaaremusic.app.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.enterForeground(this, R.id.audio_cache_updater_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(P + "extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheFor(name);
			if (map == null) {
				try (InputStream in = openFileInput(name)) {
					map = AudioCacheMap.read(in);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setPath(key, intent.getStringExtra(P + "extra.PATH"));
			map.setCompleted(key, true);
			map.setState(key, CacheState.DOWNLOADED);
			try (OutputStream out = openFileOutput(name, MODE_PRIVATE)) {
				map.write(out);
			}
		} catch (IOException e) {
			result = "ERROR";
		}
		// KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT echoed
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + "AudioCacheUpdater.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
