/*
 * An IntentService that writes one in-memory cache map to disk on its worker thread and reports
 * the result as a local broadcast. onStartCommand puts the service in the foreground before the
 * request is queued, and onHandleIntent looks up the map, writes it and broadcasts SAVED,
 * CANCELLED or ERROR with the request's extras copied onto the reply.
 */
package com.cyvivan.bolaaremusic.app;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheFor) to that app-private
 * file. Nothing registered means nothing to save: CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
	private static final String P = "com.cyvivan.bolaaremusic.app.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Started with startForegroundService, a cache writer must enter the foreground at once. */
	static void enterForeground(Service service, int id) {
		// Notification channels exist only from API 26 (O), so the channel is created only there;
		// older systems take the notification without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("audio_cache_save",
					service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		// AudioCacheUpdater calls this with the same channel id but its own notification id, so
		// the two services show separate notifications.
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache_save")
				.setSmallIcon(android.R.drawable.stat_notify_sync).setCategory(Notification.CATEGORY_SERVICE).build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Entering the foreground comes before super.onStartCommand queues the intent, so it
		// happens at once even while an earlier request is still being written.
		enterForeground(this, R.id.audio_cache_saver_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra(P + "extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheFor(name);
		String result = "SAVED";
		if (map == null) {
			result = "CANCELLED";
		} else {
			// MODE_PRIVATE replaces the whole file, and try-with-resources closes the stream even
			// when write throws; a failure in opening, writing or closing gives ERROR.
			try (OutputStream out = openFileOutput(name, MODE_PRIVATE)) {
				map.write(out);
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		// putExtras copies the request's extras, so receivers get FILENAME back and can tell which
		// save finished; the action ends in the result word.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
