/*
 * Requests arrive in onStartCommand on the main thread, become Download runnables queued on one
 * worker thread, and stay in a shared set until they finish, so a later CANCEL request or
 * onDestroy can flag them. Each download reports by local broadcast: DOWNLOADING once the response
 * is accepted, PROGRESS while bytes arrive, then DOWNLOADED, CANCELLED or ERROR. The download that
 * empties the set stops the service with the newest start id, so a start that arrived meanwhile
 * keeps it running.
 */
package com.cyvivan.bolaaremusic.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one file per start, in order, on a worker thread: an HTTP GET into a temporary file
 * that is renamed to TO_PATH when complete. The CANCEL action arrives on the main thread while a
 * download runs and stops it at its next read.
 */
public class FileDownloader extends Service {
	/**
	 * Prefix of every action, broadcast and extra name this service reads or sends.
	 */
	private static final String P = "com.cyvivan.bolaaremusic.app.";

	/**
	 * A single thread, so downloads run one at a time in the order they were started.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * The main thread iterates this set while the worker removes from it; the copy-on-write set
	 * allows both without locking.
	 */
	private final Set<Download> downloads = new CopyOnWriteArraySet<>();
	/**
	 * stopSelf(int) stops the service only when its id is the newest start received, so a start
	 * after this id keeps the service alive.
	 */
	private volatile int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((P + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
			lastStartId = startId;
			// Cancels the downloads of that URI that were requested at or before TIMESTAMP.
			String from = intent.getStringExtra(P + "extra.FROM_URI");
			// With no TIMESTAMP the cutoff is 0, which matches only requests that also carried
			// none or 0.
			long before = intent.getLongExtra(P + "extra.TIMESTAMP", 0);
			for (Download d : downloads) {
				if (d.from.equals(from) && d.timestamp <= before) {
					d.cancelled = true;
				}
			}
			// Nothing is queued or running, so only this cancel request was keeping the service
			// started.
			if (downloads.isEmpty()) {
				stopSelf(startId);
			}
		} else {
			Download d = new Download(intent);
			downloads.add(d);
			// Set after the add, so a download ending meanwhile cannot stop the service with this id.
			lastStartId = startId;
			worker.execute(d);
		}
		// After the process is killed, the service is not restarted with these intents.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Queued downloads still run after shutdown, but they see the flag and end with CANCELLED
		// without connecting.
		for (Download d : downloads) {
			d.cancelled = true;
		}
		worker.shutdown();
		super.onDestroy();
	}

	/** A broadcast that echoes the request's cache-file tag and URI. */
	private Intent event(String name, Intent request) {
		// Receivers must match this action and the default category.
		Intent intent = new Intent(P + "FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(P + "extra.AUDIO_CACHE_FILENAME", request.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
		intent.putExtra(P + "extra.FROM_URI", request.getStringExtra(P + "extra.FROM_URI"));
		return intent;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private final class Download implements Runnable {
		final Intent request;
		final String from;
		final long timestamp;
		/**
		 * Set on the main thread and read by the worker before connecting and before each read.
		 */
		volatile boolean cancelled;

		Download(Intent request) {
			this.request = request;
			from = request.getStringExtra(P + "extra.FROM_URI");
			timestamp = request.getLongExtra(P + "extra.TIMESTAMP", 0);
		}

		@Override
		public void run() {
			String toPath = request.getStringExtra(P + "extra.TO_PATH");
			File to = new File(toPath);
			File temp = null;
			HttpURLConnection connection = null;
			try {
				// Without OVERWRITE, an existing target ends the download with ERROR before any
				// connection is made.
				if (to.exists() && !request.getBooleanExtra(P + "extra.OVERWRITE", false)) {
					throw new IOException(toPath + " exists");
				}
				if (!cancelled) {
					connection = (HttpURLConnection) new URL(from).openConnection();
					String accept = request.getStringExtra(P + "extra.ACCEPT_HEADER");
					if (accept != null) {
						connection.setRequestProperty("Accept", accept);
					}
					int code = connection.getResponseCode();
					// Any 2xx passes; for 404, 404 / 100 is 4, so the download fails.
					if (code / 100 != 2) {
						throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
					}
					String type = connection.getContentType();
					List<String> refused = request.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
					// Only the base type is compared, lowercased: "Audio/MPEG; charset=x" becomes
					// "audio/mpeg".
					if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
						throw new IOException("Unacceptable content type " + type);
					}
					File dir = to.getParentFile();
					dir.mkdirs();
					// The temporary file sits in the target's own folder, so the final rename
					// stays on one file system.
					temp = File.createTempFile("download", ".tmp", dir);
					send(event("DOWNLOADING", request).putExtra(P + "extra.TO_PATH", toPath));
					// -1 when the server sends no length, and TOTAL_BYTES then carries -1.
					long total = connection.getContentLength();
					long done = 0;
					long shown = SystemClock.elapsedRealtime();
					try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
						byte[] buffer = new byte[8192];
						// The flag is checked before every read, so a cancel stops the transfer
						// within one buffer.
						for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
							out.write(buffer, 0, n);
							done += n;
							// at most two progress reports a second
							if (SystemClock.elapsedRealtime() - shown >= 500) {
								shown = SystemClock.elapsedRealtime();
								send(event("PROGRESS", request).putExtra(P + "extra.TO_PATH", toPath)
										.putExtra(P + "extra.PROGRESS_BYTES", done).putExtra(P + "extra.TOTAL_BYTES", total));
							}
						}
					}
				}
				// Also reached when the cancel came before connecting, in which case there is no
				// temporary file.
				if (cancelled) {
					if (temp != null) {
						temp.delete();
					}
					send(event("CANCELLED", request));
				} else if (temp.renameTo(to)) {
					// every request extra, TO_PATH, AUTOPLAY and AUTOPLAY_INTENT included
					send(event("DOWNLOADED", request).putExtras(request));
				} else {
					// Thrown inside the try, so the catch below deletes the temporary file and
					// sends ERROR.
					throw new IOException("Unable to rename " + temp + " to " + toPath);
				}
			} catch (IOException e) {
				if (temp != null) {
					temp.delete();
				}
				send(event("ERROR", request).putExtra(P + "extra.ERROR_MESSAGE", e.toString()));
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			downloads.remove(this);
			// Read before the emptiness check; if a start arrives after this read, its id is newer
			// and this stopSelf is ignored.
			int startId = lastStartId;
			if (downloads.isEmpty()) {
				stopSelf(startId);
			}
		}
	}
}
