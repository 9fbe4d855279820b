/*
 * Runs AudioCacheService under Robolectric against a local HTTP server with three endpoints: a
 * small audio reply, an HTML reply under an .mp3 name, and a slow stream. A local receiver records
 * the suffix of each cache broadcast. StartedServices holds the service controllers, so runUntil
 * can drive them until a condition holds and destroyAll can end them. The tests cover download
 * with autoplay, saving the map and loading it in a new service, refusing HTML, cancelling,
 * recording into the earlier map file, deleting, and enqueue calls that start nothing.
 */
package com.cyvivan.bolaaremusic.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.cyvivan.bolaaremusic.app.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String P = "com.cyvivan.bolaaremusic.app.";
	/**
	 * The song's response body; the test compares the cached file with it byte for byte.
	 */
	private static final byte[] SONG = "RIFF....WAVEfmt not really a song".getBytes();

	private final StartedServices services = new StartedServices();
	/**
	 * A concurrent list, since broadcasts add to it while runUntil conditions read it.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private HttpServer server;
	/**
	 * Volatile because a server pool thread writes it and the test thread reads it.
	 */
	private volatile String accept;
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port; url() reads it back from the bound address.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/song.mp3", ex -> {
			accept = ex.getRequestHeaders().getFirst("Accept");
			reply(ex, "audio/mpeg", SONG.length);
			ex.getResponseBody().write(SONG);
			ex.close();
		});
		server.createContext("/page.mp3", ex -> {
			reply(ex, "text/html; charset=utf-8", 0);
			ex.getResponseBody().write("<html>Not found</html>".getBytes());
			ex.close();
		});
		// 10 KB a second of a megabyte, until the client goes away
		server.createContext("/slow.mp3", ex -> {
			// 100 writes of 1 KB with 100 ms pauses send 100 KB in about ten seconds, well short
			// of the declared length, so the download is still running when the test cancels it.
			reply(ex, "audio/mpeg", 1 << 20);
			try (OutputStream out = ex.getResponseBody()) {
				for (int i = 0; i < 100; i++) {
					out.write(new byte[1024]);
					out.flush();
					Thread.sleep(100);
				}
			} catch (IOException | InterruptedException gone) {
			}
		});
		// A cached thread pool lets the slow handler keep writing while other requests are served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		app = RuntimeEnvironment.getApplication();
		controller = services.put(Robolectric.buildService(AudioCacheService.class).create());
		cache = controller.get();
		IntentFilter filter = new IntentFilter();
		// Only these six actions are recorded; a broadcast with any other action does not match
		// the filter.
		for (String event : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR" }) {
			filter.addAction(P + "AudioCache.broadcast." + event);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the suffix, e.g. ...AudioCache.broadcast.SAVED is recorded as SAVED.
				events.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
			}
		}, filter);
	}

	private static void reply(HttpExchange ex, String type, long length) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// With this server a length of 0 means a chunked reply, so the HTML answer has no declared
		// length.
		ex.sendResponseHeaders(200, length);
	}

	@After
	public void tearDown() {
		// Ends the services StartedServices holds, then stops the server with no delay.
		services.destroyAll();
		server.stop(0);
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	private Intent action(String name, String uri) {
		// An explicit intent to the cache service, carrying the source URI in the FROM_URI extra.
		return new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
	}

	@Test
	public void downloadIntentCachesTheFileAutoplaysAndSavesTheMapThatLoadsBack() throws Exception {
		// Each test uses its own map file name, so state saved by one test does not show up in
		// another.
		cache.switchFile("download_test.json");
		String uri = url("/song.mp3");
		// The autoplay PendingIntent is a plain broadcast, so sending it shows up in the
		// application's broadcast list checked below.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent(P + "audio.action.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		app.startService(action("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
		services.runUntil(() -> events.contains("SAVED"));

		File file = new File(cache.getCachePath(uri));
		// The cached file is named after the URL's last segment, song.mp3, inside the cache
		// directory.
		assertEquals(new File(cache.cache.getDirectory(), "song.mp3"), file);
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		// The download request asked the server for any audio type.
		assertEquals("audio/*", accept);
		CacheItem item = cache.getCacheItem(uri);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.completed);
		assertEquals("song.mp3", item.fileName);
		// The autoplay intent was sent, and it is the first broadcast the application recorded.
		assertEquals(P + "audio.action.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		try (InputStream in = new FileInputStream(app.getFileStreamPath("download_test.json"))) {
			assertEquals(CacheState.DOWNLOADED, AudioCacheMap.read(in).getState(uri));
		}

		// a new service finds the download in the saved map; as in a new process, the old
		// service's last save request goes with it
		services.destroyAll();
		shadowOf(app).clearStartedServices();
		AudioCacheService.registerCache("download_test.json", null);
		cache = services.put(Robolectric.buildService(AudioCacheService.class).create()).get();
		cache.switchFile("download_test.json");
		// LOADED means the new service has read the saved map, where the URI is still cached at
		// the same path.
		services.runUntil(() -> events.contains("LOADED"));
		assertTrue(cache.isInCache(uri));
		assertEquals(file.getPath(), cache.getCachePath(uri));
	}

	@Test
	public void htmlAnswerIsRefusedAndCancelStopsADownload() throws Exception {
		cache.switchFile("refused_test.json");
		String page = url("/page.mp3");
		String slow = url("/slow.mp3");
		// true means the download was queued; the text/html content type then ends it in ERROR.
		assertTrue(cache.enqueueDownload(page, false, false, null));
		services.runUntil(() -> cache.getCacheItem(page).state == CacheState.ERROR);
		assertTrue(events.contains("ERROR"));

		cache.requestDownload(slow);
		// Waits until the download is running, so the cancel hits a live transfer rather than a
		// queued one.
		services.runUntil(() -> cache.getCacheItem(slow).state == CacheState.DOWNLOADING);
		cache.cancelDownload(slow);
		services.runUntil(() -> cache.getCacheItem(slow).state == CacheState.CANCELLED);
		assertFalse(cache.isInCache(slow));
		// Neither the refused page nor the cancelled download leaves a file in the cache
		// directory.
		assertEquals(0, new File(cache.cache.getDirectory()).list().length);
	}

	@Test
	public void downloadForTheCacheFileSwitchedAwayFromIsRecordedInThatFile() throws Exception {
		cache.switchFile("earlier_test.json");
		String uri = url("/song.mp3");
		cache.enqueueDownload(uri, false, false, null);
		// The switch comes right after queueing, while the download is still pending or running.
		cache.switchFile("later_test.json");
		// The updater records the finished download in the earlier file.
		services.runUntil(() -> {
			try (InputStream in = new FileInputStream(app.getFileStreamPath("earlier_test.json"))) {
				return AudioCacheMap.read(in).isInCache(uri);
			} catch (Exception stillWriting) {
				return false;
			}
		});
		// The map now in use, later_test.json, does not list the download.
		assertFalse(cache.isDownloaded(uri));
	}

	@Test
	public void deleteIntentRemovesTheCachedFile() throws Exception {
		cache.switchFile("delete_test.json");
		String uri = url("/song.mp3");
		cache.enqueueDownload(uri, false, false, null);
		services.runUntil(() -> cache.isInCache(uri));
		File file = new File(cache.getCachePath(uri));
		assertTrue(file.exists());

		app.startService(action("DELETE", uri));
		services.runUntil(() -> events.contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(cache.isInCache(uri));
		assertEquals(CacheState.READY, cache.getCacheItem(uri).state);
	}

	@Test
	public void enqueueDownloadsThatStartNothingDropTheDownloadNotification() throws Exception {
		File here = new File(cache.cache.getDirectory(), "here.mp3");
		here.getParentFile().mkdirs();
		here.createNewFile();
		cache.cache.setPath(url("/here.mp3"), here.getPath());
		// A completed entry whose file exists counts as already cached, so the enqueue starts no
		// transfer.
		cache.setCompleted(url("/here.mp3"), true);
		assertTrue(cache.enqueueDownload(url("/here.mp3"), false, false, null));
		// Even though nothing is downloaded, the service leaves the foreground.
		assertTrue(shadowOf(cache).isForegroundStopped());
		services.runUntil(() -> events.contains("ALREADY_IN_CACHE"));

		// An empty URI is refused with false.
		assertFalse(cache.enqueueDownload("", false, false, null));
		assertTrue(shadowOf(cache).isForegroundStopped());

		// With no active network, the download is refused too.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(cache.enqueueDownload(url("/song.mp3"), false, false, null));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}
}
