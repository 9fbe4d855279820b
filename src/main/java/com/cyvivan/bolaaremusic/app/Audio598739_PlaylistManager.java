/*
 * Runs playlist loading, expansion and saving as queued background work, one request at a time,
 * and reports each outcome through local broadcasts. Load reads a stored playlist, rejects it when
 * older than a max age, and publishes it as the shared current playlist. Expand rebuilds that
 * current playlist with tracks from four string-array resources and may then save it; save writes
 * the current playlist to a named file. Each stage records a PlaylistStatus in a field and in
 * private shared preferences, so static helpers can query progress from any component. Cancel
 * requests act at once in onStartCommand by flagging the running loader or builder.
 */
package com.cyvivan.bolaaremusic.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio598739_PlaylistManager extends IntentService {
	
	private static final String EXTRA_PREFIX = 
		"com.cyvivan.bolaaremusic.app.PlaylistManager.extra.";

	/**
	 * getNamePrefix returns a constant literal, so calling it during static initialization works
	 * in any field order.
	 */
	private static final String ACTION_LOAD =
		getNamePrefix() + "action.LOAD";
	public static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String ACTION_SAVE =
		getNamePrefix() + "action.SAVE";

	private static final String ACTION_EXPAND =
		getNamePrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL =
		getNamePrefix() + "action.CANCEL";
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";
	
	private static final String BROADCAST_PREFIX =
		getNamePrefix() + "broadcast.";
	public static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * 86400000 = 24 × 60 × 60 × 1000. It applies only when a load intent has no max-age extra;
	 * createLoadIntent always sets 0, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 1 day
	/**
	 * Preferences file holding the last status, shared by the service instance and the static
	 * query helpers.
	 */
	private static final String PREF_NAME = getNamePrefix();
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance. Load and expand replace it on success, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent,
	 * on the worker thread, reassigns these.
	 */
	private volatile Playlist.PlaylistLoader store = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Audio598739_PlaylistManager() {
		super("Audio598739_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio598739_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, store failure, staleness, a missing file or an IO error. On cancel
	 * the status is left unchanged; a store failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The clock is read before load, so age counts from the start of the load. A
				// timestamp in the future gives a negative age, which counts as stale when a max
				// age is set.
				long milliSecs = System.currentTimeMillis();
				// load runs to completion here; the loader's cancel and failure flags are checked
				// before its timestamp is used.
				store.load(this, filename);
				if (store.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (store.isCancelled() || store.isFailed())
					return null;
				// Example: a clock of 1,000,000 and a timestamp of 400,000 give an age of 600,000.
				// That is accepted under a max age of 86,400,000 but stale under 500,000.
				long playlistAge = milliSecs - store.timestamp;
			/*	If maxAgeMillis <= 0 it means never expire, accept the playlist whatever its age. */
				if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Only a successful read sets FRESH and notifies AudioService; the caller stores
				// currentPlaylist and sends the broadcast.
				Playlist playlist = store.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch(FileNotFoundException e) {
				// These statuses reach listeners through the EXTRA_STATUS of the not-loaded
				// broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Reads what setStatus last committed, so it works without a running service and gives UNKNOWN
	 * when nothing is stored. Enum.valueOf throws on a name that is not a PlaylistStatus constant,
	 * and setStatus writes only name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getNamePrefix() {
		return "com.cyvivan.bolaaremusic.app.Audio598739.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null)
				return;
			try {
				// SAVED and the saved broadcast follow only when save returns without an
				// IOException; the return skips the error path below.
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
			/*	Announce the playlist has been saved. */
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus s) {
		// The field is set before the write because broadcastError and the not-loaded broadcast
		// read it. commit writes synchronously, so a readStatus call made afterwards sees the new
		// value.
		status = s;
		SharedPreferences settings = getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the status last set, so callers set the error status first.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they give the last status written even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		 return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	/*	Signal any load or expansion still in progress that it should stop.
	 *	A save in progress is left to finish.
	 */
		if (status != PlaylistStatus.SAVING && store != null &&
			(store.isPending() || store.isRunning())) {
			// The store is marked cancelled directly, and loadPlaylist checks isCancelled right
			// after load.
			store.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		// The builder is cancelled through its own method; the expand path checks isCancelled
		// after build returns.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands intents here one at a time on a worker thread, so each load, expand
		// or save starts only after the previous one ends.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is committed first, so isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation wins over the load result: even a playlist read just before the
				// cancel is discarded and reported as CANCELLED_LOADING.
				if (cancelled ||
				(store != null && store.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// status here is STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
				if (playlist == null) {
				/*	Broadcast that the playlist could not be loaded. */
					Intent loadIntent = new Intent();
					loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadIntent.putExtra(EXTRA_STATUS, status.name());
					loadIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadIntent);
				} else if (playlist != null) {
				/*	Broadcast the playlist has loaded. */
					Intent loadIntent = new Intent();
					loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Published before the broadcast, so receivers calling getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = playlist;
					loadIntent.putExtra(EXTRA_FILENAME, filename);
					loadIntent.putExtra(
					EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadIntent);
				}
			} else
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps this expansion on one playlist even if setCurrentPlaylist
				// runs meanwhile.
				final Playlist currentPlayist = currentPlaylist;
				if (currentPlayist != null) {
					String playlistID = currentPlayist.id;
					// Missing extras default to 0. All four IDs are passed to getStringArray, so
					// the caller supplies a string-array resource for each.
					int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean bSaveAfterExpanding = false;
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename))
						bSaveAfterExpanding = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, bSaveAfterExpanding);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlayist.id);
						return;
					} else if (currentPlayist != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistBuilder(
							currentPlayist.id, currentPlayist.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions =
									r.getStringArray(descriptionsResId);
								String[] trackTypes =
									r.getStringArray(trackTypesResId);
								playlist = expander.addTracks(
								files, titles, descriptions, trackTypes).build();
							} // expander != null
						} // r != null
					} // currentPlayist != null
					// Checked after build, so a cancel from onStartCommand or onDestroy during the
					// build discards the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					} else
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expandIntent = new Intent();
							expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
							broadcastManager.sendBroadcast(expandIntent);
						}
						// Saving moves the status from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING, and sends its own broadcast.
						if (bSaveAfterExpanding) {
							savePlaylist(playlist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// Reached when no playlist has been loaded or set yet, so the error carries no
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else
			if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and reads the current playlist; with none set it
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			} else
			if (ACTION_CANCEL.equals(action)) {
			/*	Cancelling is handled in onStartCommand(). */
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so a cancel reaches a load or
			// expansion still running on the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null)
					store.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf asks the service to stop; onDestroy repeats the cancel.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
