/*
 * Loads a saved playlist from a file, expands the last playlist with tracks from string-array
 * resources, or saves it, one intent at a time on the IntentService worker thread, and reports
 * every outcome through local broadcasts. Each step records a PlaylistStatus both in a volatile
 * field and in shared preferences, so the static helpers can query busy state from any
 * ContextWrapper. The loaded or expanded playlist is kept in a static field, so a later EXPAND or
 * SAVE intent, even one handled by a new service instance, works on it. Cancel intents are caught
 * in onStartCommand on the main thread, which sets flags that the worker checks after a load or
 * build returns.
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

public class Audio598705_PlaylistManager extends IntentService {

	// Intent actions
	public static final String ACTION_LOAD = "com.cyvivan.bolaaremusic.app.Audio598705.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.cyvivan.bolaaremusic.app.Audio598705.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.cyvivan.bolaaremusic.app.Audio598705.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.cyvivan.bolaaremusic.app.Audio598705.PlaylistManager.action.CANCEL";
	
	// Local broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = "com.cyvivan.bolaaremusic.app.Audio598705.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cyvivan.bolaaremusic.app.Audio598705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.cyvivan.bolaaremusic.app.Audio598705.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.cyvivan.bolaaremusic.app.Audio598705.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.cyvivan.bolaaremusic.app.Audio598705.PlaylistManager.broadcast.ERROR";

	// Extras
	public static final String EXTRA_FILENAME = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.STATUS";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic; it applies only when a
	 * LOAD intent carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;	// 24 hours is the default
	
	// SharedPreferences identifiers
	private static final String PREFERENCES_FILENAME = "com.cyvivan.bolaaremusic.app.Audio598705.PlaylistManager";
	/**
	 * The stored value is the enum name, which readStatus turns back into the enum with
	 * PlaylistStatus.valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";

	// Local broadcast manager
    private LocalBroadcastManager broadcastManager;
    
    // Playlist loader/expander
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * EXPAND and SAVE act on this value; while it is null both end with an error broadcast.
     */
    private static Playlist lastPlaylist;	// Last loaded or expanded playlist, shared between service instances
	
	// Status of this object
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Whether this object was cancelled
	private volatile boolean cancelled;
	


	/**
	 * The extra keys below use a shorter prefix and do not start with this string.
	 */
	public static String getActionPrefix() {
		return "com.cyvivan.bolaaremusic.app.Audio598705.PlaylistManager.";
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy here and in isBusySaving, because an expand can end with a save.
	 */
	static boolean isBusyLoading(ContextWrapper ctx) {
		PlaylistStatus readStatus = readStatus(ctx);
		return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper ctx) {
		PlaylistStatus readStatus = readStatus(ctx);
		return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN until a status has been written; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = ctx.getSharedPreferences(PREFERENCES_FILENAME, 0);
		if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist lastPlaylist) {
		Audio598705_PlaylistManager.lastPlaylist = lastPlaylist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio598705_PlaylistManager.ACTION_LOAD, null, context, Audio598705_PlaylistManager.class);
		intent.putExtra(Audio598705_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
		// loads.
		intent.putExtra(Audio598705_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio598705_PlaylistManager() {
		super("Audio598705_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be set before onHandleIntent runs, since every path there sends through this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}
	
	/** Handles an Intent to load, expand or save a playlist
	 * @param intent		The Intent to handle
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				saveStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Playlist will be null if loading failed or the playlist is stale
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Checked after loadPlaylist returns, because a cancel can arrive from the
						// main thread while the load is running.
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;	
					}
					// The status sent here is whatever loadPlaylist recorded: STALE, NOT_FOUND,
					// or ERROR_LOADING.
					if (playlist == null) {
						final Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
						return;
					}
				} else {
					// A null or empty filename is an error; with null, broadcastError leaves the
					// filename extra out.
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// No exceptions occured while loading.  Lets send out a broadcast
				if (playlist != null) {
					final Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers that call getLastPlaylist see the
					// new playlist; the status stays FRESH, as set in loadPlaylist.
					setLastPlaylist(playlist);
					newIntent.putExtra(EXTRA_FILENAME, filename);
					newIntent.putExtra(EXTRA_PLAYLIST_ID, lastPlaylist.id);
					broadcastManager.sendBroadcast(newIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);
				String playlistId = "";
				Playlist playlist = null;
				final Playlist lastPlaylist = getLastPlaylist();
				if (lastPlaylist != null) {
					playlistId = lastPlaylist.id;
					// A missing extra gives 0, which is not a valid resource id, so getStringArray
					// below would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, since only the empty string is excluded;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean savingAfterExpanding =
							!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// This flag is set only by a CANCEL that arrived before this point; a later
					// cancel is caught through expander.isCancelled below.
					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lastPlaylist.id);
						return;
					} else if (lastPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Kept in the field rather than a local so onStartCommand and
							// onDestroy can cancel the build.
							expander = new Playlist.PlaylistBuilder(lastPlaylist.id, lastPlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
										playlist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// No exceptions occured while expanding.  Lets send out broadcast
					if (playlist != null) {
						// EXPANDED is recorded before AudioService is told and before the
						// broadcast is sent.
						saveStatus(PlaylistStatus.EXPANDED);
						// Receives the newly built playlist.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							final Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLastPlaylist(playlist);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						// savePlaylist then replaces EXPANDED with SAVING, and after that SAVED or
						// ERROR_SAVING.
						if (savingAfterExpanding) {
							savePlaylist(playlist, filename);
							return;
						}
					} else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					// No playlist has been loaded or expanded yet, so the error carries neither a
					// filename nor an id.
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}			
			} else if (ACTION_SAVE.equals(action)) {
				saveStatus(PlaylistStatus.SAVING);
				// Saves whatever the static last playlist holds at this moment; savePlaylist sets
				// SAVING again.
				savePlaylist(getLastPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Rejects a null playlist or a null or empty filename, then writes the playlist through a
	 * loader built around it and broadcasts SAVED or an error; the loader is stored in the field,
	 * and onDestroy leaves it running while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		saveStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(Audio598705_PlaylistManager.this, filename);
				// No exceptions occured while saving.
				
				saveStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				// Status is set before broadcastError, which reads it into the error broadcast.
				saveStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IOException, recording
	 * STALE, NOT_FOUND or ERROR_LOADING; a cancel alone leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long timeBeforeLoading = System.currentTimeMillis();
				loader.load(Audio598705_PlaylistManager.this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						saveStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// For example, with a max age of 86,400,000 and a file stamped 90,000,000 ms
				// before loading began, the age 90,000,000 is over the limit, so the result is
				// STALE; a timestamp later than the start gives a negative age, which is also
				// STALE.
				long ageMillisecs = timeBeforeLoading - loader.timestamp;
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					// Playlist is too old.
					saveStatus(PlaylistStatus.STALE);
					return null;
				}
				// No exceptions occured while loading.
				playlist = loader.read(Audio598705_PlaylistManager.this);
				// FRESH is recorded and AudioService is told before the caller broadcasts
				// PLAYLIST_LOADED.
				saveStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * The field is updated first because broadcastError reads it; commit writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void saveStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILENAME, 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editorPreferences = sharedPreferences.edit();
			if (editorPreferences != null) {
				editorPreferences.putString(PREF_STATUS, status.name());
				editorPreferences.commit();
			}
		}		
		
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status field, so callers must call saveStatus before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
		return;
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so it can flag the job the
			// worker is running; the loader is stopped through its cancelState field and the
			// expander through cancel().
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {

		// The loader is left alone while the status is SAVING, so only a pending or running load
		// is cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
        super.onDestroy();
	}
	
}
