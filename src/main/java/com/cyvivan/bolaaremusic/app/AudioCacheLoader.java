package com.cyvivan.bolaaremusic.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file FILENAME into a new map and registers it with
 * AudioCacheService.registerCache before broadcasting LOADED.
 */
public class AudioCacheLoader extends IntentService {
	private static final String P = "com.cyvivan.bolaaremusic.app.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra(P + "extra.FILENAME");
		String result = "LOADED";
		try (InputStream in = openFileInput(name)) {
			AudioCacheService.registerCache(name, AudioCacheMap.read(in));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		// FILENAME and MERGE_AND_DELETE echoed
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + "AudioCacheLoader.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
