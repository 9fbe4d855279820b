/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager with the DEFAULT category, plus an extra
 * naming the file, playlist id or status. Load, expand and save each record their progress with
 * setStatus, which keeps the status in a field and commits it to private SharedPreferences, so the
 * static readStatus and is... helpers can query it from any ContextWrapper. Load and expand
 * install their result as the static current playlist, and save writes that playlist out. Cancel
 * intents are caught in onStartCommand on the main thread, which sets volatile flags that the
 * worker checks after each step.
 */
package com.cyvivan.bolaaremusic.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.cyvivan.bolaaremusic.app.Playlist.PlaylistBuilder;
import com.cyvivan.bolaaremusic.app.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio596427_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that holds the persisted status under PREF_STATUS; setStatus
     * writes it and readStatus reads it.
     */
    private static final String PREFS_KEY = "com.cyvivan.bolaaremusic.app.Audio596427.PlaylistManager";
    /**
     * Prefix shared by every action and broadcast name; getActionPrefix exposes it so receivers
     * can match broadcasts, while extras use the separate EXTRA_BASENAME.
     */
    private static final String PKG_PREFIX = "com.cyvivan.bolaaremusic.app.Audio596427.PlaylistManager.";
    private static final String A_LOAD_PLAYLIST =PKG_PREFIX + "action.LOAD";
    private static final String A_EXPAND_PLAYLIST = PKG_PREFIX + "action.EXPAND";
    private static final String A_SAVE_PLAYLIST = PKG_PREFIX + "action.SAVE";
    private static final String A_CANCEL_PLAYLIST_LOAD = PKG_PREFIX + "action.CANCEL";
    private static final String BC_PLAYLIST_LOADED = PKG_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BC_PLAYLIST_NOT_LOADED = PKG_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BC_PLAYLIST_EXPANDED = PKG_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BC_PLAYLIST_SAVED = PKG_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BC_PLAYLIST_ERROR = PKG_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_BASENAME = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.";
    private static final String BC_CATEGORY = "android.intent.category.DEFAULT";
    public static final String EXTRA_FILENAME = EXTRA_BASENAME + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASENAME + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASENAME + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASENAME + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASENAME + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASENAME + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASENAME + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_BASENAME + "STATUS";
    public static final String PREF_STATUS = "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASENAME + "PLAYLIST_ID";
    /**
     * Value getIntExtra returns for absent description and track-type resource ids.
     */
    private static final int NO_RES_ID = 0;
    private static final boolean NO_SAVE_AFTER_EXPANDING = false;

    /**
     * Static, so every instance shares it and it outlives a destroyed service within the process;
     * here it is set after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;

    /**
     * Set by a cancel intent; once true, later load and expand intents handled by this instance
     * also take their cancelled branches.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio596427_PlaylistManager() {
        super("Audio596427_PlaylistManager");
    }

    /**
     * Builds a load request whose max age of 0 turns off the staleness check in loadPlaylist, so a
     * saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(final Context context,
                                           final String playlistFilename) {
        Intent i = new Intent(A_LOAD_PLAYLIST, null, context,
                Audio596427_PlaylistManager.class);

        i.putExtra(EXTRA_FILENAME, playlistFilename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Returns the playlist only when loading neither failed nor was cancelled and the saved
     * timestamp is fresh enough; otherwise it returns null with a status explaining why, except
     * after a cancel, where the status stays LOADING and the caller detects it through the loader.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load, so age is measured from the request time. Example: max age
                // 1000 and a timestamp 400 ms before now give age 400 and FRESH; a timestamp 1500
                // ms old, or one later than now (negative age), gives STALE and null.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A max age of zero or less disables the staleness check.
                    if (maxAgeMillisecs <= 0L ||
                            (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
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
     * Returns UNKNOWN when nothing is stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxt) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxt.getSharedPreferences(
                PREFS_KEY , MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    public static String getActionPrefix() {
        return PKG_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio596427_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a missing filename reports ERROR_SAVING through the error broadcast.
     * Otherwise a PlaylistLoader wrapping the playlist writes it, and SAVED is broadcast with the
     * filename, or ERROR_SAVING on IOException. While the status is SAVING, onDestroy leaves this
     * loader uncancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BC_PLAYLIST_SAVED);
                i.addCategory(BC_CATEGORY);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is updated first because broadcastError reads it; commit() then writes
     * synchronously, so readStatus elsewhere sees the new value before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers must call setStatus before this; filename and id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent i = new Intent();
        i.setAction(BC_PLAYLIST_ERROR);
        i.addCategory(BC_CATEGORY);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than an instance field, so they work without
     * a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper ctxt) {
        boolean expanding = false;

        PlaylistStatus status = readStatus(ctxt);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }

        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
        boolean loadingOrExpanding = false;

        PlaylistStatus status = readStatus(ctxt);
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }

        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxt) {
        boolean savingOrExpanding = false;

        PlaylistStatus status = readStatus(ctxt);
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }

        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before onHandleIntent runs, because every result broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled, so the file write can finish; a pending or running load
        // or expansion is flagged as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.cancelState = PlaylistLoader.CancelState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (A_LOAD_PLAYLIST.equals(action)) {
                // LOADING is set before validation, so status queries report work in progress; an
                // absent or empty filename ends at ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent always carry 0 here, so this default applies only
                // when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Any cancel signal wins over the load result, even when a playlist was read, and
                // is reported as CANCELLED_LOADING through the error broadcast.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // On success the playlist becomes current before its id is broadcast; a null
                // result sends NOT_LOADED with the status left by loadPlaylist, such as STALE,
                // NOT_FOUND or ERROR_LOADING.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BC_PLAYLIST_LOADED);
                        i.addCategory(BC_CATEGORY);
                        Audio596427_PlaylistManager.setCurrentPlaylist(playlist);
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }  else {
                    Intent i = new Intent();
                    i.setAction(BC_PLAYLIST_NOT_LOADED);
                    i.addCategory(BC_CATEGORY);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else if (A_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist and keeps its id and name; with no
                // current playlist it ends at ERROR_EXPANDING and broadcasts no id.
                Playlist oldPlaylist = Audio596427_PlaylistManager.getCurrentPlaylist();

                if (oldPlaylist != null) {
                    Playlist playlist = null;
                    String id = oldPlaylist.id;
                    // Absent resource ids read as 0, and getStringArray throws
                    // Resources.NotFoundException for an id that names no array.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            NO_RES_ID);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            NO_RES_ID);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // An absent filename is not "" and still lets the save flag through; in that
                    // case savePlaylist ends at ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                NO_SAVE_AFTER_EXPANDING);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else {
                        if (oldPlaylist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                expander = new PlaylistBuilder(oldPlaylist.id,
                                        oldPlaylist.name);
                                if (expander != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);

                                    // The four arrays go to addTracks together, and build()
                                    // produces the expanded playlist under the old id and name.
                                    playlist = expander.addTracks(files, titles,
                                            descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // An expander cancelled from onStartCommand or onDestroy reports
                    // CANCELLED_EXPANDING. When the cancelled flag was already set above, that
                    // branch has already broadcast, so neither branch here runs.
                    if (!cancelled && expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (!cancelled) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist, and is called before it
                            // becomes current.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BC_PLAYLIST_EXPANDED);
                                i.addCategory(BC_CATEGORY);
                                Audio596427_PlaylistManager.setCurrentPlaylist(playlist);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }

                            // The save runs after the EXPANDED broadcast, so listeners see the new
                            // playlist first; savePlaylist then moves the status to SAVING and on
                            // to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (A_SAVE_PLAYLIST.equals(action)) {
                // Writes whatever playlist is current; if none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio596427_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (A_CANCEL_PLAYLIST_LOAD.equals(action)) {
                /* cancellation is handled in onStartCommand */ ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread while onHandleIntent may be busy on the worker, so a cancel
            // takes effect at once instead of waiting in the queue. The intent still goes to
            // super, which queues it, and onHandleIntent ignores it there.
            if (A_CANCEL_PLAYLIST_LOAD.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelState = PlaylistLoader.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; when it is destroyed, onDestroy also cancels a loader
                // or expander that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
