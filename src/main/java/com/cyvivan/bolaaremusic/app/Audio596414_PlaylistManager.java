/*
 * Handles playlist load, expand and save requests one at a time on a background worker thread.
 * Each outcome is reported through local broadcasts and through a status value that is also
 * committed to private shared preferences, so other components can poll it. Loading reads a stored
 * playlist, rejects it when it is too old, and publishes it in a static shared playlist. Expanding
 * rebuilds that shared playlist from string-array resources and can save the result. A cancel
 * request is handled on the main thread and flags the active loader or builder.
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

/**
 * An {@link IntentService} subclass for handling
 * asynchronous task requests in a service on a separate handler thread.
 */
public class Audio596414_PlaylistManager extends IntentService {
    public static String getActionPrefix() {
        return "com.cyvivan.bolaaremusic.app.Audio596414.PlaylistManager.";
    }

    public Audio596414_PlaylistManager() {
        super("Audio596414_PlaylistManager");
    }

    /**
     * Initialised from getActionPrefix, so every ACTION_ and BCAST_ string begins with it.
     */
    static final String ACTION_PREFIX = getActionPrefix();

    // Extras use a shorter prefix than actions and broadcasts
    static final String EXTRA_PREFIX = "com.cyvivan.bolaaremusic.app.PlaylistManager.";

    /**
     * Name of the private preferences file that holds PREF_STATUS; readStatus and updateStatus
     * both use it.
     */
    static final String PPREFS_NAME = "com.cyvivan.bolaaremusic.app.Audio596414.PlaylistManager";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Maximum age in milliseconds of a stored playlist; loadPlaylist applies the age check only
     * when this is greater than 0.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Carries the PlaylistStatus constant name in NOT_LOADED and ERROR broadcasts.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    static final String PREF_STATUS = "STATUS";

    // Broadcasts
    private static final String BCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";

    /**
     * In-memory copy of the last status passed to updateStatus. It is volatile because
     * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel request; it is checked after a load and before an expansion.
     */
    private volatile boolean cancelled = false;

    /**
     * The loader for the current load or save and the builder for the current expansion are kept
     * in fields so a cancel or onDestroy on the main thread can reach them mid-job.
     */
    private volatile Playlist.PlaylistLoader fileStore = null;
    private volatile Playlist.PlaylistBuilder expander = null;

    private LocalBroadcastManager broadcaster;

    /**
     * Playlist that is loaded into memory for use by the UI and AudioService.
     */
    private static Playlist sharedPlaylist = null;

