/*
 * Parameterized end-to-end Robolectric tests that open each player screen the way the launcher
 * does and drive its playback, menus and dialogs. launch serves tracks, feed and stream status on
 * the fixed local port, registers media info for every track file with the shadow media player,
 * and binds AudioCacheService and AudioService through services. It then clicks the screen's title
 * in MainActivity's list, builds the screen from the intent the launcher started, and waits until
 * the expanded six-row playlist is shown and saved. Each test performs clicks or menu picks and
 * waits through services.runUntil for the condition it checks. tearDown ends the screen, the
 * services, the static cache registry and the server, in that order.
 */
package com.cyvivan.bolaaremusic.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Every job of a player screen, run through each screen as the launcher opens it. A screen joins
 * by adding its class to screens(); its track list is the common one (two bundled tones, a remote
 * file, a live stream, a podcast feed, all on localhost:8765, which this test serves).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * The run's display name is the screen class's toString.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ Audio596388.class },
				{ Audio596414.class },
				{ Audio598702.class },
				{ Audio598729.class },
				{ Audio598736.class },
				{ Audio596428.class },
				{ Audio598751.class },
				{ Audio598739.class },
				{ Audio596427.class },
				{ Audio596423.class },
				{ Audio598705.class },
				{ Audio598704.class },
		});
	}

	/**
	 * Base URL that the share text must contain, on the port standInServer binds.
	 */
	private static final String SERVER = "http://localhost:8765";
	/**
	 * Body served for every audio path; the download test compares the stored file's bytes against
	 * it.
	 */
	private static final byte[] TONE = "RIFF....WAVEfmt remote tone".getBytes(StandardCharsets.US_ASCII);
	/**
	 * Each track reports a duration of 60000 ms and no preparation delay to the shadow player.
	 */
	private static final ShadowMediaPlayer.MediaInfo TRACK = new ShadowMediaPlayer.MediaInfo(60000, 0);

	private final Class<? extends Activity> screenClass;
	private final String name;
	/**
	 * Read on each feed request, so raising it changes what the next expansion finds.
	 */
	private final AtomicInteger episodes = new AtomicInteger(2);
	private final StartedServices services = new StartedServices();
	private Application app;
	private HttpServer server;
	private ServiceController<AudioService> audio;
	private ServiceController<AudioCacheService> cache;
	private ActivityController<? extends Activity> controller;
	private Activity screen;
	private String[] titles;

	public ScreenTest(Class<? extends Activity> screenClass) {
		this.screenClass = screenClass;
		this.name = screenClass.getSimpleName();
	}

	@Before
	public void launch() throws Exception {
		app = RuntimeEnvironment.getApplication();
		serve();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A file descriptor becomes the key "asset@" plus its offset, so the DataSource built in
		// asset() matches the one the player opens for the same bundled file.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String file : array("_track_files")) {
			// Remote files are keyed by URL; the rest are bundled files opened from the screen's
			// asset folder.
			ShadowMediaPlayer.addMediaInfo(file.startsWith("http") ? DataSource.toDataSource(file) : asset(file), TRACK);
		}
		titles = array("_track_titles");
		// The cache service is bound before the audio service.
		cache = services.bind(Robolectric.buildService(AudioCacheService.class).create(),
				new Intent(app, AudioCacheService.class));
		audio = services.bind(Robolectric.buildService(AudioService.class).create(),
				new Intent("com.cyvivan.bolaaremusic.app.audio.action.START", null, app, AudioService.class));

		Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The launcher's list is the first child of its content view.
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		String title = app.getString(id(name + "_activity_title", "string"));
		// Every row whose text equals the screen's title is clicked, and the next started activity
		// must be this screen.
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(list.getItemAtPosition(i))) {
				shadowOf(list).performItemClick(i);
			}
		}
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(screenClass.getName(), intent.getComponent().getClassName());
		// setup() runs the screen through create, start and resume.
		controller = Robolectric.buildActivity(screenClass, intent).setup();
		screen = controller.get();
		// At launch the list loads, is not found, expands through the feed and is saved.
		services.runUntil(() -> rows().size() == 6 && saved().contains("Episode 2"));
	}

	@After
	public void tearDown() {
		if (controller != null) {
			// The screen goes through pause, stop and destroy before the services are destroyed.
			controller.pause().stop().destroy();
		}
		services.destroyAll();
		// The cache registry is process-wide: a map one screen downloaded into must not reach the next.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		// The server is null if serve failed before creating it.
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void rowsShowThePlaylist() {
		// Four fixed tracks followed by the two episodes that replace the feed entry.
		assertEquals(Arrays.asList(titles[0], titles[1], titles[2], titles[3], "Episode 1", "Episode 2"), rows());
	}

	@Test
	public void rowTapPlaysThatTrack() throws Exception {
		row(1).performClick();
		services.runUntil(() -> playing(1));
	}

	@Test
	public void controlsPlayPauseNextAndPrevious() throws Exception {
		row(0).performClick();
		services.runUntil(() -> playing(0));
		// While a track plays the elapsed time is steady: no blink tick hides it.
		View time = screen.findViewById(R.id.time_current);
		for (int tick = 0; tick < 3; tick++) {
			// Three 500 ms steps move the main looper 1.5 s, and the time must stay visible at
			// each step.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(View.VISIBLE, time.getVisibility());
		}
		click(R.id.pause);
		services.runUntil(() -> audio.get().isPaused());
		click(R.id.play);
		services.runUntil(() -> playing(0));
		click(R.id.next);
		services.runUntil(() -> playing(1));
		click(R.id.prev);
		services.runUntil(() -> playing(0));
	}

	@Test
	public void shuffleAndRepeatChangeAndKeepTheModes() throws Exception {
		click(R.id.indicator_shuffle);
		// Repeat is picked from the options menu, while shuffle uses its indicator view.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());

		// Recreating the screen checks that the modes survive and that the rebuilt menu shows them
		// checked.
		screen = controller.recreate().get();
		services.runUntil(() -> rows().size() == 6);
		// The PopupMenu only supplies an empty Menu to fill.
		Menu menu = new PopupMenu(screen, screen.getWindow().getDecorView()).getMenu();
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
	}

	@Test
	public void trackInfoShowsABundledTracksTags() throws Exception {
		DataSource tone = asset(array("_track_files")[0]);
		// The tags are registered for the first bundled tone's data source, the one the dialog
		// reads.
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bolaare");
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		contextAction(0, app.getString(R.string.audio_context_menu_track_info));
		services.runUntil(() -> dialogText(R.id.title_text) != null);
		assertEquals(titles[0], dialogText(R.id.title_text));
		assertEquals("Bolaare", dialogText(R.id.artist_text));
		assertEquals("Tones", dialogText(R.id.album_text));
		assertEquals("2016", dialogText(R.id.year_text));

		// An untagged tone still shows its title and description. Robolectric prepares a managed dialog
		// only when it creates it, so this lookup runs on a fresh screen.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		screen = controller.recreate().get();
		services.runUntil(() -> rows().size() == 6);
		// Row 1 has no tags registered, so only its title and description are checked.
		contextAction(1, app.getString(R.string.audio_context_menu_track_info));
		services.runUntil(() -> titles[1].equals(dialogText(R.id.title_text)));
		assertEquals(array("_track_descriptions")[1], dialogText(R.id.description_text));
	}

	@Test
	public void trackInfoShowsALiveStreamsStatus() throws Exception {
		contextAction(3, app.getString(R.string.audio_context_menu_track_info));
		services.runUntil(() -> dialogText(R.id.title_text) != null);
		// The live stream is row 3; its status comes from the /7.html body served above, and the
		// text must contain the listener and bitrate strings formatted from values in that body.
		assertTrue(dialogText(R.id.title_text).contains("Song of the hour"));
		String status = dialogText(R.id.shoutcast_text);
		assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 3, 7)));
		assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void ringtoneFromTheRowMenuSetsTheMappedSoundType() throws Exception {
		// The permission and a media provider under MediaStore's authority let the screen copy the
		// tone to the public alarms folder and set it as the default alarm.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Robolectric.setupContentProvider(SetRingtoneServiceTest.LegacyMediaProvider.class, MediaStore.AUTHORITY);
		contextAction(0, app.getString(R.string.audio_context_menu_alarm_sound));
		services.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
				array("_track_files")[0]);
		// The copy kept under the track's file name must be over 1000 bytes.
		assertTrue(copy.length() > 1000);
	}

	@Test
	public void shareSendsTheNowPlayingText() throws Exception {
		row(2).performClick();
		services.runUntil(() -> playing(2));
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		// The share may come wrapped in a chooser; the inner intent is the one checked.
		if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
			sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// Expected text is listening_to formatted with row 2's title, a space, and that track's
		// URL on the local server.
		assertEquals(app.getString(R.string.listening_to, titles[2]) + " " + SERVER + "/files/remote_tone.wav",
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsAndSavesThePlaylist() throws Exception {
		// The next feed fetch lists three episodes, so refresh must expand to seven rows and save
		// the new episode.
		episodes.set(3);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		services.runUntil(() -> rows().size() == 7 && saved().contains("Episode 3"));
		assertEquals("Episode 3", rows().get(6));
	}

	@Test
	public void downloadFromTheRowMenuStoresTheFile() throws Exception {
		String remote = array("_track_files")[2];
		contextAction(2, "Download");
		// Waits until the cache service reports the remote file cached, then checks the stored
		// bytes.
		services.runUntil(() -> cache.get().isInCache(remote));
		assertTrue(Arrays.equals(TONE, Files.readAllBytes(new File(cache.get().getCachePath(remote)).toPath())));
	}

	@Test
	public void upReturnsToTheLauncher() {
		ActionBar bar = ((AppCompatActivity) screen).getSupportActionBar();
		// DISPLAY_HOME_AS_UP must be set in the action bar's option flags.
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	/** The local media server: the podcast feed, its episodes and the remote file, the stream's status page. */
	private void serve() throws Exception {
		// One handler serves every path; it chooses the body by path.
		server = standInServer();
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = TONE;
			String type = "audio/wav";
			if (path.equals("/podcast.xml")) {
				StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\" "
						+ "xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Test cast</title>");
				// The day is written as "0" followed by i, so it stays two digits only while
				// episodes is below ten.
				for (int i = 1; i <= episodes.get(); i++) {
					feed.append("<item><title>Episode ").append(i).append("</title><description>Part ").append(i)
							.append("</description><pubDate>Mon, 0").append(i).append(" Jan 2018 10:00:00 GMT</pubDate>")
							.append("<itunes:author>Host</itunes:author><enclosure url=\"").append(SERVER)
							.append("/files/episode_").append(i).append(".wav\" type=\"audio/wav\"/></item>");
				}
				body = feed.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
				type = "application/rss+xml";
			} else if (path.equals("/7.html")) {
				body = "<html><body>3,1,9,100,7,128,Song of the hour</body></html>".getBytes(StandardCharsets.UTF_8);
				type = "text/html";
			}
			exchange.getResponseHeaders().set("Content-Type", type);
			// The length is sent up front, so the body must match it exactly.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** A server on the port the track lists name; another test run on the machine may hold it for a while. */
	static HttpServer standInServer() throws Exception {
		// Retries every 200 ms for up to 120000 ms (two minutes) and fails the assertion once that
		// deadline passes; PlaylistManagerTest uses it too.
		for (long end = System.currentTimeMillis() + 120000;; Thread.sleep(200)) {
			try {
				return HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
			} catch (BindException e) {
				assertTrue("port 8765 stays busy", System.currentTimeMillis() < end);
			}
		}
	}

	private boolean playing(int row) {
		AudioItem item = audio.get().getCurrentItem();
		// Matches by title, since the service reports the item rather than a row index.
		return audio.get().isPlaying() && item != null && titles[row].equals(item.title);
	}

	private String saved() {
		// Same file name the screen's PlaylistManager writes.
		File file = app.getFileStreamPath(name + "_playlist.json");
		try {
			// Empty when the file is missing or unreadable, so contains checks simply come out
			// false.
			return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
		} catch (java.io.IOException e) {
			return "";
		}
	}

	private RecyclerView recycler() {
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		// Measuring and laying out at 720 by 4000 px makes the list bind a view holder for every
		// row; a row left unbound would give null from findViewHolderForAdapterPosition.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 720, 4000);
		return recycler;
	}

	private List<String> rows() {
		RecyclerView recycler = recycler();
		List<String> rows = new ArrayList<>();
		// An empty list while the adapter is not yet set.
		for (int i = 0; recycler.getAdapter() != null && i < recycler.getAdapter().getItemCount(); i++) {
			rows.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		}
		return rows;
	}

	private View row(int position) {
		return recycler().findViewHolderForAdapterPosition(position).itemView;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
	}

	/** Long-presses a row and picks the context-menu item with that title. */
	private void contextAction(int position, String title) {
		assertTrue(row(position).performLongClick());
		// The long press must show the context menu as an AlertDialog list.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(items.getItemAtPosition(i).toString())) {
				shadowOf(items).performItemClick(i);
				return;
			}
		}
		// Fails the test when no menu item has that title.
		throw new AssertionError("no context-menu item " + title);
	}

	/** Text of a view in the latest dialog, null while none shows it. */
	private String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog that is showing counts, and a hidden view reads as null, so waits can poll
		// for the text.
		View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
		return view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	private DataSource asset(String file) throws Exception {
		// The same folder as the playlist key, for example
		// Audio596414/playlist_1029295_711371_596414.
		String folder = name + "/playlist_1029295_711371_" + name.substring("Audio".length());
		try (AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + file)) {
			return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
	}

	private String[] array(String suffix) {
		return app.getResources().getStringArray(id(name + suffix, "array"));
	}

	private int id(String resource, String type) {
		// Returns 0 when no resource of that name and type exists.
		return app.getResources().getIdentifier(resource, type, app.getPackageName());
	}
}
