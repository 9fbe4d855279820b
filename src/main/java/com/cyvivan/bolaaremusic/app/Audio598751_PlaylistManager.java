/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, chosen by the intent's action. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so other components can poll it through the static
 * readStatus and isLoading/isExpanding/isSaving helpers. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. The static currentPlaylist links the actions:
 * a successful load sets it, an expand reads and replaces it, and a save writes it. A CANCEL
 * intent is handled on the main thread in onStartCommand so it can reach work already in progress.
 */
package com.cyvivan.bolaaremusic.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio598751_PlaylistManager extends IntentService {
	/**
	 * Package-private so that readStatus, called with another component's context, opens the same
	 * preferences file that setStatus writes.
	 */
	static final String SHARED_PREF_KEY = "com.cyvivan.bolaaremusic.app.Audio598751.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private LocalBroadcastManager broadcaster;
	private static final String actionPrefix = "com.cyvivan.bolaaremusic.app.Audio598751.PlaylistManager.";
	/**
	 * Every action and broadcast name shares actionPrefix, while the extra keys use their own
	 * fixed prefix.
	 */
	private static final String ACTION_LOAD = Audio598751_PlaylistManager.getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = Audio598751_PlaylistManager.getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = Audio598751_PlaylistManager.getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = Audio598751_PlaylistManager.getActionPrefix() + "action.CANCEL";
	public static final String PLAYLIST_LOADED_BROADCAST = Audio598751_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = Audio598751_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = Audio598751_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = Audio598751_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST = Audio598751_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	public static final String EXTRA_FILES_RES_ID = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.STATUS";
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so the playlist outlives a destroyed service instance and is shared with
	 * getCurrentPlaylist and setCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio598751_PlaylistManager() {
		super(Audio598751_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any saved playlist is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio598751_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the load is stale, cancelled, failed or the file is missing, with the
	 * reason left in status. It does not set currentPlaylist; onHandleIntent does that after the
	 * cancel check.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis){
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null){
			try {
				// try to load it
				long startTime = System.currentTimeMillis(); 
				loader.load(this, filename); 
				// If the loader is cancelled, no status is set here, so it stays LOADING; a failed
				// load sets ERROR_LOADING. In both cases the playlist stays null.
				if (!loader.isCancelled() && !loader.isFailed()){
					// Age is the start time minus the loader's timestamp. For example, with a
					// one-day max age (86,400,000 ms), a file saved 25 hours earlier gives
					// 90,000,000 ms and is marked STALE. A timestamp later than the start time
					// gives a negative age and is also treated as STALE.
					long msElapsed = startTime - loader.timestamp;
					
					if(maxAgeMillis > 0L && (msElapsed < 0L || msElapsed > maxAgeMillis)){
						setStatus(PlaylistStatus.STALE);
						playlist = null;
						return playlist;
					}
					// else
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before the loaded broadcast goes out
					// from onHandleIntent.
					AudioService.onPlaylistLoaded(playlist);
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	

	/**
	 * Falls back to UNKNOWN when no status was ever stored. A stored value must be the name of a
	 * PlaylistStatus constant for valueOf to accept it.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)){
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return actionPrefix;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio598751_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from the loader all end in
	 * ERROR_SAVING plus an error broadcast. Only a completed save sends PLAYLIST_SAVED_BROADCAST.
	 */
	private void savePlaylist(final Playlist playlist, final String filename){
		if (playlist != null && filename != null && ! "".equals(filename)) {
			// SAVING must be set before the save starts, because onDestroy checks it and leaves
			// the loader running during a save.
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_BROADCAST);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return; // happy path exit
			} catch (IOException e) {
				e.printStackTrace();
				// don't return here, instead we will fall through to broadcast error message
			}
		} 
		// else
		setStatus(PlaylistStatus.ERROR_SAVING);
		// playlistId is passed as null, so the error broadcast carries only the filename, when
		// there is one, and the status.
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_KEY, status.name());
				prefsEditor.commit();		
			}
		}
	}

	/**
	 * The status name is added so receivers can tell the cause apart, for example NOT_FOUND or
	 * CANCELLED_LOADING. Filename and id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId){
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)	intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; // expanding counts as loading
	}

	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; // expanding counts as saving
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);		
	}

	/**
	 * A loader is cancelled by setting its cancelState directly, while the expander has its own
	 * cancel method. Both are touched only while running or pending.
	 */
	@Override
	public void onDestroy() {
		// cancel in-progress file operations
		if (status != PlaylistStatus.SAVING) { // don't cancel a save operation
			if (loader != null && (loader.isRunning() || loader.isPending() )) {
					loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Dispatches on the intent's action. Each branch sets an in-progress status first, so
	 * isLoading or isSaving reports true for the whole operation.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a saved playlist older than one day is treated as stale.
				// createLoadIntent always sends 0 instead.
				final long maxAge =  intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (DateUtils.DAY_IN_MILLIS));
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// The cancelled flag set in onStartCommand, or either helper's own cancel
					// state, turns any load result into CANCELLED_LOADING, even a playlist that
					// was read successfully.
					if (cancelled  || (loader != null && loader.isCancelled()) || (expander != null  && expander.isCancelled()) ){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null){
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on success, so an earlier
								// playlist stays current after a failed or stale load.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
					} else {
						Intent broadcast = new Intent();
						broadcast .setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, as set inside
						// loadPlaylist.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else
			if (ACTION_EXPAND.equals(action)) {
			// handle action EXPAND
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist from an earlier load or setCurrentPlaylist. Without
				// one, the error broadcast carries neither filename nor id.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String requiredPlaylistId = playlistToExpand  != null? playlistToExpand.id : null;  
				// Each extra names a string-array resource. The arrays are passed in this order,
				// files, titles, descriptions and track types, to PlaylistBuilder.addTracks.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename with the flag set still
				// reaches savePlaylist, which then reports ERROR_SAVING.
				final boolean saveFlag = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
				} else if (playlistToExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
						if (expander != null){
							String[] rawFiles = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = playlistToExpand.description;
							expandedPlaylist = expander.addTracks(rawFiles, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, requiredPlaylistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The order is: status EXPANDED, then AudioService, then currentPlaylist
					// swapped and the expanded broadcast sent, then the optional save.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(PLAYLIST_EXPANDED_BROADCAST);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);	
						broadcaster.sendBroadcast(intent2);
					}
					// Saving afterwards moves the status on from EXPANDED to SAVING and then to
					// SAVED or ERROR_SAVING.
					if (saveFlag) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, requiredPlaylistId);
				}
			} else 
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// currentPlaylist may be null here, in which case savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}	else if (ACTION_CANCEL.equals(action)){
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread when startService is called, before the intent is queued. This lets
	 * CANCEL set the flags that the worker thread checks after its current load or expand returns.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId){
		if (intent != null) {
			final String action = intent.getAction();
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
		// Every intent, CANCEL included, is still handed to the superclass, which queues it for
		// onHandleIntent, where CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