    /**
     * Builds a LOAD request that carries a max age of 0, so a load started this way accepts a
     * stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio596414_PlaylistManager.ACTION_LOAD, null, context, Audio596414_PlaylistManager.class);
        intent.putExtra(Audio596414_PlaylistManager.EXTRA_FILENAME, filename);
        long defaultMaxAgeSecs = 0; // 0 disables the age check
        intent.putExtra(Audio596414_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeSecs);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before it is queued, so a cancel
        // reaches a job the worker is still running. The cancel intent is then still queued by
        // super and does nothing in onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (fileStore != null) {
                    fileStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // After stopSelf, onDestroy cancels the builder, and the loader unless status is
                // SAVING, if either is still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        Playlist playlist = null;
        Intent bcastIntent = null;

        if (ACTION_LOAD.equals(action)) {
            // Written before any work, so isLoading reports true while the file is read.
            updateStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Used only when the intent lacks the extra: 1000*60*60*24 = 86,400,000 ms, one day.
            long maxAgeSecs = (1000 * 60 * 60 * 24);

            final long maxAgeMillissecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeSecs);

            // Check if original filename is valid
            if ((filename == null) || "".equals(filename)) {
                // A null or empty name fails at once with ERROR_LOADING, without touching any
                // file.
                updateStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(filename, null);

                return;
            }

            playlist = loadPlaylist(filename, maxAgeMillissecs);

            // Any of the three cancel flags outweighs a loaded result, so a playlist read just
            // before the cancel is dropped and sharedPlaylist stays unchanged.
            if (cancelled
                    || ((fileStore != null) && fileStore.isCancelled())
                    || ((expander != null) && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(filename, null);

                return;
            }

            bcastIntent = null;

            if (playlist != null) {
                // Notify UI on successful load
                if (playlist != null) {
                    bcastIntent = new Intent();
                    bcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast is sent, so a receiver that calls
                    // getSharedPlaylist gets the new playlist.
                    sharedPlaylist = playlist;
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                }

                broadcaster.sendBroadcast(bcastIntent);

                return;
            } else {
                // Notify UI that Playlist could not be loaded
                bcastIntent = new Intent();
                bcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Carries the status loadPlaylist left, such as NOT_FOUND, STALE or ERROR_LOADING.
                bcastIntent.putExtra(EXTRA_STATUS, status.name());
                bcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(bcastIntent);

                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the playlist published by an earlier load; with none it fails
            // with ERROR_EXPANDING.
            playlist = sharedPlaylist;

            if (playlist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, null);

                return;
            }

            // Playlist to expand; "playlist" receives the expanded result
            final Playlist sourcePlaylist = playlist;
            final String playlistId = playlist.id;

            // A missing id defaults to 0, which is not a valid resource id, and getStringArray
            // throws Resources.NotFoundException for it. All four ids must therefore be supplied.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename leaves the boolean extra in
            // charge, and savePlaylist then rejects the null name with ERROR_SAVING.
            final boolean saveAfterExpanding = (("".equals(saveFilename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, sourcePlaylist.id);

                return;
            } else if (sourcePlaylist != null) {
                playlist = null;

                final Resources resources = this.getResources();

                if (resources != null) {
                    // Created with the source's id and name and stored in the field, so a cancel
                    // can reach it while tracks are added and built.
                    expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);

                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // A cancel during addTracks or build outweighs any result and is reported as
            // CANCELLED_EXPANDING with the source id.
            if ((expander != null) && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, playlistId);

                return;
            }

            if (playlist != null) {
                updateStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist here, the same one the UI gets.
                AudioService.onPlaylistExpanded(playlist);

                // Notify UI on successful expansion
                if (playlist != null) {
                    bcastIntent = new Intent();
                    bcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast, as in the load path.
                    sharedPlaylist = playlist;
                    bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                }

                broadcaster.sendBroadcast(bcastIntent);

                // Runs after the EXPANDED broadcast, so status moves on to SAVING and then to
                // SAVED or ERROR_SAVING, each with its own broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, saveFilename);
                }

                return;
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, playlistId);

                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);

            // Saves whatever sharedPlaylist holds at this moment; with none, savePlaylist reports
            // ERROR_SAVING.
            playlist = sharedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);

            return;
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

    /**
     * Load the playlist.
     *
     * @param filename
     * @param maxAgeMillisecs
     * @return Playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field before load so that a cancel from the main thread can set its
        // cancelState during the read.
        fileStore = new Playlist.PlaylistLoader();

        if (fileStore == null) {
            return playlist;
        }

        PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;

        try {
            // Taken before the load, so the age is measured from the start of the request.
            long endTimeMillisecs = System.currentTimeMillis();

            fileStore.load(this, filename);
            // On cancellation returns without changing status; the caller detects cancellation itself.
            if (fileStore.isCancelled()) {
                return playlist;
            }
            if (fileStore.isFailed()) {
                updateStatus(errorStatus);
                return playlist;
            }

            // With a max age of 86,400,000 and a timestamp 90,000,000 ms before the start time,
            // age is 90,000,000, which exceeds the limit and gives STALE and null. A timestamp
            // later than the start time gives a negative age and is also STALE.
            long ageMillisecs = endTimeMillisecs - fileStore.timestamp;

            if (maxAgeMillisecs > 0) {
                if ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)) {
                    updateStatus(PlaylistStatus.STALE);

                    return null;
                }
            }

            // The file contents are read only after the age check passes.
            playlist = fileStore.read(this);

            updateStatus(PlaylistStatus.FRESH);

            // AudioService gets the playlist before onHandleIntent checks for cancellation or
            // sends any broadcast.
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        } catch (FileNotFoundException e) {
            // A missing file gives NOT_FOUND; any other IOException keeps ERROR_LOADING.
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
        }

        updateStatus(errorStatus);

        return playlist;
    }

    /**
     * Returns the status last committed by updateStatus, or UNKNOWN if none is stored. Enum
     * valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxtWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctxtWrapper.getSharedPreferences(PPREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Sets the field and persists its name. commit writes synchronously on the calling thread, so
     * a readStatus right afterwards sees the new value.
     */
    private void updateStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;

        SharedPreferences prefs = getSharedPreferences(PPREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());

                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must set the status first. Filename and id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        bcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(bcastIntent);
    }

    /**
     * A null playlist, a null or empty filename, and an IOException during save all fall through
     * to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);

            // Replaces fileStore with a loader that wraps the playlist; onDestroy skips cancelling
            // it while status is SAVING.
            fileStore = new Playlist.PlaylistLoader(playlist);

            if (fileStore == null) {
                return;
            }

            try {
                fileStore.save(this, filename);

                updateStatus(PlaylistStatus.SAVED);

                Intent bcastIntent = new Intent();
                bcastIntent.setAction(BCAST_PLAYLIST_SAVED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                bcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(bcastIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);

        return;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper ctxtWrapper) {
        PlaylistStatus status = Audio596414_PlaylistManager.readStatus(ctxtWrapper);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper ctxtWrapper) {
        PlaylistStatus status = Audio596414_PlaylistManager.readStatus(ctxtWrapper);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True for SAVING or EXPANDING but not for LOADING.
     */
    static boolean isBusy(ContextWrapper ctxtWrapper) {
        PlaylistStatus status = Audio596414_PlaylistManager.readStatus(ctxtWrapper);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a loader that is still pending or running is
        // flagged as cancelled.
        if ((status != PlaylistStatus.SAVING) && (fileStore != null) && (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
