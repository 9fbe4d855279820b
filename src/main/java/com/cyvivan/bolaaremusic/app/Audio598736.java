/*
 * Shows one playlist of audio tracks with play, pause, seek, previous and next controls, and
 * drives a bound playback service (AudioService) and a bound cache service (AudioCacheService).
 * Commands go to the playback service as started-service intents. The screen learns what the
 * service is doing by reading it directly after binding and from local broadcasts about state,
 * position, title text and errors. The playlist is either built at once from the track resource
 * arrays or loaded, expanded and saved by Audio598736_PlaylistManager, which reports back through
 * broadcasts handled by PlaylistManagerReceiver. Shuffle and repeat modes persist in a named
 * preferences file, and a long-press menu offers track info, ringtone, notification and alarm
 * setting through permission flows, sharing and cache actions. Bindings and receivers are set up
 * in onStart and released in onStop.
 */
package com.cyvivan.bolaaremusic.app;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as both callbacks of PlaylistAdapter.
 * The adapter reports row taps to onItemClick and asks populateContextMenu to fill a row's
 * long-press menu.
 */
public class Audio598736 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Holds -1 until onCreate looks up the app name resource id. The id supplies the fallback
	 * share text when a track has nothing to describe.
	 */
	int appId = -1;

	/**
	 * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog. The GET dialog is a
	 * progress spinner that starts the metadata lookup. The SHOW dialog displays the result.
	 */
	private static final int SHOW_TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * Key given to every playlist builder in this class. When the service already holds a playlist
	 * with this key, isSamePlaylist lets the screen adopt that instance.
	 */
	private static final String PlaylistId = "Audio598736/playlist_1029295_711371_598736";

	/**
	 * These keys live in getPreferences, not in the PREFS_NAME file. savePlaybackState writes
	 * them, and refreshList reads back only the list scroll index.
	 */
	private static final String ListIndexKey = "listIndex";
	private static final String PlayerStateKey = "playerState";
	private static final String CurrentTrackKey = "currentTrack";
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int SET_RINGTONE_RESULT_CODE = 50;

	/**
	 * Named preferences file that stores REPEAT_MODE and PLAYLIST_MODE. It is kept apart from the
	 * per-activity getPreferences store.
	 */
	private static final String PREFS_NAME = "com.cyvivan.bolaaremusic.app.AudioActivity";

	private static boolean initialized = true;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, stored even when the title view is missing. Several
	 * handlers compare it with the no_track string to decide whether to blank the title, and it
	 * survives recreation through the saved state.
	 */
	private String statusText;

	/**
	 * Set when the service connects and cleared only in onDestroy, so it can outlive an unbind.
	 * Every use checks it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog. onSaveInstanceState reads
	 * its scroll view position while the dialog is showing.
	 */
	View trackInfoView;

	/**
	 * Text shown in the track info dialog. It is filled by setStreamTrackInfo or by the
	 * TrackInfoListener in onPrepareDialog, and saved and restored across recreation. An empty or
	 * null value hides that section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose metadata is being fetched. A non-null value at save time makes onCreate request a
	 * playlist load with no age limit.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running metadata loader. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoLoader;

	/**
	 * Compared by hasNewHtml against a live stream's URI. The field is volatile because it is read
	 * from loader callbacks, and it is restored from saved state.
	 */
	volatile String lastBadHtml;

	private SeekBar seekBar;
	/**
	 * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and track index, kept across
	 * permission dialogs and the settings screen. Both fields hold -1 when no request is waiting.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * True when the track arrays need expanding by the playlist manager. It gates loading in
	 * onCreate, reloading in onRestart and saving in onStop, and is kept in saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. It is cleared once the
	 * first-play decision has been made in onServiceConnected or refreshList.
	 */
	private boolean needsInitialPlay;
	private boolean retainingConfig;
	/**
	 * Null until onCreateOptionsMenu runs, and also null when the refresh item is removed.
	 * showRefreshAction and hideRefreshAction check it first.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * progressPending records a busy-indicator request made before the menu existed, so
	 * onCreateOptionsMenu can replay it. needRefreshAction decides whether the refresh item stays
	 * in the menu.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is up, and cleared by its OK button or by cancelling it.
	 * When it is false, onPrepareDialog leaves the dialog's views as they are.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	private AudioCacheApi serviceHolder;
	/**
	 * These views are looked up lazily by their setters. onStop sets trackTitleView and seekBar to
	 * null so the next use finds them again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Started when the cache service connects, and cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * A single Toast is reused by showToast, so a new shuffle or repeat message replaces the one
	 * on screen instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Placeholder colours until applyThemeColors runs. The accent colour tints active controls,
	 * and the dim colour tints the shuffle and repeat icons when they are off.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int dimColor = 0xDFFFFFFF;
	/**
	 * serviceBound turns true on connection. serviceBinding turns true when bindService is called
	 * and stays true until onStop. Together they keep onStart from binding twice while a
	 * connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Switches that decide which entries the context menu and options menu offer and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Phase of the time blink. The blinker's runnable flips it on every tick.
	 */
	private boolean textBlinkVisible = false;
	/**
	 * Main-thread handler that loader callbacks use to move dialog work onto the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 when absent. It is
	 * consumed once by onServiceConnected or refreshList.
	 */
	private int autoPlayTrackIndex = -1;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Callback for the playback service binding. On connection it reconciles which playlist
	 * instance the screen and the service share, then makes the one-time auto-play decision.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service comes from the reference the binder carries. It can still be null, which
			// is why each later use checks audioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Refreshes the controls first so they reflect whatever the service is already doing
			// before any playlist is handed over.
			refreshPlaybackUi();

			// A service paused on this playlist shows a blinking time, the same as a Paused
			// broadcast would.
			if ((audioService != null) && isPlayingCurrentPlaylist() &&
				audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startTimeBlink();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service holding a non-empty playlist keeps it unless it is this playlist, in
				// which case the screen adopts the service's instance. A service with no playlist
				// or an empty one is given ours.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// The service may already hold this playlist; if so, use its instance.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Each hand-over to the service in this class resets startIndex to 0 and
						// turns auto start off before any play intent is sent.
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						// Points the rows at the service's instance so that current index and play
						// states shown in the list follow the service.
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// An AutoPlayTrack index from the launching intent takes precedence over the
				// first-launch play of track 0. Either plays only when the service is preparing,
				// or is paused on another playlist. Both flags are cleared so this runs once.
				// playTrack hands our playlist to the service even when it held another one.
				boolean isPlayingSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// For example, a service that is preparing auto-plays. One paused on some other
				// playlist also auto-plays. One that is playing anything, or paused on this same
				// playlist, is left alone.
				boolean canAutoPlay = audioService.isPreparing() ||
					(audioService.isPaused() && !isPlayingSame);
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					needsInitialPlay = false;
				}
				else if (needsInitialPlay) {
					if (canAutoPlay) {
						playTrack(0);
					}
					needsInitialPlay = false;
				}
			}

			// Refreshed after the connection because getShuffleMode and getRepeatMode can fall
			// back to the service when preferences are unavailable.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// audioService keeps its last value here. playTrack checks serviceBound and binds
			// again when it is false.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Callback for the cache service binding. It selects the cache files and then starts the
	 * background cache check.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// Switches the service to the shared audio_cache.dat file, then asks it to merge in
			// this screen's own cache file.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.requestMerge("Audio598736_cache.dat");

			// Started only here because doInBackground needs audioCacheService. The activity
			// reference is handed over through a field rather than through execute().
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio598736.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Clears both references so cache actions fall back to starting AudioCacheService with
			// intents.
			serviceHolder = null;
			audioCacheService = null;
		}
	};

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Each tick flips the current-time text between visible and invisible. startTimeBlink and
	 * stopTimeBlink drive it while playback is paused.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				textBlinkVisible = !textBlinkVisible;
			}
		}
	});

	/**
	 * Copies the service's position into the seek bar and time text, then reposts itself one
	 * second later only while the service is playing. A pause therefore ends the loop, and
	 * refreshPlaybackUi restarts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null || seekBar == null) {
				return;
			}

			int position = audioService.getPosition();
			// A position of -1 means the service has none, and the time text shows 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.format(position));
			}
			else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Background check that brings the cache records for each playlist item in line with the files
	 * on storage and with the playback service's state. It returns a Boolean telling whether any
	 * record changed, and onPostExecute redraws the list when one did.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio598736 activity;

		@Override
		protected final Object doInBackground(Object[] objs)
		{
			// Reads the activity's playlist and services from the worker thread, each once, at the
			// start of the run.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkUtils.isStorageAvailable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

				AudioService service = activity.audioService;
				if (service != null) {
					boolean sameAsPlaylist = currentPlaylist.isSamePlaylist(service.getPlaylist());
					// When the service plays another playlist, the empty item stands in so that no
					// row counts as the current one.
					AudioItem currentItem = sameAsPlaylist ? service.getCurrentItem() : AudioItem.empty();

					int cnt = currentPlaylist.size();
					for (int ix = 0; ix < cnt; ix++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = currentPlaylist.getItem(ix);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							// Only items that already have a cache record are checked against
							// storage.
							if (activity.audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								// A completed record whose file is missing, or whose storage is
								// unavailable, is marked not completed.
								if (cacheItem.completed) {
									boolean isAvailable =
										storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!isAvailable) {
										activity.audioCacheService.setCompleted(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isAvailable =
										storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
									if (isAvailable) {
										activity.audioCacheService.setCompleted(url, true);
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items have their download requested again, but only when
								// downloads are allowed and the item is cacheable and not live.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLive()) {
										activity.audioCacheService.requestDownload(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!sameAsPlaylist || !isCurrentItem) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current item gets its record state from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused, and
							// unchanged otherwise.
							if (sameAsPlaylist) {
								if (isCurrentItem) {
									if (service.isPlaying()) {
										if (service.isStreaming()) {
											activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										}
										else {
											activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										}

										changed = true;
									}
									else if (service.isPaused()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				}
				else {
					// Without a bound playback service, only the storage checks run and no play
					// states are touched.
					int cnt = currentPlaylist.size();
					for (int ix = 0; ix < cnt; ix++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = currentPlaylist.getItem(ix);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								if (cacheItem.completed) {
									boolean isAvailable =
										storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!isAvailable) {
										activity.audioCacheService.setCompleted(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isAvailable =
										storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
									if (isAvailable) {
										activity.audioCacheService.setCompleted(url, true);
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object objStr)
		{
			Boolean changed = (Boolean)objStr;

			// A cancelled task, such as one stopped by onStop, does not redraw the list.
			if ((!isCancelled()) && changed && (activity.playlistView != null)) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives playback service broadcasts. Every broadcast is ignored while the service plays
	 * another playlist, so the reset controls set by refreshPlaybackUi stay as they are.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.cyvivan.bolaaremusic.app.broadcast.STATE_CHANGED".equals(action)) {
				String stateAsString = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.STATE");
				intent.getIntExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or is not a PlayerState name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateAsString);
				switch (state) {
					case Stopped:
						// The seek bar may have been set to null by onStop, so it is looked up
						// again before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						updatePlayButtons(false);

						stopTimeBlink();

						// Clear the title unless it already shows "no track".
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					case Preparing:
						// Shows the title and the pause button as soon as preparation starts, with
						// the time reset to 0:00.
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}

						updatePlayButtons(true);

						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						break;
					case Playing:
						// refreshPlaybackUi sets the seek range from the duration and restarts the
						// one-second progress loop.
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayButtons(false);
						startTimeBlink();

						break;
					default:
						break;
				}

				// Rows are redrawn on every state change so each row's play indicator follows the
				// service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.cyvivan.bolaaremusic.app.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.cyvivan.bolaaremusic.app.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.cyvivan.bolaaremusic.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					// Show 'No Track'.
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					// A stopped service clears the title unless it already shows "no track".
					if (
						(audioService != null) &&
							(audioService.getPlayerState() == AudioService.PlayerState.Stopped)
						) {
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.cyvivan.bolaaremusic.app.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.ERROR_MESSAGE");
				// A null message leaves the current title in place.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Ringtone results need no handling here.
			intent.getAction();
		}
	}

	/**
	 * Handles playlist manager results. On LOADED or EXPANDED it swaps in the manager's current
	 * playlist, carries over the user's modes, syncs the service, and redraws.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.cyvivan.bolaaremusic.app.Audio598736.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. A service holding no playlist,
				// or holding the old one, counts as using the same playlist and later receives the
				// new instance.
				boolean wasUsingSamePlaylist = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				// Read before the swap so the new playlist takes the stored modes, not whatever
				// the loaded data carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio598736_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Must follow the assignment above, because syncServicePlaylist compares the
					// service's playlist with the playlist field.
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Only the LOADED branch saves. The expand request itself asks the manager to
					// save after expanding.
					savePlaylist();

					if (wasUsingSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					// A service paused on the newly loaded playlist shows the blinking time.
					if ((audioService != null) && isPlayingCurrentPlaylist() &&
						audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startTimeBlink();
					}
				}
			}
			else if ("com.cyvivan.bolaaremusic.app.Audio598736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist was not loaded so we need to expand the default
				// playlist for this activity.
				expandPlaylist();
			}
			else if ("com.cyvivan.bolaaremusic.app.Audio598736.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasUsingSamePlaylist = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio598736_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (wasUsingSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Collapses the busy indicator whether or not a playlist came back.
				hideRefreshAction();
			}
			else if ("com.cyvivan.bolaaremusic.app.Audio598736.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stringPlaylistStatus =
					intent.getStringExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.STATUS");
				// A missing status is ignored. An unknown status name makes valueOf throw.
				if (stringPlaylistStatus == null) {
					return;
				}

				PlaylistStatus status = PlaylistStatus.valueOf(stringPlaylistStatus);
				// Only an expansion error changes the screen, by collapsing the busy indicator.
				// Load and save errors are left without visible effect.
				switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Builds the share text: the title, then whichever of artist, album and year exist in
	 * parentheses separated by commas, then the URL. For title "Song", artist "A", no album, year
	 * "1999" and URL u it yields "Song (A, 1999) u". With no title only the URL is used; with
	 * neither, an empty string is returned.
	 */
	private String describeTrack(AudioItem item)
	{
		String toShare = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);

				if (haveArtist || haveAlbum || haveYear) {
					title += " (";

					if (haveArtist) {
						title += artist;

						if (haveAlbum) {
							title += ", " + album;
						}

						if (haveYear) {
							title += ", " + year;
						}
					}
					else if (haveAlbum) {
						title += album;

						if (haveYear) {
							title += ", " + year;
						}
					}
					else if (haveYear) {
						title += year;
					}

					title += ")";
				}

				toShare = title;
				// The URL is appended after the title only when the item reports one through
				// hasUrl.
				if (item.hasUrl()) {
					if (toShare.length() > 0) {
						toShare += " ";
					}
					toShare += item.uri;
				}
			}
			else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					toShare = item.uri;
				}
			}
		}

		// Non-empty text becomes the argument of the listening_to string resource. Empty text
		// stays empty so callers can substitute the app name.
		String result = toShare.length() > 0 ? getString(R.string.listening_to, toShare) : "";
		return result;
	}

	/**
	 * Opens the named file that holds REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Returns the stored REPEAT_MODE, or OFF when none is stored. The playlist, service or OFF
	 * fallbacks apply only if no preferences object is returned. A stored name that is not a
	 * RepeatMode makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = prefs != null ?
			Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
			null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Applies the mode to the service, the playlist and the icon, then writes it with commit() so
	 * it is on disk before any toast is shown. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Same lookup as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = prefs != null ?
			Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
			null;

		// If shuffle mode from preferences not available, then default to
		// using same mode as the playlist or service.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Turning shuffle on reshuffles our playlist. The service's playlist is shuffled separately
	 * only when it does not match ours. Turning shuffle off only changes the mode and leaves the
	 * current order unchanged.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !servicePlaylist.matches(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent colour. Every other mode
	 * resets the shuffle drawable and dims it.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton img = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (img != null) {
			switch (mode) {
				case SEQUENTIAL:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					img.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					img.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * OFF shows the repeat drawable dimmed. ONE_TRACK switches to the repeat-one drawable in the
	 * accent colour. ALL_TRACKS shows the repeat drawable in the accent colour, because the later
	 * setColorFilter replaces the first one.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
		if (img != null) {
			switch (mode) {
				case OFF:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * A colour of -1 means the accent is derived from the toolbar theme's foreground colour. Any
	 * other value becomes the accent directly. The dim colour equals the accent unless a toolbar
	 * theme exists to derive a secondary colour from.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				int foregroundColor = ThemeUtils.getThemeForegroundColor(this, toolbarThemeId);
				accentColor = ThemeUtils.getPrimaryColor(foregroundColor);
			}
		}
		else {
			accentColor = color;
		}

		dimColor = accentColor;
		int defaultThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (defaultThemeId != 0) {
			int foregroundToolbarColor = ThemeUtils.getThemeForegroundColor(this, defaultThemeId);
			dimColor = ThemeUtils.getSecondaryColor(foregroundToolbarColor, accentColor);
		}

		// Tints the transport buttons and time texts with the accent, and the shuffle and repeat
		// icons with the dim colour. Controls missing from the layout are skipped.
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}

	private void setTotalTime(String info)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(info);
		}
	}

	private void savePlaylist()
	{
		// Hands the playlist to the manager through its static setter before starting it. The SAVE
		// intent carries only the file name, not the playlist.
		Intent savePlaylistIntent = new Intent(
			"com.cyvivan.bolaaremusic.app.Audio598736.PlaylistManager.action.SAVE",
			null,
			this,
			Audio598736_PlaylistManager.class);

		savePlaylistIntent.putExtra(
			"com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio598736_playlist.json");

		Audio598736_PlaylistManager.setCurrentPlaylist(playlist);

		startService(savePlaylistIntent);
	}

	private void startTimeBlink()
	{
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Returns early when the time view has not been found. Otherwise it forces the time visible so
	 * stopping during the invisible phase does not leave it hidden.
	 */
	private void stopTimeBlink()
	{
		if ((blinker == null) || (currentTimeView == null)) {
			return;
		}

		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause appears only when playing is true and the
	 * service is on this playlist.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Marks the track current in our playlist, hands the playlist to the service and sends a play
	 * intent carrying TRACK_INDEX. It stops early when the adapter has no item at that index or
	 * the service is not connected.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (item == null) {
			return;
		}

		if (audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoStart(false);

		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", trackIndex);

		startService(playIntent);
		// Cleared so the next setTrackTitle looks the view up again.
		trackTitleView = null;

		// Binds with the same play intent when not yet bound. When already bound, the controls are
		// refreshed at once.
		if (!serviceBound) {
			// Bind so that the service can be used directly once it is connected.
			serviceBinding = true;
			bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			refreshPlaybackUi();
		}
	}

	/**
	 * Runs from loader callbacks, so the dialog work is posted to the UI thread. The lookup
	 * references are cleared first, so a late progress-dialog cancel finds no loader to cancel.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoLoader = null;
		gettingTrackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(GET_TRACK_INFO_DIALOG);
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO_DIALOG);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	void stopTrackInfoLookup()
	{
		trackInfoLoader = null;
		gettingTrackInfoItem = null;
	}

	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog()
	{
	}

	/**
	 * Fills the dialog fields for a live stream. Stream info has no artist, album or year, so
	 * those sections are hidden. With info, an item titled Radio whose song title is Tune shows
	 * Radio, a blank line, then Tune. The listener section lists online status, current and unique
	 * listeners, peak, maximum and bitrate, one per line.
	 */
	private void setStreamTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcastText;
		// StreamInfo.empty() is compared by reference, so only that exact object counts as no
		// information.
		if ((info != null) && (info != StreamInfo.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ?
				item.title + lineSeparator + lineSeparator + info.getSongTitle() :
				item.title;

			shoutcastText = new StringBuilder()
				.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
				.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Returns false when there is no cache service or the path is null or empty. Otherwise it
	 * checks the file at the cache service's full path for that name.
	 */
	private boolean isCachedFileAvailable(String path)
	{
		return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
			new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping the service's track
	 * selected. A service on an unrelated playlist is left untouched. If the service has no
	 * playlist at all, the new one is simply handed over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService == null) || (newPlaylist == null)) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.checkState();
			// Callers assign the new playlist to the field before calling, so this compares the
			// service's playlist with the new one.
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}

				// Keep the track the service is on selected in the new playlist.
				int index = servicePlaylist.currentIndex();
				// The service's own index is kept when it still points at the service's current
				// item. Otherwise the item is looked for in the new playlist, by item first and
				// then by URI. For example, if the current item now sits at position 5, index 5 is
				// selected, and -1 selects nothing.
				if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1) {
							index = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else {
						index = -1;
					}
				}

				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}

			// The service's player state is copied into the new playlist whenever the service
			// holds a playlist.
			newPlaylist.playerState = audioService.getPlayerState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Treats a missing telephony manager as having a radio. Only a PHONE_TYPE_NONE report counts
	 * as none, which hides the ringtone entry and blocks the ringtone type.
	 */
	private boolean hasCellularRadio()
	{
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony == null) {
			return true;
		}
		else {
			int phoneType = telephony.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Creates the adapter on first use and swaps the playlist in afterwards, then scrolls to the
	 * saved top row. The auto-play decision repeats the one in onServiceConnected, so whichever of
	 * the playlist and the service arrives second triggers it.
	 */
	private void refreshList()
	{
		if (playlistView == null) {
			return;
		}

		RecyclerView.Adapter adapter = playlistView.getAdapter();
		if (adapter == null) {
			adapter =
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio598736);
			playlistView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(ListIndexKey, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrackIndex >= 0) {
				boolean isPlayingSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() ||
					(audioService.isPaused() && !isPlayingSame)) {
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			}
			else {
				if (needsInitialPlay) {
					boolean isPlayingSame = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isPreparing() ||
						(audioService.isPaused() && !isPlayingSame)) {
						playTrack(0);
					}
				}
				else {
					// With neither an auto-play index nor a first play pending, it returns without
					// clearing needsInitialPlay.
					return;
				}
			}

			needsInitialPlay = false;
		}
	}

	@Override
	public final void onItemClick(int trackIndex)
	{
		// A negative index, such as a row with no adapter position, is ignored.
		if (trackIndex < 0) {
			return;
		}

		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu entry's group id selects the action and its item id carries the track index, which
	 * onContextItemSelected decodes. Group 6 is track info, 1 ringtone (only with a cellular
	 * radio), 2 notification, 3 alarm and 4 share. An invalid index adds nothing.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int info)
	{
		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(info)) {
			return;
		}

		AudioItem items = playlist.getItem(info);
		if (items != null) {
			menu.setHeaderTitle(items.title);
			menu.add(6, info, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasCellularRadio()) {
			menu.add(1, info, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2, info, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, info, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, info, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id set by populateContextMenu, with the item id as the track index.
	 * An item id of -1 goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Stores the item and opens the progress dialog. onPrepareDialog then starts the matching
		// metadata loader.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					selectedItem.type.isLive();
					gettingTrackInfoItem = selectedItem;
					showDialog(GET_TRACK_INFO_DIALOG);
				}
			}

			return true;
		}

		switch (groupId) {
			case 1: {
				if (ringtoneEnabled) {
					// The codes 1, 2 and 3 travel as the request code through the permission
					// flows. Without write-settings permission the settings screen is requested
					// first, and with it the storage permission is checked next.
					if (canWriteSettings()) {
						requestStorageAndSet(1, itemId);
					}
					else {
						requestSettingsPermission(1, itemId);
					}
				}

				return true;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(2, itemId);
					}
					else {
						requestSettingsPermission(2, itemId);
					}
				}

				return true;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(3, itemId);
					}
					else {
						requestSettingsPermission(3, itemId);
					}
				}

				return true;
			}
			case 4: {
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							String toShare = describeTrack(selectedItem);
							// Falls back to the app name when the track yields no text, so the
							// share sheet always gets something.
							if (toShare.length() == 0) {
								toShare = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}

				return true;
			}
			// Download-then-play. A PendingIntent that will start AudioService on this track is
			// built, carrying the playlist id, the manager's action prefix and a pending load of
			// the saved playlist, and it is passed to the cache service.
			case 11: {
				if (playlist == null) {
					return true;
				}

				AudioItem selectedItem = playlist.getItem(itemId);
				if ((selectedItem == null) || !selectedItem.isCacheable() || selectedItem.type.isLive()) {
					return true;
				}

				// Each PendingIntent gets its own request code, because the system treats pending
				// intents that differ only in extras as the same one.
				int requestCode = RequestCodes.next();
				Playlist currentPlaylist = playlist;
				String title = selectedItem.title;

				Intent playIntent = new Intent("com.cyvivan.bolaaremusic.app.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", itemId);
				playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null) {
					playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_MANAGER_PREFIX",
					Audio598736_PlaylistManager.getActionPrefix());
				if ((title != null) && !title.isEmpty()) {
					playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.TITLE", title);
				}

				Intent loadIntent = Audio598736_PlaylistManager.buildLoadIntent(this, "Audio598736_playlist.json");
				playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

				PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
				if (autoplayIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}

				// When the cache service is bound it is called directly. Otherwise the same
				// request is sent as a DOWNLOAD intent to start the service.
				if (audioCacheService != null) {
					audioCacheService.enqueueDownload(selectedItem.uri, false, true, autoplayIntent);
				}
				else {
					Intent downloadIntent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", selectedItem.uri);
					downloadIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY_INTENT", autoplayIntent);
					startService(downloadIntent);
				}

				// Cases 11, 14 and 15 break out to the calls after the switch. All other cases
				// return directly.
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					// Plain download with no autoplay, only for cacheable items that are not live.
					if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.requestDownload(selectedItem.uri);
							return true;
						}

						Intent downloadIntent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}

				return true;
			}
			case 13: {
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}

				return true;
			}
			case 14:
			case 15: {
				playTrack(itemId);
				break;
			}
			case 16: {
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing.
				if ((audioService != null) && (playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				return true;
			}
			case 17: {
				if ((audioService != null) && (playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				return true;
			}
			case 18: {
				if ((audioService != null) && (playlist != null)) {
					boolean reset = false;
					// For the current track, the service seeks to 0 and the cached progress is
					// zeroed. For any other track only the cached progress is zeroed, and that
					// needs the cache service. Rows redraw when either happened.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						reset = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						reset = true;
					}

					if (reset) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				return true;
			}
			case 19: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(selectedItem.uri);
							return true;
						}

						Intent deleteIntent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", selectedItem.uri);
						startService(deleteIntent);
					}
				}

				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}

		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Expands the refresh action view as a busy indicator. If the menu does not exist yet,
	 * progressPending is set and onCreateOptionsMenu replays the request.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Accepts only the three RingtoneManager types used here. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int typeId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(typeId);
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not live, and that a cellular radio exists for the ringtone type.
	 * Each failure shows a toast and returns. Otherwise SetRingtoneService receives the item,
	 * folder and type.
	 */
	private void startSetRingtone(final int trackIndex, int ringtoneType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));

			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLive()) {
			String error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasCellularRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent =
			new Intent(
				this,
				SetRingtoneService.class);

		intent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

		startService(intent);
	}

	private void setCurrentTime(String info)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(info);
		}
	}

	/**
	 * Returns true for any non-null value that differs from lastBadHtml. While lastBadHtml is
	 * null, every non-null value passes.
	 */
	private boolean hasNewHtml(String html)
	{
		return (html != null) &&
			(!html.equals(lastBadHtml));
	}

    /**
     * Seeds the manager with an empty playlist carrying the stored modes, then asks it to expand
     * the track resource arrays and save the result to the JSON file. The busy indicator is shown
     * until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.cyvivan.bolaaremusic.app.Audio598736.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
            Audio598736_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = PlaylistId;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();

		Audio598736_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio598736_track_files);
		intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio598736_track_titles);
		intent.putExtra(
			"com.cyvivan.bolaaremusic.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio598736_track_descriptions);

		intent.putExtra(
			"com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio598736_track_types);

        intent.putExtra(
            "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio598736_playlist.json");

		intent.putExtra(
			"com.cyvivan.bolaaremusic.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
		showRefreshAction();
    }

	/**
	 * Asks the manager to load the saved JSON playlist, passing the maximum age in milliseconds.
	 * onCreate passes 0 when restoring track-info state and 86400000 (one day) otherwise, and
	 * onRestart passes one day.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent(
			"com.cyvivan.bolaaremusic.app.Audio598736.PlaylistManager.action.LOAD",
			null,
			this,
			Audio598736_PlaylistManager.class);

		intent.putExtra(
			"com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio598736_playlist.json");

		intent.putExtra(
				"com.cyvivan.bolaaremusic.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Returns false when either the service or the playlist is missing. Most UI decisions hinge on
	 * this test.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Shows share as an action when enabled and removes it otherwise. The refresh item is kept
	 * only when needRefreshAction is set, and a busy indicator requested earlier is replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Always true before API 23, where the write-settings permission is not checked at run time.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Saves the pending request before anything else so the dialog and permission callbacks know
	 * which action to resume. With storage permission already granted it acts at once and clears
	 * the pending values. Otherwise the answer comes back in onRequestPermissionsResult under the
	 * same code, 1, 2 or 3.
	 */
	private void requestStorageAndSet(int requestCode, int selectedId)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = selectedId;

		int checkedPermission =
			ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (checkedPermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(
										Audio598736.this,
										new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);

									break;
								}
								default: {
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else {
				ActivityCompat.requestPermissions(
					Audio598736.this,
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else {
			switch (requestCode) {
				case 1: {
					startSetRingtone(selectedId, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					startSetRingtone(selectedId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					startSetRingtone(selectedId, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * On OK it opens the system write-settings screen for this package, and the return lands in
	 * onActivityResult with SET_RINGTONE_RESULT_CODE. Cancel, or dismissing the dialog, clears the
	 * pending request.
	 */
	private void requestSettingsPermission(int requestCode, int selectedId)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = selectedId;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent manageIntent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

							manageIntent.setData(Uri.parse("package:com.cyvivan.bolaaremusic.app"));

							startActivityForResult(manageIntent, SET_RINGTONE_RESULT_CODE);
							break;
						}

						default: {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Back or an
	 * outside tap goes to the cancel listener.
	 */
	private void showPermissionDialog(
		String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1: {
				// The results array can be empty when the permission request is interrupted, so
				// its length is checked first. The pending values are cleared afterwards whatever
				// the outcome.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not used. Permission is checked again, and if it was granted the
        // storage step resumes with the saved request.
        if (requestCode == SET_RINGTONE_RESULT_CODE) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) saved as 0. When a
	 * playlist exists it also stores the player state name and the current index.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null) {
			return;
		}

		int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (topIndex == -1) {
			topIndex = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(ListIndexKey, topIndex);

				if (playlist != null) {
					editor.putString(PlayerStateKey, playlist.playerState.name());
					editor.putInt(CurrentTrackKey, playlist.currentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Looks up the seek bar again on every call. When the service is on this playlist, the bar and
	 * times follow the service and the progress loop starts if it is playing. Otherwise the
	 * controls reset to zero with the no_track title.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when nothing meaningful is shown, so an error
					// message or stream text already on screen stays.
					if (
						(trackTitleView == null) ||
						(statusText == null) ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTitle());
					}

					int position = audioService.getPosition();
					String positionString;
					if (position != -1) {
						seekBar.setProgress(position);
						positionString = TimeFormat.format(position);
					}
					else {
						seekBar.setProgress(0);
						positionString = "0:00";
					}
					setCurrentTime(positionString);

					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Only drags made by the user seek, and only while the service is on this
				// playlist. The time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (!fromUser) {
							return;
						}

						if (audioService == null) {
							return;
						}

						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormat.format(progress));
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayButtons(audioService.isPlaying());
			}
			else {
				// Reset to 0 if a different playlist is being played.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				// Rows are redrawn so no row keeps a play indicator for a playlist that is not
				// active.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Routes the control buttons. Previous and next go to the service when it is on this playlist,
	 * and otherwise only move our playlist's index and redraw. Repeat cycles OFF, then ONE_TRACK,
	 * then ALL_TRACKS, then OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play restarts from our current index, or from index 0 when there is no playlist.
				int trackIndex = playlist != null ? playlist.currentIndex() : 0;
				playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Ignores null or empty text and reuses one Toast.
	 */
	private void showToast(String message)
	{
		if ((message == null) || (message.length() == 0)) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Clears progressPending even when there is no menu item, so a later menu creation does not
	 * replay a stale request.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressPending = false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * For expandable playlists it reads the manager's last status. EXPANDED expands again, SAVED
	 * loads with a one-day age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus playlistStatus = Audio598736_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio598736_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Setup runs in a fixed order: controls are inflated, listeners attached and the list
	 * prepared; saved state is restored; intent extras are read; then the playlist is built or
	 * requested. Theme colours are applied last, once the views exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio598736_activity_title);

		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id, which onToolbarSwatchReady
            // looks up.
            musicControlsStub.setInflatedId(View.NO_ID);

            View view = musicControlsStub.inflate();
            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appId == -1) {
			appId = AppInfo.getAppNameId(this);
		}

		boolean needStartPlaylistLoad = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A restored info dialog or a pending lookup makes the playlist load ignore the saved
			// file's age.
			needStartPlaylistLoad = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				needStartPlaylistLoad = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean launchedFromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// For example, a fresh launch is true, while recreation after rotation or a launch from
		// the notification is false.
		needsInitialPlay = (savedInstanceState == null) && !launchedFromNotification;

		// When the manager is already loading or expanding, no second request is sent. The
		// playlist then arrives through the manager's broadcast, and the busy indicator shows only
		// during expansion.
		if (!Audio598736_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(
					this,
					R.array.Audio598736_track_types,
					R.array.Audio598736_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad(!showingTrackInfo && !needStartPlaylistLoad ? 86400000L : 0L);
			}
			else {
				// The playlist is not expandable, so build it from the track arrays.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = PlaylistId;
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(
					this,
					R.array.Audio598736_track_files,
					R.array.Audio598736_track_titles,
					R.array.Audio598736_track_descriptions,
					R.array.Audio598736_track_types);

				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.playlistId = getClass().getName();

				playlist = tracksBuilder.build();

				// Show the playlist in the view.
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(
						this,
						R.array.Audio598736_track_types,
						R.array.Audio598736_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio598736_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Ticks the submenu entries that match the stored shuffle and repeat modes, with repeat
	 * defaulting to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		{
			MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
			if (shuffleMenuItem != null) {
				SubMenu subMenu = shuffleMenuItem.getSubMenu();
				if (subMenu != null) {
					Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
					int shuffleModeId =
						shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

					MenuItem shuffleOn = subMenu.findItem(shuffleModeId);
					if (shuffleOn != null) {
						shuffleOn.setChecked(true);
					}
				}
			}
		}

		{
			MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
			if (repeatMenuItem != null) {
				SubMenu subMenu = repeatMenuItem.getSubMenu();
				if (subMenu != null) {
					Playlist.RepeatMode repeatMode = this.getRepeatMode();
					int modeId = R.id.repeat_mode_off;
					switch (repeatMode) {
						case ONE_TRACK:
							modeId = R.id.repeat_mode_single;
							break;
						case ALL_TRACKS:
							modeId = R.id.repeat_mode_all;
							break;
						default:
							break;
					}

					MenuItem mode = subMenu.findItem(modeId);
					if (mode != null) {
						mode.setChecked(true);
					}
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Cases that set needsSuper let the superclass decide the return value, and every other
	 * handled case returns true. The repeat entries fall through to the superclass when there is
	 * no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean needsSuper = false;

		int id = menuItem.getItemId();
		switch (id) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				needsSuper = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				needsSuper = true;
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					needsSuper = true;
				}

				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					needsSuper = true;
				}

				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					needsSuper = true;
				}

				break;
			}

			case R.id.share: {
				String toShare = "";
				// When the service has a track, its title and URI are used even if it is on
				// another playlist. Otherwise our current item is described, and the app name is
				// the last fallback.
				if ((audioService != null) && audioService.hasTrack()) {
					String trackTitle = audioService.getTitle();
					if ((trackTitle != null) &&
						(trackTitle.length() > 0) &&
						!trackTitle.equals(getString(R.string.no_track))) {
						toShare = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasUrl()) {
						if (toShare.length() > 0) {
							toShare += " ";
						}

						toShare += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.currentIndex() != -1)) {
					toShare = describeTrack(playlist.getCurrentItem());
				}

				if (toShare.length() == 0) {
					toShare = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, toShare);
				startActivity(intent);

				break;
			}

			case R.id.refresh: {
				// Saves the scroll position before re-expanding, so refreshList can restore it
				// when the expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				break;
			}
			default:
				needsSuper = true;
		}

		if (!needsSuper || super.onOptionsItemSelected(menuItem)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * The keys written here must match the ones onCreate reads back. The dialog's scroll offset is
	 * captured only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		if (gettingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);

		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll position and player state whenever the screen leaves the foreground.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;

		final Object result = super.onRetainCustomNonConfigurationInstance();
		return result;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Each binding and receiver is guarded by its flag or null reference, so repeated onStart
	 * calls never bind or register twice. The controls are refreshed at the end from whatever the
	 * service reports.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent serviceIntent = new Intent("com.cyvivan.bolaaremusic.app.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);

			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// cacheBound records the bindService result, so it is true as soon as binding is
			// requested, before the connection arrives.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filterBroadcast = new IntentFilter("com.cyvivan.bolaaremusic.app.broadcast.STATE_CHANGED");

			filterBroadcast.addAction("com.cyvivan.bolaaremusic.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filterBroadcast.addAction("com.cyvivan.bolaaremusic.app.broadcast.POSITION_CHANGED");
			filterBroadcast.addAction("com.cyvivan.bolaaremusic.app.broadcast.TRACK_CHANGED");
			filterBroadcast.addAction("com.cyvivan.bolaaremusic.app.broadcast.ERROR");
			filterBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filterBroadcast);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filterBroadcast = new IntentFilter("com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_SET");
			filterBroadcast.addAction("com.cyvivan.bolaaremusic.app.SetRingtoneService.ERROR");

			filterBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filterBroadcast);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filterBroadcast =
				new IntentFilter("com.cyvivan.bolaaremusic.app.Audio598736.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filterBroadcast.addAction("com.cyvivan.bolaaremusic.app.Audio598736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filterBroadcast.addAction("com.cyvivan.bolaaremusic.app.Audio598736.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filterBroadcast.addAction("com.cyvivan.bolaaremusic.app.Audio598736.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filterBroadcast.addAction("com.cyvivan.bolaaremusic.app.Audio598736.PlaylistManager.broadcast.ERROR");

			filterBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = this.new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filterBroadcast);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio598736_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Undoes onStart in the same pieces: cache task, both bindings, the three receivers and
		// the cached views.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any metadata lookup and stops the blink, then drops the service reference before
		// the superclass tears down.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}

		if (blinker != null) {
			blinker.stop();
		}

		gettingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int contrastColor)
	{
		// A swatch colour of -1 leaves the controls' background unchanged. A contrast colour of -1
		// makes applyThemeColors derive the accent from the theme.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(contrastColor);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case SHOW_TRACK_INFO_DIALOG: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// A new content view is inflated each time the dialog is created. OK and cancel
				// both clear showingTrackInfo so a later prepare does not refill it.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return
					new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dlg, int which)
								{
									showingTrackInfo = false;
								}
							})
						.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public final void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							})
						.create();
			}

			case GET_TRACK_INFO_DIALOG: {
				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);

				dialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Cancelling the spinner stops a running loader and removes the dialog
							// so it is created again next time. With no loader running, the cancel
							// only dismisses it.
							if (trackInfoLoader != null) {
								trackInfoLoader.cancel(true);
								trackInfoLoader = null;

								gettingTrackInfoItem = null;
								removeDialog(GET_TRACK_INFO_DIALOG);
							}
						}
					});

				return
					dialog;
			}

			default: {
				final Dialog dlg = super.onCreateDialog(id);
				return dlg;
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg)
	{
		// Runs on every showDialog. Each section's heading, rule and text are shown when its value
		// is non-empty and hidden otherwise.
		super.onPrepareDialog(id, dlg);
		switch (id) {
			case SHOW_TRACK_INFO_DIALOG:
				if (!showingTrackInfo) {
					break;
				}

				if (trackInfoView != null) {
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							title.setText(trackInfoTitle);
						}
						else {
							title.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Restore the scroll position once the dialog has been laid out.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(
									new Runnable() {
										@Override
										public final void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}

				break;

			case GET_TRACK_INFO_DIALOG: {
				final AudioItem trackInfoItem = gettingTrackInfoItem;
				// With no item to look up, the dialog removal is posted to run after this prepare
				// call returns.
				if (trackInfoItem == null) {
					if (uiHandler != null) {
						uiHandler.post(
							new Runnable() {
								@Override
								public final void run()
								{
									removeDialog(GET_TRACK_INFO_DIALOG);
								}
							});
					}
				}
				else {
					// Live items fetch stream info from the stream URI unless hasNewHtml rejects
					// it, in which case the dialog shows with empty info. Other items read their
					// tag metadata instead.
					if (trackInfoItem.type.isLive()) {
						if (hasNewHtml(trackInfoItem.uri)) {
							gettingTrackInfoItem = trackInfoItem;

							RemoteTrackInfoTask.Listener listener = new RemoteTrackInfoTask.Listener() {
								@Override
								public void onStreamInfo(StreamInfo info)
								{
									showTrackInfo(trackInfoItem, info);
								}
							};

							RemoteTrackInfoTask loader = new RemoteTrackInfoTask(listener);
							trackInfoLoader = loader;

							loader.execute(new String[] { trackInfoItem.uri });
						}
						else {
							showTrackInfo(trackInfoItem, StreamInfo.empty());
						}
					}
					else {
						gettingTrackInfoItem = trackInfoItem;

						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								// A null result leaves artist, album and year null so their
								// sections hide, and the title falls back to the item's own title.
								String title = info != null ? info.title : null, artist = info != null ? info.artist : null, album = info != null ? info.album : null, year = info != null ? info.year : null;
								trackInfoLoader = null;
								gettingTrackInfoItem = null;

								trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : trackInfoItem.title;
								trackInfoArtist = artist;
								trackInfoAlbum = album;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = trackInfoItem.description;
								trackInfoScrollY = 0;

								removeDialog(GET_TRACK_INFO_DIALOG);
								showingTrackInfo = true;
								showDialog(SHOW_TRACK_INFO_DIALOG);
							}
						};

						if (trackInfoItem.isAsset()) {
							AssetTrackInfoTask loader = new AssetTrackInfoTask(listener);
							trackInfoLoader = loader;

							try {
								String fileName = trackInfoItem.uri;
								String folder = (playlist != null) ? playlist.folder : null;

								// For example, folder music and file a.mp3 open music/a.mp3. A
								// null or empty folder opens a.mp3.
								String path = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;

								AssetManager assets = getAssets();
								AssetFileDescriptor fd = assets.openFd(path);

								loader.execute(new AssetFileDescriptor[] { fd });
							}
							catch (IOException e) {
								// If the asset cannot be opened, the lookup is dropped and the
								// dialog still shows the item with empty stream info.
								e.printStackTrace();

								trackInfoLoader = null;
								gettingTrackInfoItem = null;

								if (uiHandler != null) {
									uiHandler.post(
										new Runnable() {
											@Override
											public final void run()
											{
												showTrackInfo(trackInfoItem, StreamInfo.empty());
											}
										});
								}
							}
						}
						else {
							// Items that are neither live nor assets have their metadata read from
							// their URI.
							StreamInfoTask loader = new StreamInfoTask(listener);
							trackInfoLoader = loader;
							loader.execute(new String[] { trackInfoItem.uri });
						}
					}
				}

				break;
			}
		}
	}
}
