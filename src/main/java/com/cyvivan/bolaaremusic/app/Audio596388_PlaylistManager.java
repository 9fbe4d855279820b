/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action and extras are named by the constants
 * below. Every step writes a PlaylistStatus both to the volatile field and to private
 * SharedPreferences, so static helpers such as isLoading can read it from any Context. The most
 * recently loaded or expanded playlist is kept in a static field, which later EXPAND and SAVE
 * requests read. A CANCEL request is acted on in onStartCommand on the main thread, where it flags
 * and cancels the current loader or builder, because queued intents wait until the current one
 * finishes.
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

public class Audio596388_PlaylistManager extends IntentService {

	public static final String PLAYLIST_MANAGER_PREFIX_ = "com.cyvivan.bolaaremusic.app.Audio596388.PlaylistManager.";
	public static final String PLAYLIST_MANAGER_PREFS = "com.cyvivan.bolaaremusic.app.Audio596388.PlaylistManager";
	public static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";
	public static final String PLAYLIST_MANAGER_BROADCAST_PREFIX_ = PLAYLIST_MANAGER_PREFIX_ + "broadcast.";
	public static final String PLAYLIST_MANAGER_ACTION_PREFIX_ = PLAYLIST_MANAGER_PREFIX_ + "action.";
	/**
	 * Extras use their own namespace rather than PLAYLIST_MANAGER_PREFIX_, so getPrefix does not
	 * cover extra keys.
	 */
	public static final String PLAYLIST_MANAGER_EXTRA_PREFIX_ = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.";
	public static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX_ + "LOAD";
	public static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX_ + "EXPAND";
	public static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX_ + "SAVE";
	public static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX_ + "CANCEL";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX_ + "PLAYLIST_LOADED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX_ + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX_ + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX_ + "PLAYLIST_SAVED";
	public static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX_ + "ERROR";
	public static final String PLAYLIST_MANAGER_EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX_ + "STATUS";
	public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX_ + "PLAYLIST_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX_ + "FILENAME";
	public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX_ + "MAX_AGE_MILLISECS";
	public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX_ + "FILES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX_ + "TITLES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX_ + "DESCRIPTIONS_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX_ + "TRACK_TYPES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX_ + "SAVE_AFTER_EXPANDING";
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and SAVE
	 * use it as their input.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * Written by setStatus on the worker thread and read by broadcastError and onDestroy; the
	 * persisted copy is what readStatus returns.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set on the main thread by a CANCEL request and checked on the worker thread after a load and
	 * before an expand, hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Audio596388_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	public Audio596388_PlaylistManager() {
		super("Audio596388_PlaylistManager");
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as saving because an expand request can go on to save when
	 * SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		
		if (preferences != null)
			if (preferences.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_MANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// With no extra, the age limit is 86,400,000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read; the expander check reflects a
					// builder left from an earlier expand in this instance.
					if (cancelled 
						|| (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
							broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = lastPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
					// An empty filename turns saving off, but a null filename with the flag set
					// still reaches savePlaylist, which reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist;
					// Taking one snapshot means a cancel that arrives during expansion is caught
					// by the builder check below, and the later branches do not broadcast a second
					// error for an early cancel.
					final boolean cancelledBeforeExpand = cancelled;
					if (cancelledBeforeExpand) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
					}
					else {
						expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
					
					if (!cancelledBeforeExpand && (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before listeners get the EXPANDED broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (save){
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!cancelledBeforeExpand) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = lastPlaylist;
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can reach a loader or
	 * builder that onHandleIntent is still running; the intent is then still passed to super and
	 * reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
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
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A running loader is left alone while status is SAVING, so a save in progress is not cut off;
	 * pending or running expansion is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING 
				&& loader != null 
				&& (loader.isPending() || loader.isRunning())
		){
			loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		if (expander != null 
				&& (expander.isPending() || expander.isRunning())
		) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Creates a new loader around the playlist and stores it in the shared field, so cancel and
	 * onDestroy act on the save; SAVED is broadcast only after save returns without IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IOException, and leaves the
	 * reason in status; on success it sets FRESH and tells AudioService before returning.
	 */
	private Playlist loadPlaylist(String filename, long maxAge){
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;
		try {
			// The clock is read before loading, so the age is measured from the moment the request
			// started.
			final long now = System.currentTimeMillis();
			
			loader.load(this, filename);
			
			// A cancelled load returns without setting a status, so it stays LOADING; a failed one
			// sets ERROR_LOADING. onHandleIntent then checks for cancellation or sends NOT_LOADED
			// with that status.
			if (loader.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.isFailed())
				return null;
			
			final long age = now - loader.timestamp;
			// With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds maxAge
			// and STALE is set; a timestamp in the future gives a negative age and is also stale.
			if (maxAge > 0 && (age < 0 || age > maxAge)){
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * The field is set first, then the name is written with commit, which stores it synchronously
	 * so readStatus in another component sees it at once.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		boolean passedCheck = preferences != null;
		SharedPreferences.Editor editor = null;
		
		if (passedCheck) {
			editor = preferences.edit();
			passedCheck = editor != null;
		}
		if (passedCheck) {
			editor.putString(PLAYLIST_MANAGER_PREF_STATUS, newStatus.name());
			editor.commit();
		}
	}

	/**
	 * The status extra is read from the field, so callers must call setStatus before this; null
	 * filename or id leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Builds a new playlist that keeps the old id, name and description and adds tracks from four
	 * string-array resources; a missing id extra defaults to 0, which getStringArray rejects with
	 * Resources.NotFoundException.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId){
		Playlist newPlaylist = null, result = null;
		final Resources resources = getResources();
		if (resources == null)
			return result;
		
		// Stored in the shared field before building so a CANCEL or onDestroy can cancel it
		// mid-build.
		expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
		if (expander == null)
			return result;
		
		final String[] files = resources.getStringArray(filesResId);
		final String[] titles = resources.getStringArray(titlesResId);
		final String[] descriptions = resources.getStringArray(descriptionsResId);
		final String[] trackTypes = resources.getStringArray(trackTypesResId);
		expander.description = playlist.description;
		newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		if (newPlaylist != null)
			result = newPlaylist;
		
		return result;
	}

	public static String getPrefix() {
		return PLAYLIST_MANAGER_PREFIX_;
	}

}
