/*
 * Runs one MediaPlayer over the held Playlist and answers PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * intents. A PLAY naming another list is parked as a pending id while that list's manager loads
 * it; the manager thread reaches the service through the static instance by a main-thread post,
 * and playlistArrived installs the list and plays the saved row. Each track goes through
 * playCurrent, which picks an asset, a cached file or the URL and prepares asynchronously;
 * PlayerListener then starts, advances or fails, and setState mirrors the state into the playlist.
 */
package com.cyvivan.bolaaremusic.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist. Screens start and bind it; every change is told through local
 * broadcasts, and the service stays in the foreground while it prepares or plays.
 */
public class AudioService extends Service {

	public enum PlayerState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String PREFIX = "com.cyvivan.bolaaremusic.app.";
	private static final String EXTRA = PREFIX + "extra.";
	private static final String CHANNEL_ID = "audio_service";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the managers' hooks; set and read on the main thread. */
	private static AudioService instance;

	/** Row the service starts from when it plays by itself, once a pending playlist has loaded. */
	public int startIndex;

	/**
	 * One listener instance serves each new MediaPlayer.
	 */
	private final PlayerListener playerListener = new PlayerListener();
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	private String title = "";
	/**
	 * True only between onPrepared and the next releasePlayer; position, duration and seekTo read
	 * the player only then.
	 */
	private boolean prepared;
	/**
	 * True only when the data source is the network URL, not an asset or a cached file.
	 */
	private boolean streaming;

	/** A PLAY for a list that is still being loaded by its manager. */
	private String pendingId;
	private String pendingTitle;
	/**
	 * Set by deferPlay; setAutoStart(false) before the list arrives makes playlistArrived only
	 * refresh the text.
	 */
	private boolean autoStart;
	private BroadcastReceiver managerReceiver;

	/** Finds downloaded tracks, which play from their cached files. */
	private AudioCacheService cacheService;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Until this runs cacheService is null, and playCurrent streams every non-asset track.
			cacheService = (AudioCacheService)((ServiceBinder<?>)binder).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/** Called by a manager thread before it broadcasts that the playlist has loaded. */
	public static void onPlaylistLoaded(Playlist playlist) {
		postPlaylist(playlist);
	}

	/** Called by a manager thread with the list it has just expanded. */
	public static void onPlaylistExpanded(Playlist playlist) {
		postPlaylist(playlist);
	}

	private static void postPlaylist(final Playlist playlist) {
		// The post moves the call to the main thread, where instance and the pending fields live;
		// if the service is gone by then, instance is null and the list is dropped.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (instance != null) {
					instance.playlistArrived(playlist);
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// The manager receiver is unregistered and the cache service unbound before instance is
		// cleared.
		releasePlayer();
		clearPendingPlay();
		stopForeground(true);
		unbindService(cacheConnection);
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (getPlayAction().equals(action)) {
			play(intent);
		} else if (getPauseAction().equals(action)) {
			// Only a Playing player pauses; a Preparing one keeps going and starts in onPrepared.
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			if (playlist != null) {
				// The playlist picks the next row; if none is current afterwards, playCurrent
				// stops.
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				playCurrent();
			}
		} else if (getPrevAction().equals(action)) {
			if (playlist != null) {
				playlist.previous();
				playCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	private void play(Intent intent) {
		String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		// Without TRACK_INDEX the held list's current row is used, or 0 when no list is held.
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
		// A PLAY without PLAYLIST_ID uses the held list; one naming a list not held is deferred.
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			deferPlay(intent, id, index);
			return;
		}
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		// Same uri as the loaded track: a paused one resumes, a playing or preparing one is left
		// alone rather than restarted.
		if (item != null && item.isSameAs(currentItem)) {
			if (state == PlayerState.Paused) {
				player.start();
				setState(PlayerState.Playing);
			}
			return;
		}
		playlist.setCurrentIndex(index);
		playCurrent();
	}

	/** Has the playlist's manager load the list, and plays the row once it has arrived. */
	private void deferPlay(Intent intent, String id, int index) {
		// Drops any earlier pending play and its receiver, so only the latest deferred PLAY can
		// start.
		clearPendingPlay();
		pendingId = id;
		pendingTitle = intent.getStringExtra(EXTRA + "TITLE");
		startIndex = index;
		autoStart = true;
		String managerPrefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
		if (managerPrefix != null) {
			// On PLAYLIST_NOT_LOADED or ERROR from the manager, the pending play is dropped and
			// the text resent, so getTitle falls back from pendingTitle to title.
			managerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					clearPendingPlay();
					sendNowPlayingText();
				}
			};
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.registerReceiver(managerReceiver, filter);
		}
		// Sent after pendingTitle is set, so listeners show the title of the list being loaded.
		sendNowPlayingText();
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		try {
			if (loadIntent != null) {
				// Without a load intent the play stays pending until a list with that id arrives
				// or another PLAY replaces it.
				loadIntent.send();
			}
		} catch (PendingIntent.CanceledException e) {
			clearPendingPlay();
			sendNowPlayingText();
		}
	}

