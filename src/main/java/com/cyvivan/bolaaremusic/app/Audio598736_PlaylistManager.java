/*
 * An IntentService that loads, expands and saves a playlist on its worker thread in answer to
 * LOAD, EXPAND, SAVE and CANCEL action intents, and reports each outcome as a local broadcast.
 * Each step records a PlaylistStatus both in a volatile field and in a private preferences file,
 * so other components can poll it through readStatus and the is...() helpers. A loaded or expanded
 * playlist goes into the static currentPlaylist, which EXPAND and SAVE then read. CANCEL is
 * handled in onStartCommand on the main thread, where it flags the running loader or builder,
 * because onHandleIntent only sees queued intents after the current one finishes.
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

public class Audio598736_PlaylistManager extends IntentService {
	
	/**
	 * Action names include the "Audio598736." segment but extra keys built from EXTRA_PREFIX do
	 * not, so senders and receivers must build each kind from its own prefix.
	 */
	private static final String ACTION_PREFIX =
			"com.cyvivan.bolaaremusic.app.Audio598736.PlaylistManager.";
	private static final String EXTRA_PREFIX =
			"com.cyvivan.bolaaremusic.app.PlaylistManager.";
	/**
	 * The action prefix without its trailing dot, giving
	 * "com.cyvivan.bolaaremusic.app.Audio598736.PlaylistManager" as the preferences file name.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1);
	private static final String STATUS_KEY = "STATUS";
	
	
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last status written by setStatus; broadcastError and the NOT_LOADED broadcast read
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	
	public Audio598736_PlaylistManager() {
	    super("Audio598736_PlaylistManager");
	}

	
	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist only tests age when
	 * maxAgeMillis is positive; an intent without this extra gets 86400000 ms (one day) in
	 * onHandleIntent.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PREFIX+"action.LOAD",
				null, context, Audio598736_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX+"extra.FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS", 0L);
		return(intent);
	}

	
	
	/* Attempts to load the playlist having the specified filename. 
	 * If maxAgeMillis is positive, a saved playlist older than
	 * maxAgeMillis is not loaded.
	 * Returns the new playlist. Returns null if unable to load,
	 * or if the saved playlist is stale.
	 * 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return(null);
		
		try {
			// The time is taken before the load starts, so the age is measured against the moment
			// the load began.
			long currentMillis = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled load returns without touching the status; onHandleIntent decides what
			// status it gets.
			if (loader.isCancelled())
				return(null);
			if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return(null);
			}
			
			long ageMillis = currentMillis - loader.timestamp;
			// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before
			// currentMillis, the age 90000000 exceeds the limit and the result is STALE. A
			// negative age, meaning a timestamp later than now, is also stale.
			if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent stores the playlist and sends
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
			return(playlist);
		}
		catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return(null);
		}
		catch (IOException ione) {
			ione.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return(null);
		}
	}
	
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS_KEY))) {
			status = PlaylistStatus.valueOf( 
					prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())
					);
		}
		return(status);
	}

	

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips to ERROR_SAVING at the end.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field makes a CANCEL during the save target this saver;
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_PREFIX+"extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException ioe) {
				// After an I/O failure, control falls through to the ERROR_SAVING status and the
				// error broadcast.
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes before returning, so a readStatus call made right after sees the
				// new value.
				editor.commit();
			}
		}
	}
	
	
	
	/**
	 * The STATUS extra comes from the current status field, so callers set the status before
	 * broadcasting.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX+"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX+"extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra(EXTRA_PREFIX+"extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PREFIX+"extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (
				status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING
				);
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (
				status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING
				);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a load or expansion that is running or pending is
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isRunning() || loader.isPending())
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		
		if ((ACTION_PREFIX+"action.LOAD").equals(action)) {
			// LOADING is stored before the filename is checked, so pollers see activity straight
			// away.
			setStatus(PlaylistStatus.LOADING);
			String filename = 
					intent.getStringExtra(EXTRA_PREFIX+"extra.FILENAME");
			long maxAgeMillis = 
					intent.getLongExtra(
							EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS",
							86400000L);
			
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked before the result, so a playlist that finished loading just
			// as CANCEL arrived is dropped and reported as CANCELLED_LOADING.
			if (cancelled ||
					((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled())
					) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} 
			else if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PREFIX+"extra.FILENAME", filename);
					broadcastIntent.putExtra(EXTRA_PREFIX+"extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			else { // playlist not loaded
				// The STATUS extra usually carries what loadPlaylist set, such as NOT_FOUND, STALE
				// or ERROR_LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_PREFIX+"extra.STATUS", status.name());
				broadcastIntent.putExtra(EXTRA_PREFIX+"extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
		}
		
		else if ((ACTION_PREFIX+"action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The original id is kept so error broadcasts name the playlist that was being
			// expanded.
			String origPlaylistId = playlist.id;
			
			// Each missing resource id defaults to 0.
			int filesResId = intent.getIntExtra(
					EXTRA_PREFIX+"extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(
					EXTRA_PREFIX+"extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(
					EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(
					EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra(EXTRA_PREFIX+"extra.FILENAME");
			// Saving afterwards needs the flag and a filename other than ""; a null filename
			// passes this test, but savePlaylist then ends in ERROR_SAVING.
			boolean saveAfterExpanding = 
					(
							(!"".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING", false)
					);
			
			Playlist newPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistBuilder(
							playlist.id, playlist.name);
					if (expander != null) {
						// The four arrays are passed to addTracks together as parallel track data.
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						Playlist.PlaylistBuilder builder = expander;
						builder.description = playlist.description;
						newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Builder cancellation is checked first, so a cancelled expansion reports
			// CANCELLED_EXPANDING even if a new playlist was built.
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylistId);
			}
			else if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist before currentPlaylist is replaced and
				// PLAYLIST_EXPANDED is sent.
				AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PREFIX+"extra.PLAYLIST_ID", newPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs on the same worker thread after the EXPANDED broadcast, moving the
				// status on to SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(newPlaylist, filename);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, origPlaylistId);
			}
			return;
		}
		
		else if ((ACTION_PREFIX+"action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_PREFIX+"extra.FILENAME");
			savePlaylist(playlist, filename);
			return;
		}
		
		else if ((ACTION_PREFIX+"action.CANCEL").equals(action)) {
			// When a queued CANCEL reaches here it does nothing; onStartCommand has already acted
			// on it.
			return;
		}
		
	}
	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// This runs on the main thread as the intent arrives, so it can reach a load or
			// expansion that is still in progress.
			if ((ACTION_PREFIX+"action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf leads to onDestroy, which repeats the cancellation for a loader or
				// builder that is still running or pending.
				stopSelf();
			}
		}
		// The superclass still queues the intent, which is why onHandleIntent has a CANCEL branch.
		return(super.onStartCommand(intent, flags, startId));
	}
	

}
