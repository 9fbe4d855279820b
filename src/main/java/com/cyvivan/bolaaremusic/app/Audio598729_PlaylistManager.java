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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists and reports the
 * results through {@link android.support.v4.content.LocalBroadcastManager LocalBroadcastManager}
 * broadcasts.
 */
public class Audio598729_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, which getActionPrefix hands to other components.
     */
    private static final String ACTION_PREFIX = "com.cyvivan.bolaaremusic.app.Audio598729.PlaylistManager.";

    /**
     * Name of the SharedPreferences file that holds the current status.
     */
    private static final String PREFS_NAME = "com.cyvivan.bolaaremusic.app.Audio598729.PlaylistManager";

    private static final String EXTRA_PREFIX = "com.cyvivan.bolaaremusic.app.PlaylistManager.";

    /**
     * Actions other components can send an Intent to which this service will react to.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Events fired off by this service, which other components can subscribe to by listening
     * for these Intents with the LocalBroadcastManager.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * The Extras that can be passed to this service along with the actions above. The Extras
     * are also added to any events broadcast by this service.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	

	/**
     * Default maximum age in milliseconds of a loaded Playlist (one day).
     */
    private static final long PLAYLIST_MAX_MILLISECS = 24 * 3600 * 1000L;

    /**
     * The current status of this instance of PlaylistManager - this value
     * will be written to the SharedPreferences service for this component
     * whenever it changes.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * The messaging system to broadcast messages to event listeners in this and other components.
     */
    private LocalBroadcastManager broadcaster;


    /**
     * Hold reference to the Playlist Loader used for loading or saving, so it can be
     * cancelled if we decide to.
     */
    private volatile Playlist.PlaylistLoader storage;

    /**
     * Hold reference to the Playlist Expander when one is running, so it can be
     * cancelled if we decide to.
     */
    private volatile Playlist.PlaylistBuilder expander;


    /**
     * Set to true once a cancel request arrives. It is checked after long-running tasks to see
     * if PlaylistManager was cancelled while performing them.
     */
    private volatile boolean cancelled;

    /**
     * The currently loaded Playlist, which may not be fully expanded yet. It is kept here
     * instead of being passed around via Intents.
     */
    private static Playlist loadedPlaylist;



    /**
     * Create a new intent to load a playlist from persistent storage into memory using the PlaylistManager.
     *
     * @param context Context of parent calling component for this IntentService
     * @param filename Name of the file to load from persistent storage.
     * @return Intent that will execute PlaylistManager with necessary operations to load the given
     *         playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio598729_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so a load from this intent
        // accepts a file of any age.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

	/**
	* Get the current status of the PlaylistManager using the SharedPreferences service.
	*
	* @param context Context used to read the SharedPreferences
	* @return Current status of PlaylistManager
	*/
	 static PlaylistStatus getStatus(ContextWrapper context){

        PlaylistStatus current = PlaylistStatus.UNKNOWN;
        // The status is read from SharedPreferences rather than the status field, so callers can
        // check it without a reference to the running service.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // setStatus stores PlaylistStatus.name() under this key. Stored text that is not a
                // constant name makes valueOf throw IllegalArgumentException.
                String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                current = (PlaylistStatus.valueOf(s));
            }
        }

        return current;

    }
	    /**
     * Tell the calling Activity that PlaylistManager currently in the middle of expanding something, so
     * it can inform the user or something.
     */
    static boolean isExpanding(ContextWrapper context) {
        return  (Audio598729_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Tell the calling Activity that PlaylistManager is currently in the middle of loading
     * or expanding something, so it can inform the user or something.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = Audio598729_PlaylistManager.getStatus(context);
        return  (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING);
    }
	
	    /**
     * Tell the calling Activity that PlaylistManager currently in the middle of saving or expanding
     * something, so it can inform the user or something.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = Audio598729_PlaylistManager.getStatus(context);
        return  (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the prefix shared by the actions and broadcasts of this service.
     *
     * @return The Intent action prefix to this service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Simple accessor to retrieve the static Loaded Playlist variable.
     *
     * @return Currently loaded Playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Simple accessor that sets the static Loaded Playlist variable.
     *
     * @param playlist New Loaded Playlist, can be null.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }


    public Audio598729_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio598729_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
		// This is set before any intent is handled, and every broadcast in this class goes through
		// it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

    /**
     * The loader is not cancelled while the status is SAVING, so a save already under way can
     * finish. Loads and a pending or running expander are stopped.
     */
    @Override
    public void onDestroy() {
        // Ensure that PlaylistManager operations stop quickly if it is being destroyed
        if (status != PlaylistStatus.SAVING && storage != null &&
                (storage.isPending() || storage.isRunning())) {
            // Tell the loader to stop
            storage.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Tell the expander to stop
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Intents run on one worker thread, one at a time, so a LOAD, EXPAND or SAVE queued behind
     * another waits for it. CANCEL is acted on in onStartCommand and does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action) ) {

            // LOADING is written first so getStatus reports it while the file is read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is one day, 24 * 3600 * 1000 = 86,400,000 ms. A value of
            // 0 or less accepts any age.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_MILLISECS);

            // A missing or empty filename ends the request with ERROR_LOADING before any loader is
            // created.
            if (filename == null || "".equals(filename)) {
                // setStatus must run before broadcastError, which copies the current status into
                // the error broadcast.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // This blocks the worker thread. The result is null when the file is missing, stale,
            // unreadable or the load was cancelled.
            Playlist loaded = loadPlaylist(filename, maxAgeMillis);

            // Only respond if loading or expanding has not been cancelled
            if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander
                    .isCancelled()) ) {

                if (loaded != null) {
                    if (loaded != null) {
                        Intent alertIntent = new Intent();
                        alertIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The Playlist stays in memory; only its id goes into the broadcast
                        loadedPlaylist = loaded;
                        alertIntent.putExtra(EXTRA_FILENAME, filename);
                        alertIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        broadcaster.sendBroadcast(alertIntent);
                    }
                } else {
                    Intent notFound = new Intent();
                    notFound.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notFound.addCategory(Intent.CATEGORY_DEFAULT);
                    // This carries the status loadPlaylist left, such as NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    notFound.putExtra(EXTRA_STATUS, status.name());
                    notFound.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notFound);
                }
            } else {
                // A cancel during loading is reported as an error with CANCELLED_LOADING, even if
                // a Playlist was read.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Do the expansion on the already-loaded Playlist
            Playlist unexpanded = Audio598729_PlaylistManager.loadedPlaylist;

            Playlist expanded = null;
            if (unexpanded != null) {
                String unexpandedPlaylistId = unexpanded.id;
                // Each id must name a string array resource. The default 0 names none, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // A missing filename still passes the empty-string test below; savePlaylist then
                // rejects it with ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Save afterwards only when asked to and the filename is not empty
                boolean saveWhenExpanded = (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
                // This catches a cancel that arrived before expansion started. A later cancel is
                // seen through expander.isCancelled().
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpanded.id);
                    return;
                } else if (unexpanded != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // The expander is stored in the field before the long addTracks call so
                        // onStartCommand and onDestroy can cancel it.
                        expander = new Playlist.PlaylistBuilder(unexpanded.id,
                                unexpanded.name);
                        if (expander != null) {
                            String[] filesMap = res.getStringArray(filesResId);
                            String [] titlesMap = res.getStringArray(titlesResId);
                            String [] descriptionsMap = res.getStringArray(descriptionsResId);
                            String [] trackTypesMap = res.getStringArray(trackTypesResId);
                            expanded = expander.addTracks(filesMap, titlesMap, descriptionsMap, trackTypesMap).build();
                        }
                    }
                }
                // A cancel during addTracks wins over any result, so a cancelled expansion is
                // neither broadcast as expanded nor saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpanded.id);
                } else {

                    if (expanded != null) {
                        // EXPANDED is set before the broadcast so listeners calling getStatus see
                        // it.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent alertIntent = new Intent();
                            alertIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The Playlist stays in memory; only its id goes into the broadcast
                            loadedPlaylist = expanded;
                            alertIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(alertIntent);
                        }
                        // Save the expanded Playlist if the caller asked for it
                        if (saveWhenExpanded) {
                            // The save runs on this same worker thread after the expanded
                            // broadcast, so the status goes from EXPANDED to SAVING, then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }

                }
            } else {
                // There is no loaded Playlist, so neither filename nor id is known and the error
                // carries only the status.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // This saves whatever Playlist is loaded now, expanded or not. A null one gives
            // ERROR_SAVING.
            savePlaylist(Audio598729_PlaylistManager.loadedPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent arrives, not after queued work, so a cancel
        // reaches a load or expansion already running on the worker thread. That is why storage,
        // expander and cancelled are volatile.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Like in onDestroy, try stopping the long-running IntentService operations
            if (storage != null) {
                storage.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still queued here; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loaded = null;

        // The loader is kept in the field before load starts so a cancel can reach it.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                long loadStart = System.currentTimeMillis();
                storage.load(this, filename);

                if (!storage.isCancelled() && !storage.isFailed()) {
                    // Example: a load started at 10,000,000 ms with timestamp 2,800,000 gives an
                    // age of 7,200,000 ms (two hours), within the one-day default.
                    long fileAge = loadStart - storage.timestamp;

                    // A negative age, from a timestamp later than the load start, counts as stale
                    // unless the check is off.
                    if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        loaded = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loaded);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException filenotFound) {
                // A missing file gives NOT_FOUND without a stack trace. This catch must stay
                // before the IOException one, its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // With a null playlist or a null or empty filename, nothing is written and ERROR_SAVING is
        // broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // This replaces any loader left from loading, so storage now refers to this save.
            storage = new Playlist.PlaylistLoader(playlist);
            try {
                if (storage != null) {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent alertIntent = new Intent();
                    alertIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alertIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(alertIntent);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first for broadcastError and onDestroy; the preference is what
        // getStatus reads.
        status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the stored status is in place before this
                // handler's next step.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_PLAYLIST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // status must already hold the error or cancel value, so callers set it first.
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(error);

    }


}