	private void playlistArrived(Playlist arrived) {
		// A list with another id, or any list when nothing is pending, is ignored.
		if (pendingId == null || !pendingId.equals(arrived.id)) {
			return;
		}
		// Copied first because setPlaylist resets startIndex to 0; e.g. startIndex 4 still plays
		// row 4.
		int index = startIndex;
		boolean start = autoStart;
		clearPendingPlay();
		if (start) {
			setPlaylist(arrived);
			arrived.setCurrentIndex(index);
			playCurrent();
		} else {
			sendNowPlayingText();
		}
	}

	private void clearPendingPlay() {
		pendingId = null;
		pendingTitle = null;
		if (managerReceiver != null) {
			broadcastManager.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	/** Plays the held list's current row, or stops when no row is current. */
	private void playCurrent() {
		AudioItem item = playlist == null ? null : playlist.getCurrentItem();
		if (item == null) {
			stop();
			return;
		}
		releasePlayer();
		// Identity compare: replaying the same object, as with a repeated track, sends no
		// TRACK_CHANGED.
		boolean newTrack = item != currentItem;
		currentItem = item;
		title = item.title;
		if (newTrack) {
			send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		}
		sendNowPlayingText();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(playerListener);
		player.setOnCompletionListener(playerListener);
		player.setOnErrorListener(playerListener);
		try {
			// Sources in order: an asset under the list's folder (folder "music", uri "a.mp3"
			// opens "music/a.mp3"), then a completed cache file that exists, else the uri
			// streamed.
			if (item.isAsset()) {
				String folder = playlist.folder;
				AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri
						: folder + "/" + item.uri);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// Closed in finally so the descriptor is released even when setDataSource
					// throws.
					afd.close();
				}
				streaming = false;
			} else if (cacheService != null && cacheService.isInCache(item.uri)
					&& new File(cacheService.getCachePath(item.uri)).exists()) {
				player.setDataSource(cacheService.getCachePath(item.uri));
				streaming = false;
			} else {
				player.setDataSource(item.uri);
				streaming = true;
			}
			// Preparing is set before prepareAsync, so the service is in the foreground while it
			// prepares.
			setState(PlayerState.Preparing);
			player.prepareAsync();
		} catch (IOException e) {
			// An open or data source failure stops playback and broadcasts ERROR with "title:
			// message".
			fail(item.title + ": " + e.getMessage());
		}
	}

	private void stop() {
		releasePlayer();
		// Clearing currentItem makes a later PLAY of the same row start afresh instead of
		// resuming.
		currentItem = null;
		streaming = false;
		title = "";
		setState(PlayerState.Stopped);
	}

	private void fail(String message) {
		stop();
		Intent intent = new Intent(PREFIX + "broadcast.ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		send(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Set before start so position and duration reads work as soon as playing begins.
			prepared = true;
			mp.start();
			setState(PlayerState.Playing);
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			if (playlist == null) {
				stop();
				return;
			}
			// A repeated track stays the current row.
			playlist.advance(Playlist.AdvanceReason.COMPLETION);
			playCurrent();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			fail(title + ": MediaPlayer error " + what + " (" + extra + ")");
			// Returning true marks the error handled, so the player does not also call
			// onCompletion.
			return true;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			// The playlist keeps its own copy of the state.
			playlist.playerState = newState;
		}
		// Paused and Stopped leave the foreground and remove the notification.
		if (newState == PlayerState.Preparing || newState == PlayerState.Playing) {
			startForeground(NOTIFICATION_ID, buildNotification());
		} else {
			stopForeground(true);
		}
		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		// This service always reports player type 0.
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		send(intent);
	}

	private android.app.Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.app_name))
				.setContentText(getTitle()).setOngoing(true);
		if (playlist != null) {
			// The playlist id is used as the activity class name, so tapping the notification
			// opens that screen with fromNotification set.
			Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
		}
		return builder.build();
	}

	private void sendNowPlayingText() {
		Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getTitle());
		send(intent);
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		startIndex = 0;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlayerState getPlayerState() {
		return state;
	}

	/** The now-playing text; while a list loads for a pending PLAY, the title that PLAY gave. */
	public String getTitle() {
		return pendingId != null && pendingTitle != null ? pendingTitle : title;
	}

	public int getPosition() {
		// -1 while no prepared player exists.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public boolean hasTrack() {
		return prepared;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStreaming() {
		return streaming;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isPreparing() {
		return state == PlayerState.Preparing;
	}

	public boolean isActive() {
		return state != PlayerState.Stopped;
	}

	public void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
			Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", ms);
			send(intent);
		}
	}

	/** Whether a pending playlist load may start playback by itself. */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}

	public String getPrevAction() {
		return PREFIX + "audio.action.PREVIOUS";
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// Defaults when no list is held.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// Without a held list the new mode is dropped.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}
}
