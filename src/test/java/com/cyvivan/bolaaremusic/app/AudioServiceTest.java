/*
 * Drives AudioService under Robolectric the way a screen does: a START intent with player type 0,
 * a bound AudioCacheService, and commands sent as start intents. ShadowMediaPlayer stands in for
 * playback, and each track's source is given a 1000 ms duration. A local receiver records state
 * names, now-playing text, errors, positions and other actions in order. The tests cover play with
 * the foreground notification, pause and navigation, completion by repeat mode, source errors,
 * playing a list loaded by its manager, and playback from a cached download.
 */
package com.cyvivan.bolaaremusic.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cyvivan.bolaaremusic.app.AudioService.PlayerState;
import com.cyvivan.bolaaremusic.app.Playlist.PlaylistBuilder;
import com.cyvivan.bolaaremusic.app.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "com.cyvivan.bolaaremusic.app.";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * A plain list is enough because LocalBroadcastManager delivers on the main looper, which the
	 * test thread idles itself.
	 */
	private final List<String> events = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction().substring((P + "broadcast.").length());
			String state = intent.getStringExtra(P + "extra.STATE");
			String text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
			String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
			// Each event is recorded as the first that applies: the state, "text " plus the
			// now-playing text, "error " plus the message, "at " plus the position for
			// POSITION_CHANGED, else the bare action.
			events.add(state != null ? state : text != null ? "text " + text : error != null ? "error " + error
					: action.equals("POSITION_CHANGED") ? "at " + intent.getIntExtra(P + "extra.SEEK_POSITION", -1)
					: action);
		}
	};
	private ShadowMediaPlayer player;
	private ServiceController<AudioService> controller;
	private ServiceController<AudioCacheService> cache;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void startServiceAsAScreenDoes() throws IOException {
		// An asset's data source is told by where it starts in the app's resource file.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		PlaylistBuilder builder = new PlaylistBuilder(context);
		builder.key = "Audio596388/playlist_1029295_711371_596388";
		// The id names the Audio596388 screen, the class the notification's content intent later
		// opens.
		builder.playlistId = P + "Audio596388";
		playlist = builder.fromResources(context, R.array.Audio596388_track_files, R.array.Audio596388_track_titles,
				R.array.Audio596388_track_descriptions, R.array.Audio596388_track_types).build();
		for (int i = 0; i < playlist.size(); i++) {
			// Every source gets a 1000 ms duration and no preparation delay, so prepare completes
			// once the looper runs.
			ShadowMediaPlayer.addMediaInfo(source(i), new MediaInfo(1000, 0));
		}
		// Keeps the shadow of the latest MediaPlayer created, which is the one the service uses
		// now.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);

		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
				"TRACK_CHANGED", "ERROR" }) {
			filter.addAction(P + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);

		cache = Robolectric.buildService(AudioCacheService.class).create();
		// Bind requests for the cache service get this binder, so AudioService talks to the test's
		// cache instance.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, AudioCacheService.class), cache.get().onBind(null));
		Intent start = new Intent(P + "audio.action.START", null, context, AudioService.class);
		start.putExtra(P + "extra.PLAYER_TYPE", 0);
		// Delivers START with start id 1, which creates the player.
		controller = Robolectric.buildService(AudioService.class, start).create().startCommand(0, 1);
		// The binder hands back the live service object for direct calls.
		service = (AudioService)((ServiceBinder<?>)controller.get().onBind(start)).serviceRef.get();
		// Runs pending main-looper work so start-up broadcasts are delivered before the test
		// begins.
		idle();
	}

	@After
	public void stopService() {
		controller.destroy();
		cache.destroy();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
	}

	/** The data source a row plays from: its asset, else its URL. */
	private DataSource source(int row) throws IOException {
		if (!playlist.getItem(row).isAsset()) {
			return DataSource.toDataSource(playlist.getItem(row).uri);
		}
		// Assets are opened from the playlist folder; the descriptor transform turns each into
		// "asset at <offset>", so assets compare by their start offset.
		try (AssetFileDescriptor afd = context.getAssets().openFd(playlist.folder + "/" + playlist.getItem(row).uri)) {
			return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
	}

	private void send(String action, Integer row) {
		Intent intent = new Intent(P + "audio.action." + action, null, context, AudioService.class);
		if (row != null) {
			intent.putExtra(P + "extra.TRACK_INDEX", row);
		}
		// Every command uses start id 2; idle then delivers broadcasts and any pending prepare.
		controller.withIntent(intent).startCommand(0, 2);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertPlaying(int row) throws IOException {
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals(row, playlist.currentIndex());
		assertSame(playlist.getItem(row), service.getCurrentItem());
		// The player's data source shows which track was actually loaded.
		assertEquals(source(row), player.getDataSource());
	}

	@Test
	public void playPreparesTheAskedTrackThenPlaysItInTheForeground() throws IOException {
		service.setPlaylist(playlist);
		service.setAutoStart(false);
		send("PLAY", 1);

		// The track change and its title come before the player moves through Preparing to
		// Playing.
		assertEquals(Arrays.asList("TRACK_CHANGED", "text Tone 320 Hz", "Preparing", "Playing"), events);
		assertPlaying(1);
		assertEquals("Tone 320 Hz", service.getTitle());
		assertEquals(PlayerState.Playing, playlist.playerState);
		assertTrue(service.hasTrack());
		assertEquals(1000, service.getDuration());
		assertFalse(service.isStreaming());
		// Playing puts the service in the foreground; the notification opens the playlist's
		// screen, marked as coming from the notification.
		Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
		Intent content = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(P + "Audio596388", content.getComponent().getClassName());
		assertTrue(content.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pauseResumeNextPreviousSeekAndStop() throws IOException {
		service.setPlaylist(playlist);
		send("PLAY", 0);
		send("PAUSE", null);
		assertTrue(service.isPaused());
		events.clear();
		send("PLAY", 0);
		// Resuming a paused track broadcasts only the new state, with no track change and no
		// preparing.
		assertEquals(Arrays.asList("Playing"), events);

		send("NEXT", null);
		assertPlaying(1);
		send("PREVIOUS", null);
		assertPlaying(0);
		service.seekTo(500);
		idle();
		// The seek is reported as POSITION_CHANGED and recorded as "at 500".
		assertEquals("at 500", events.get(events.size() - 1));
		assertEquals(500, service.getPosition());

		send("STOP", null);
		assertTrue(service.isStopped());
		assertEquals("", service.getTitle());
		assertNull(service.getCurrentItem());
		assertEquals(-1, service.getPosition());
		// STOP also takes the service out of the foreground.
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
	}

	@Test
	public void theEndOfATrackAdvancesByTheRepeatMode() throws IOException {
		service.setPlaylist(playlist);
		send("PLAY", 0);
		service.setRepeatMode(RepeatMode.OFF);
		// Simulates the end of the track; idle lets the service react.
		player.invokeCompletionListener();
		idle();
		assertPlaying(1);
		// ONE_TRACK replays the same row, 1.
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		player.invokeCompletionListener();
		idle();
		assertPlaying(1);

		int last = playlist.size() - 1;
		send("PLAY", last);
		// ALL_TRACKS wraps from the last row to row 0, while OFF at the last row stops and sets
		// the current index to -1.
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		player.invokeCompletionListener();
		idle();
		assertPlaying(0);
		send("PLAY", last);
		service.setRepeatMode(RepeatMode.OFF);
		player.invokeCompletionListener();
		idle();
		assertTrue(service.isStopped());
		assertEquals(-1, playlist.currentIndex());
	}

	@Test
	public void aSourceThatFailsStopsAndBroadcastsTheError() throws IOException {
		// Setting row 1's source throws, so the service stops and reports the track title with the
		// message.
		ShadowMediaPlayer.addException(source(1), new IOException("unreadable"));
		service.setPlaylist(playlist);
		send("PLAY", 1);
		assertTrue(service.isStopped());
		assertEquals(Arrays.asList("TRACK_CHANGED", "text Tone 320 Hz", "Stopped", "error Tone 320 Hz: unreadable"),
				events);

		send("PLAY", 0);
		// A player error, MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO, also stops playback with an
		// error that names the track.
		player.invokeErrorListener(1, -1004);
		idle();
		assertTrue(service.isStopped());
		assertTrue(events.get(events.size() - 1).startsWith("error Tone 300 Hz"));
	}

	@Test
	public void playForAnotherListLoadsItAndPlaysWhenTheManagerHasLoadedIt() throws Exception {
		String prefix = P + "Audio596388.PlaylistManager.";
		Intent load = new Intent(P + "PlaylistManager.action.LOAD").setClassName(context, P + "Audio596388_PlaylistManager");
		Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
		play.putExtra(P + "extra.TRACK_INDEX", 1);
		play.putExtra(P + "extra.PLAYER_TYPE", 0);
		play.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
		play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", prefix);
		play.putExtra(P + "extra.TITLE", "Downloaded song");
		// The PLAY names the list by id and carries the manager's broadcast prefix and a
		// PendingIntent that starts the Audio596388_PlaylistManager to load it.
		play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));

		// The manager cannot load the list: the PLAY is dropped.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		controller.withIntent(play).startCommand(0, 2);
		// With the list not yet loaded, the PLAY starts the load intent and shows the given title
		// meanwhile.
		assertEquals(load.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
				.getComponent());
		assertEquals("Downloaded song", service.getTitle());
		Intent notLoaded = new Intent(prefix + "broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT);
		// After the manager reports failure, a later onPlaylistLoaded is ignored and the title is
		// cleared.
		LocalBroadcastManager.getInstance(context).sendBroadcast(notLoaded);
		idle();
		AudioService.onPlaylistLoaded(playlist);
		idle();
		assertEquals("", service.getTitle());
		assertNull(service.getPlaylist());

		// The manager loads it, and calls the hook from its worker thread.
		controller.withIntent(play).startCommand(0, 3);
		idle();
		assertEquals("text Downloaded song", events.get(events.size() - 1));
		// onPlaylistLoaded is called from another thread, as the manager does; the idle after join
		// lets the main thread finish the switch.
		Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(playlist));
		manager.start();
		manager.join();
		idle();
		assertSame(playlist, service.getPlaylist());
		assertPlaying(1);
	}

	@Test
	public void aDownloadedTrackPlaysFromItsCachedFile() throws IOException {
		service.setPlaylist(playlist);
		send("PLAY", 2);
		assertPlaying(2);
		// Row 2 is a remote track, so it is streamed.
		assertTrue(service.isStreaming());

		File file = new File(context.getCacheDir(), "remote_tone.wav");
		assertTrue(file.createNewFile());
		String uri = playlist.getItem(2).uri;
		cache.get().cache.setPath(uri, file.getPath());
		// A completed map entry with a path makes the service play the local file for this URI.
		cache.get().cache.setCompleted(uri, true);
		// The local file needs its own media info, since the player is now given its path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(1000, 0));
		// Stopping first makes the next PLAY prepare a new source.
		send("STOP", null);
		send("PLAY", 2);
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals(DataSource.toDataSource(file.getPath()), player.getDataSource());
		assertFalse(service.isStreaming());
	}
}
