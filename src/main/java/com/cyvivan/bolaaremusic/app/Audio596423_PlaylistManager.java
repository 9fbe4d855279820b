/*
 * Runs playlist work on the IntentService worker thread. A load reads a stored playlist from a
 * file and rejects it when it is older than a maximum age. An expand builds a playlist from four
 * resource string arrays on top of the current one and can then save it, and a save writes the
 * current playlist to a file. The current playlist sits in a static field read through static
 * accessors, and every step records a status both in a volatile field and in private
 * SharedPreferences so other components can query it. Results go out as local broadcasts, while a
 * cancel intent is caught on the main thread in onStartCommand and sets flags the worker checks
 * after it finishes.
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

public class Audio596423_PlaylistManager extends IntentService {

	/**
	 * Loader for the running load or save, replaced by each loadPlaylist and savePlaylist call;
	 * its cancelState is written from the main thread in onStartCommand and onDestroy while the
	 * worker uses it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Builder for the running expand, created on the worker thread and cancelled from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Set only by a cancel intent; load and expand check it after their work to report
	 * cancellation instead of a result.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;
	
	private static final String ACTION_PREFIX = "com.cyvivan.bolaaremusic.app.Audio596423.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.cyvivan.bolaaremusic.app.PlaylistManager.";
	
	/**
	 * Preferences file holding the last status, so getStatus can answer after this service
	 * instance has been destroyed.
	 */
	private static final String STATUS_PREFS = "com.cyvivan.bolaaremusic.app.Audio596423.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	
	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	
	private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	private static final String MAX_AGE_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The error and not-loaded broadcasts put this status's name in their extras, so setStatus
	 * must run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty; expand builds on it and save writes it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio596423_PlaylistManager() {
		super("Audio596423_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file is accepted whatever its
	 * timestamp; without this extra onHandleIntent would use one day.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent loadIntent = new Intent(LOAD_ACTION, null, c, Audio596423_PlaylistManager.class);
		loadIntent.putExtra(FILENAME_EXTRA, filename);
		loadIntent.putExtra(MAX_AGE_EXTRA, 0L);
		return loadIntent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left running, so only a load or an expand is
		// cancelled here.
		if ((status != PlaylistStatus.SAVING)
				&& playlistStore != null 
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}

		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;

				if (playlistStore != null) {
					playlistStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// 86400000 ms is one day, used only when the extra is absent.
				long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L);
				Playlist playlist = null;
				// A null or empty filename is reported as ERROR_LOADING without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAge);
				
				// Cancellation is checked only after loading returns, so a cancel that arrives
				// mid-load turns even a loaded playlist into CANCELLED_LOADING and an error
				// broadcast.
				if (!cancelled
						&& (playlistStore == null || !playlistStore.isCancelled())
						&& (playlistExpander == null || !playlistExpander.isCancelled()))
				{
					if (playlist != null) {
						if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(PLAYLIST_LOADED_BROADCAST);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast is sent, so
							// receivers that call getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							resultIntent.putExtra(FILENAME_EXTRA, filename);
							resultIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcaster.sendBroadcast(resultIntent);
						}
					} else {
						// Here loadPlaylist has set STALE, NOT_FOUND or ERROR_LOADING, and that
						// status name tells receivers why nothing was loaded.
						Intent resultIntent = new Intent();
						resultIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(STATUS_EXTRA, status.name());
						resultIntent.putExtra(FILENAME_EXTRA, filename);
						broadcaster.sendBroadcast(resultIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					String currentPlaylistId = currentPlaylist.id;
					// A missing extra gives id 0, and getStringArray then has no array to return,
					// so callers must pass all four ids.
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// For example, a null filename with the flag true still gives true here, and
					// savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
													? intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)
													: false;
		
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							// The new playlist keeps the current id and name, so the expanded
							// broadcast carries the same PLAYLIST_ID as before.
							playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);

							if (playlistExpander != null) {
								String[] audioFiles = r.getStringArray(filesResId);
								String[] audioTitles = r.getStringArray(titlesResId);
								String[] audioDescriptions = r.getStringArray(descriptionsResId);
								String[] trackTypeDescriptions = r.getStringArray(trackTypesResId);
		
						        // metadata
								playlistExpander.description = currentPlaylist.description;
							
								// files and their types
								playlist = playlistExpander.addTracks(audioFiles, audioTitles, audioDescriptions, trackTypeDescriptions).build();
							}
						}
					} 

					// A cancel during addTracks or build leaves the builder cancelled, and that
					// outcome wins over any playlist it returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// This gets the newly expanded playlist. The current playlist is
						// replaced only further down.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							resultIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcaster.sendBroadcast(resultIntent);
						}
						
						// The save runs after the expanded broadcast on the same thread, so its
						// SAVED or ERROR_SAVING status replaces EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						} 
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				// Saves whatever playlist is current; a null playlist or filename ends in
				// ERROR_SAVING inside savePlaylist.
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null on cancel, failure, stale data, a missing file or an IOException; a cancel sets
	 * no status here and leaves LOADING for onHandleIntent to replace with CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore != null) {
			PlaylistStatus errorStatus = null;
			
			try {
				// The time is taken before load(), so the time spent opening is not counted in the
				// age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					if (playlistStore.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {
					// For example, with maxAge 86400000 and a timestamp 90000000 ms before now the
					// age exceeds maxAge and the result is STALE; a timestamp ahead of now gives a
					// negative age and is stale too.
					long ageInMilliseconds = now - playlistStore.timestamp;
					// too old, or saved with a timestamp in the future
					if (maxAge > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent makes it
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the catch blocks, because every path through the try returns.
			setStatus(errorStatus);
		}
		return playlist;
	}
	
	/**
	 * Success sends the saved broadcast and returns; a null playlist, a null or empty filename, or
	 * an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null 
				&& filename != null
				&& !"".equals(filename)
		) {
			setStatus(PlaylistStatus.SAVING);
			// This loader becomes the one onDestroy inspects, and with status SAVING it is not
			// cancelled there.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
		        return;
		    }

			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent resultIntent = new Intent();
				resultIntent.setAction(PLAYLIST_SAVED_BROADCAST);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(FILENAME_EXTRA, filename);
				broadcaster.sendBroadcast(resultIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so once this returns, getStatus called from another component
	 * reads the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit(); 
			if (editor != null) {
				editor.putString(STATUS_PREF,  newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(ERROR_BROADCAST);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			resultIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast(resultIntent);
	}
	
	/**
	 * Reads the stored status rather than the field, so any component can call it without a
	 * service instance; it returns UNKNOWN when no status has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREF)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * EXPANDING counts here, and isSaving counts it as well.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = getStatus(c); 
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING)); 
	}
	
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c); 
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING)); 
	}
	
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c); 
		return (status == PlaylistStatus.EXPANDING); 
	}
}
