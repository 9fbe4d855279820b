/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports results as local broadcasts. Each step's status goes into private SharedPreferences
 * so the static helpers such as readStatus can query progress from any ContextWrapper. A cancel
 * intent is caught in onStartCommand on the main thread, which flags the volatile loader, expander
 * and cancelled fields; the worker checks them after each long step. The static currentPlaylist
 * links the actions: a successful load or expansion replaces it, and expand and save read it.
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

public class Audio598704_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.cyvivan.bolaaremusic.app.Audio598704.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.cyvivan.bolaaremusic.app.Audio598704.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.cyvivan.bolaaremusic.app.Audio598704.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.cyvivan.bolaaremusic.app.Audio598704.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ERROR = "com.cyvivan.bolaaremusic.app.Audio598704.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.cyvivan.bolaaremusic.app.Audio598704.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cyvivan.bolaaremusic.app.Audio598704.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.cyvivan.bolaaremusic.app.Audio598704.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cyvivan.bolaaremusic.app.Audio598704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_STATUS = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used only when a load intent lacks the max-age extra; createLoadIntent always puts 0, which
     * turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 * 60 * 60 * 1000
    private static final String PREFS_NAME = "com.cyvivan.bolaaremusic.app.Audio598704.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Static, so it outlives this service instance and is shared with the static accessors; it is
     * replaced only on a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the value setStatus last wrote to prefs; broadcasts copy it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    public Audio598704_PlaylistManager() {
        super("Audio598704_PlaylistManager");
    }

    /**
     * Matches the start of the ACTION_ and BROADCAST_ constants but not the EXTRA_ keys, which
     * lack the Audio598704 segment.
     */
    static public String getActionPrefix() {
        return "com.cyvivan.bolaaremusic.app.Audio598704.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING is reported by both isLoading and isSaving, since an expansion builds a new
     * playlist and may then save it.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return ((current == PlaylistStatus.LOADING) ||
            (current == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return ((current == PlaylistStatus.SAVING) ||
            (current == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS)) {
            String statusString =
                prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusString);
        }
        return result;
    }

    /**
     * A max age of 0 means a load started by this intent accepts the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD,
            null, context, Audio598704_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel is handled here because the worker thread may be busy with a load or expansion;
     * flagging state from the main thread lets that running step see it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still queued, and its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override public void onDestroy() {
        // A save also stores its loader in this field, so the status check keeps a running save
        // from being cancelled on destroy.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // loadPlaylist overwrites this with FRESH, STALE, NOT_FOUND or ERROR_LOADING. If
                // the loader was cancelled, the status stays LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename skips loading and goes straight to ERROR_LOADING.
                if ((filename != null) && (! "".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancellation seen after loadPlaylist returns wins over the result, even
                    // when a playlist was read.
                    if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // broadcast the playlist
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only here, so a failed load leaves the previous playlist in
                            // place for expand and save.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // broadcast that the load was unsuccessful
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn the reason from EXTRA_STATUS, e.g. STALE when the file
                        // is older than the max age or NOT_FOUND when it is missing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so the whole expansion works on one playlist even
                // if the field changes meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String sourcePlaylistId =
                    (sourcePlaylist != null) ? sourcePlaylist.id : null;
                if (sourcePlaylist != null) {
                    // expand the current playlist and broadcast the result
                    int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFolder = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty folder disables saving; a null folder still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(saveFolder)) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Catches a cancel that arrived before any expander exists, so nothing is
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expanded playlist keeps the source id, name and description; the
                            // four arrays are passed to addTracks together.
                            expander = new Playlist.PlaylistBuilder(
                                sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] trackFiles =
                                    res.getStringArray(fileNamesResId);
                                String[] trackTitles =
                                    res.getStringArray(titlesResId);
                                String[] trackDescriptions =
                                    res.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                    res.getStringArray(trackTypesResId);
                                expander.description = sourcePlaylist.description;
                                expandedPlaylist =
                                    expander.addTracks(
                                        trackFiles,
                                        trackTitles,
                                        trackDescriptions,
                                        trackTypes
                                    ).build();
                            }
                        }
                    }
                    // Checked before the result so a cancel during addTracks or build reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist; currentPlaylist still holds the source at
                        // this point.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // broadcast the expanded playlist
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before any save, so a later ACTION_SAVE writes the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // savePlaylist overwrites EXPANDED with SAVING and then SAVED or
                        // ERROR_SAVING, and reassigns the loader field.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFolder);
                        }
                    }
                    else {
                        // Reached when getResources returned null or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
                else {
                    // No current playlist, so sourcePlaylistId is null and the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; with no current playlist it reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist sourcePlaylist = currentPlaylist;
                String saveFolder = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sourcePlaylist, saveFolder);
            }
            else if (ACTION_CANCEL.equals(action)) {}
        }
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file is young
     * enough; otherwise returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	    // Kept in the field so onStartCommand and onDestroy can cancel it mid-load.
	    loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
	    if (loader != null) {
            try {
                long startMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // This local shadows the cancelled field and reflects only the loader's own state.
                boolean cancelled =
                    loader.isCancelled() || loader.isFailed();
                if (!cancelled) {
                    // a max age of 0 or less skips the age check
                    long elapsedMillisecs =
                        startMillisecs - loader.timestamp;
                    // Example: max age 86400000 and a timestamp 1000 ms before the start gives
                    // 1000, so FRESH; a timestamp after the start gives a negative value, so
                    // STALE.
                    if ((maxAgeMillisecs <= 0) ||
                        ((elapsedMillisecs >= 0) && (elapsedMillisecs <= maxAgeMillisecs))) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Shared by ACTION_SAVE and by expand with the save flag; broadcasts SAVED with the folder, or
     * an error carrying the folder.
     */
    private void savePlaylist(Playlist sourcePlaylist, String saveFolder) {
        if ((sourcePlaylist == null) || (saveFolder == null) || ("".equals(saveFolder))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFolder, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field; onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(sourcePlaylist);
            if (loader != null) {
                try {
                    loader.save(this, saveFolder);
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast that the playlist was saved.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, saveFolder);
                    broadcaster.sendBroadcast(broadcast);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(saveFolder, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, which suits callers on the worker thread and makes the new
     * value visible to readStatus as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus before this to send the right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast the error
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

}
