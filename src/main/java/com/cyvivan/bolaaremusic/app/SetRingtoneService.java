/*
 * Each request runs on the IntentService worker thread. onHandleIntent reads the item, the asset
 * folder and the sound type from extras and calls setSound. setSound picks the public directory,
 * copies the stream that openTrack opens, and registers the copy. The outcome goes out as a local
 * RINGTONE_SET or ERROR broadcast. The service binds AudioCacheService in onCreate, and a latch
 * lets openTrack wait until that binding answers, so a cached download can be read instead of
 * fetched again.
 */
package com.cyvivan.bolaaremusic.app;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

/**
 * Copies a track to the public folder for its sound type, adds it to the media store and makes
 * it the device's default ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.cyvivan.bolaaremusic.app.SetRingtoneService.";

	/** Finds a downloaded track's cached file; set on the main thread once bound. */
	private volatile AudioCacheService cacheService;
	/**
	 * Released once: by onServiceConnected, or at once in onCreate when bindService refuses. This
	 * way openTrack's await does not wait on a refused bind.
	 */
	private final CountDownLatch cacheBound = new CountDownLatch(1);
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Takes the service object out of the ServiceBinder's reference. The field is set
			// before the latch opens, so a worker that passes await sees it.
			cacheService = (AudioCacheService)((ServiceBinder<?>)binder).serviceRef.get();
			cacheBound.countDown();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// A lost connection only clears the field. The latch stays open, so later non-asset
			// requests go straight to the remote URL.
			cacheService = null;
		}
	};

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (!bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE)) {
			// Without this, a refused bind would leave the latch closed and every non-asset
			// request would wait forever.
			cacheBound.countDown();
		}
	}

	@Override
	public void onDestroy() {
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type counts as a ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		boolean set;
		try {
			set = setSound(item, folder, type);
		} catch (IOException e) {
			e.printStackTrace();
			// A failed open or copy counts as not set, so the caller still gets the ERROR
			// broadcast.
			set = false;
		}
		Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
		// Receivers must list CATEGORY_DEFAULT in their filters, or this intent does not match
		// them.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		// Any type that is neither notification nor alarm, including unknown values, is stored in
		// the ringtones folder.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// The result of mkdirs is not checked; a directory that cannot be made only shows up when
		// the output file fails to open.
		dir.mkdirs();
		// The copy is named after the URI's last path segment, e.g. tone.mp3 for
		// .../songs/tone.mp3, and overwrites any file of that name.
		File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
		copy(openTrack(item, folder), file);

		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
		// For the three known types exactly one flag is true; any other type sets none, though its
		// file lands among the ringtones.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		// A null URI from insert is reported as failure; the copied file stays on disk.
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			return false;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	/** A bundled track from the assets, else the cached copy when there is one, else the remote file. */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Asset paths are relative to the folder extra when it is non-empty, else to the
			// assets root.
			return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
		}
		try {
			// Only remote items wait for the cache binding, so assets never block on it.
			cacheBound.await();
		} catch (InterruptedException e) {
			// Restores the interrupt flag and goes on, using the cache only if the field is
			// already set.
			Thread.currentThread().interrupt();
		}
		// Read once into a local, so a disconnect during the checks below cannot clear it mid-way.
		AudioCacheService cache = cacheService;
		// Besides the map entry, the cached file must exist on disk; otherwise the track is
		// fetched from its URI again.
		if (cache != null && cache.isInCache(item.uri) && new File(cache.getCachePath(item.uri)).exists()) {
			return new FileInputStream(cache.getCachePath(item.uri));
		}
		return new URL(item.uri).openStream();
	}

	private static void copy(InputStream in, File file) throws IOException {
		// try-with-resources closes both streams even when the copy fails, including the input
		// opened by openTrack.
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			// The loop stops when read returns -1 at end of stream.
			for (int n; (n = input.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		}
	}
}
