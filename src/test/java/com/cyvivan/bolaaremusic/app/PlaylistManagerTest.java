/*
 * Parameterized Robolectric tests that, for each of twelve Audio screen numbers, load that
 * screen's own PlaylistManager service by reflection and check how it handles LOAD, EXPAND, SAVE
 * and CANCEL intents. setUp builds the service and registers a local receiver that appends every
 * manager broadcast, in order, to broadcasts. handle calls onHandleIntent directly on the test
 * thread and then drains the main looper so those broadcasts arrive before any assertion. The
 * manager's static status reader and playlist setter are found by return and parameter types
 * through staticMethod, not by name. Each test checks the broadcasts, the reported status and the
 * JSON file in app storage together.
 */
package com.cyvivan.bolaaremusic.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cyvivan.bolaaremusic.app.Playlist.PlaylistBuilder;
import com.cyvivan.bolaaremusic.app.Playlist.PlaylistLoader;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each screen's manager, driven by the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Package prefix shared by the screen class names and the extra keys.
	 */
	private static final String APP = "com.cyvivan.bolaaremusic.app.";
	/**
	 * Extra keys use one prefix for every screen, while actions and broadcasts use the screen's
	 * own prefix.
	 */
	private static final String EXTRA = APP + "PlaylistManager.extra.";

	/**
	 * Each row gives one run of every test; the run's display name is "Audio" plus the number, the
	 * same string the constructor stores in name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
	public static List<Object[]> screens() {
		List<Object[]> screens = new ArrayList<>();
		for (String n : Arrays.asList("596388", "596414", "596423", "596427", "596428", "598702", "598704", "598705",
				"598729", "598736", "598739", "598751")) {
			screens.add(new Object[] { n });
		}
		return screens;
	}

	private final String name;
	private final String screen;
	private final String prefix;
	private final String file;
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver in arrival order; last() reads its end, and tests that count
	 * broadcasts rely on the list starting empty for each test.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private Class<?> managerClass;
	private Service manager;

	/**
	 * For "596414": name is Audio596414, screen is com.cyvivan.bolaaremusic.app.Audio596414,
	 * prefix is that plus ".PlaylistManager.", and file is Audio596414_playlist.json.
	 */
	public PlaylistManagerTest(String n) {
		name = "Audio" + n;
		screen = APP + name;
		prefix = screen + ".PlaylistManager.";
		file = name + "_playlist.json";
	}

	@Before
	public void setUp() throws Exception {
		// A screen without a class named after it plus "_PlaylistManager" makes this throw
		// ClassNotFoundException, which fails setUp for that run.
		managerClass = Class.forName(screen + "_PlaylistManager");
		// create() runs only onCreate; the service is never started, so each intent reaches it
		// through handle instead.
		manager = (Service) Robolectric.buildService(managerClass.asSubclass(Service.class)).create().get();
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix + "broadcast." + b);
		}
		// An IntentFilter rejects an intent carrying any category it lacks, so the default
		// category is added for broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Local broadcasts are delivered through the main looper, which is why handle idles it
		// after each intent.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@Test
	public void loadReportsFreshStaleNotFoundAndUnreadable() throws Exception {
		// No file has been written yet, so the first load must report NOT_FOUND.
		assertLoad("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

		PlaylistBuilder builder = placeholder(true);
		// Writes the full playlist under the manager's file name so the next LOAD finds it.
		new PlaylistLoader(builder.build()).save(context, file);
		assertLoad("PLAYLIST_LOADED", PlaylistStatus.FRESH);
		assertEquals(screen, last().getStringExtra(EXTRA + "PLAYLIST_ID"));
		// The static no-argument method returning Playlist is the manager's shared playlist; after
		// a fresh load it must hold the saved id and track count.
		Playlist shared = (Playlist) staticMethod(Playlist.class).invoke(null);
		assertEquals(screen, shared.id);
		assertEquals(builder.build().size(), shared.size());

		File saved = context.getFileStreamPath(file);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		// Backdates the timestamp by two days, beyond the one-day MAX_AGE that assertLoad passes,
		// so the same file now counts as STALE.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
		assertLoad("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

		// A file that exists but does not parse must give ERROR_LOADING rather than NOT_FOUND.
		Files.write(saved.toPath(), "not a playlist".getBytes("UTF-8"));
		assertLoad("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
	}

	@Test
	public void expandThenSaveWritesTheFile() throws Exception {
		// The static void method taking a Playlist seeds the manager with a playlist that has no
		// tracks, so EXPAND builds the tracks from the arrays.
		staticMethod(void.class, Playlist.class).invoke(null, placeholder(false).build());
		// The list's podcast feed, on the stand-in server's port, lists one episode.
		HttpServer server = ScreenTest.standInServer();
		// Only the feed path is served; it lists one episode.
		server.createContext("/podcast.xml", exchange -> {
			byte[] feed = "<rss><channel><item><enclosure url=\"http://localhost/1.wav\"/></item></channel></rss>"
					.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, feed.length);
			exchange.getResponseBody().write(feed);
			exchange.close();
		});
		server.start();
		try {
			// The server stops in finally so port 8765 is freed even when handling throws.
			handle(expandIntent(name));
		} finally {
			server.stop(0);
		}
		// The podcast entry is replaced by the feed's one episode, so an array of n entries with
		// one podcast gives n - 1 + 1 = n tracks.
		int size = context.getResources().getStringArray(id(name + "_track_files")).length;
		// SAVE_AFTER_EXPANDING makes one EXPAND give exactly two broadcasts, EXPANDED then SAVED.
		assertEquals(2, broadcasts.size());
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals(screen, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(prefix + "broadcast.PLAYLIST_SAVED", last().getAction());
		assertSaved(size);

		// Deleting the file first means a SAVED result proves SAVE rewrote it from the manager's
		// playlist held in memory.
		assertTrue(context.deleteFile(file));
		handle(intent("SAVE").putExtra(EXTRA + "FILENAME", file));
		assertEquals(prefix + "broadcast.PLAYLIST_SAVED", last().getAction());
		assertSaved(size);
	}

	@Test
	public void cancelStopsTheExpandThatFollows() throws Exception {
		staticMethod(void.class, Playlist.class).invoke(null, placeholder(false).build());
		// CANCEL is delivered through onStartCommand with start id 1, not through handle; the
		// EXPAND handled next must then stop.
		manager.onStartCommand(intent("CANCEL"), 0, 1);
		handle(expandIntent(name));
		assertEquals(prefix + "broadcast.ERROR", broadcasts.get(0).getAction());
		// A cancelled expand sends only the ERROR broadcast, with no EXPANDED or SAVED, and writes
		// no file.
		assertEquals(1, broadcasts.size());
		assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		// The static method taking a ContextWrapper and returning PlaylistStatus is the manager's
		// status reader.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, staticMethod(PlaylistStatus.class, ContextWrapper.class).invoke(null, context));
		assertFalse(context.getFileStreamPath(file).exists());
	}

	/** The playlist a screen hands its manager: key and owner set, with its tracks or without. */
	private PlaylistBuilder placeholder(boolean withTracks) {
		PlaylistBuilder builder = new PlaylistBuilder(context);
		// substring(5) drops "Audio", so Audio596414 gives the key
		// Audio596414/playlist_1029295_711371_596414, the same folder ScreenTest.asset opens.
		builder.key = name + "/playlist_1029295_711371_" + name.substring(5);
		builder.playlistId = screen;
		if (withTracks) {
			// Without tracks the builder keeps only key and owner, as expandThenSaveWritesTheFile
			// and cancelStopsTheExpandThatFollows need.
			builder.fromResources(context, id(name + "_track_files"), id(name + "_track_titles"),
					id(name + "_track_descriptions"), id(name + "_track_types"));
		}
		return builder;
	}

	/** EXPAND as the screens send it: the four track arrays, saved to the playlist file afterwards. */
	private Intent expandIntent(String list) {
		// The extras carry resource ids, not the arrays; the manager resolves them against its own
		// resources.
		return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", id(list + "_track_files"))
				.putExtra(EXTRA + "TITLES_RES_ID", id(list + "_track_titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", id(list + "_track_descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", id(list + "_track_types"))
				.putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private int id(String array) {
		// getIdentifier returns 0 when the screen has no array of that name.
		return context.getResources().getIdentifier(array, "array", context.getPackageName());
	}

	private void assertLoad(String broadcast, PlaylistStatus status) throws Exception {
		// MAX_AGE is one day in milliseconds (24 * 60 * 60 * 1000 = 86400000).
		handle(intent("LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
		assertEquals(prefix + "broadcast." + broadcast, last().getAction());
		// For FRESH only the action is checked; every other outcome must also name its status in
		// the STATUS extra.
		if (status != PlaylistStatus.FRESH) {
			assertEquals(status.name(), last().getStringExtra(EXTRA + "STATUS"));
		}
		// The status the manager keeps must agree with what it broadcast.
		assertEquals(status, staticMethod(PlaylistStatus.class, ContextWrapper.class).invoke(null, context));
	}

	private void assertSaved(int size) throws Exception {
		assertEquals(PlaylistStatus.SAVED, staticMethod(PlaylistStatus.class, ContextWrapper.class).invoke(null, context));
		// A new loader must load the file and then read it to rebuild the playlist.
		PlaylistLoader loader = new PlaylistLoader();
		loader.load(context, file);
		Playlist saved = loader.read(context);
		assertEquals(screen, saved.id);
		assertEquals(size, saved.size());
	}

	private Intent intent(String action) {
		// An explicit component on the manager class, with the action under the screen's prefix.
		return new Intent(prefix + "action." + action, null, context, managerClass);
	}

	/** Runs the intent as the manager's worker thread would, then delivers the broadcasts. */
	private void handle(Intent intent) throws Exception {
		// getDeclaredMethod finds onHandleIntent only if the manager class declares it itself; the
		// call runs synchronously on the test thread.
		managerClass.getDeclaredMethod("onHandleIntent", Intent.class).invoke(manager, intent);
		// Delivers every broadcast posted while handling before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent last() {
		return broadcasts.get(broadcasts.size() - 1);
	}

	/** The manager's static method of this signature: its status reader or its playlist slot. */
	private Method staticMethod(Class<?> returns, Class<?>... parameters) {
		// The first method with exactly this return type, these parameter types and the static
		// modifier is used.
		for (Method method : managerClass.getDeclaredMethods()) {
			if (method.getReturnType() == returns && Arrays.equals(method.getParameterTypes(), parameters)
					&& Modifier.isStatic(method.getModifiers())) {
				return method;
			}
		}
		throw new AssertionError("no such static method in " + managerClass);
	}
}
