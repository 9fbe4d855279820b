/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * CANCEL is caught earlier, in onStartCommand on the main thread, where it sets flags that the
 * worker checks after each step. Each step writes a PlaylistStatus to a volatile field and to
 * SharedPreferences, so the static helpers can query progress without a service instance. The
 * static loadedPlaylist links the actions: a successful LOAD sets it, EXPAND reads and replaces
 * it, and SAVE writes it out. An EXPAND or SAVE that runs before anything has set it ends in an
 * error status. Each outcome goes out as a local broadcast carrying the status name, the filename
 * or the playlist id as extras.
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
 * {@link IntentService} for loading, saving, and expanding playlists.
 */
public class Audio596428_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. It is set only through setLoadedPlaylist,
     * after a successful load or expand, or by outside callers.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save, so the cancel paths in onStartCommand and onDestroy always
     * reach the latest loader.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL request and never cleared here, so later LOAD or EXPAND intents on the
     * same instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, so every method that broadcasts depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;

    public Audio596428_PlaylistManager() {
        // Call the superclass constructor with a name for the worker thread
        super("Audio596428_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted. A LOAD intent without this extra defaults to 86400000 ms instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.cyvivan.bolaaremusic.app.Audio596428.PlaylistManager.action.LOAD",
                null, context, Audio596428_PlaylistManager.class);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only if the file loads, is not cancelled or failed, and is fresh. Every
     * other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (null != playlistFile) {
            try {
                // The clock is read before the load, so the age is measured from the start of the
                // load.
                long current_time = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled load leaves the status as LOADING and a failed one sets ERROR_LOADING;
                // onHandleIntent then reports it as cancelled or not loaded.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                long lastModified = playlistFile.timestamp;
                long age = current_time - lastModified;
                // A max age of 0 or less skips this check. With a max age of 86400000 and a file
                // timestamp 90000000 ms in the past, the age exceeds the limit and the status
                // becomes STALE. A timestamp in the future gives a negative age, which also counts
                // as stale.
                if (max_age_millisecs > 0L && (age < 0L || age > max_age_millisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only a fresh file is parsed. AudioService is told about the new playlist
                    // before the caller broadcasts PLAYLIST_LOADED.
                    playlist = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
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
     * Reads the current status from a shared preference, which allows it to persist across the
     * life of the app.
     * @param wrapper the context whose preferences hold the status.
     * @return the stored {@link PlaylistStatus}, or UNKNOWN if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // The preferences name and the "STATUS" key must match the ones setStatus writes. A stored
        // string that is not a PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        SharedPreferences preferences = wrapper.getSharedPreferences("com.cyvivan.bolaaremusic.app.Audio596428.PlaylistManager",
                Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (null != preferences && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPreferenceprefix() {
        // The preferences file name with a trailing dot added.
        return "com.cyvivan.bolaaremusic.app.Audio596428.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio596428_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Sets ERROR_SAVING and broadcasts ERROR when the playlist is null or the filename is null or
     * empty. Otherwise it sets SAVING, writes the file through a new loader, and broadcasts
     * PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError reads the status field, so setStatus must run first for the extra to
            // say ERROR_SAVING.
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Storing the save loader here matters because onDestroy leaves the loader alone while the
        // status is SAVING, so a write in progress is not interrupted.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (null == playlistFile) return;
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.cyvivan.bolaaremusic.app.Audio596428.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.cyvivan.bolaaremusic.app.Audio596428.PlaylistManager",
                Context.MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is always sent. The filename and playlist id extras are added only when
     * they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.cyvivan.bolaaremusic.app.Audio596428.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", filename);
        if (null != playlistId) intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * This helper and the two below read the persisted status, not a live instance, so they
     * reflect the last status written.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless a save is under way. A pending or
        // running expander is always cancelled.
        if (this.status != PlaylistStatus.SAVING && null != playlistFile &&
                (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        if (null != expander && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }


    /**
     * Handles a cancel request right away instead of queueing it behind the running operation.
     *
     * @param intent An intent.
     * @param flags  Passed on to the superclass.
     * @param startId  Passed on to the superclass.
     * @return  The result of the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the cancel flags reach a worker
        // that is busy with an earlier request. super is still called, so the CANCEL intent is
        // queued too and does nothing when it reaches onHandleIntent.
        if (null != intent && "com.cyvivan.bolaaremusic.app.Audio596428.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (null != playlistFile) playlistFile.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            if (null != expander) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles LOAD, EXPAND and SAVE requests on the worker thread; CANCEL is handled in
     * {@link #onStartCommand(Intent, int, int)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saveExpandedList;
        if (null == intent) return;
        final String action = intent.getAction();
        if ("com.cyvivan.bolaaremusic.app.Audio596428.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME");
            // With no max-age extra the limit is one day, 86400000 ms.
            long maxAge = intent.getLongExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // LOADING is written first and then overwritten, so an empty or missing filename ends
            // as ERROR_LOADING with an ERROR broadcast.
            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist newList = loadPlaylist(filename, maxAge);
            // Cancellation is checked after loadPlaylist returns and overrides whatever status it
            // set. The check covers the service flag, the loader and any expander left from an
            // earlier EXPAND.
            if (cancelled || (null != playlistFile && playlistFile.isCancelled()) ||
                    (null != expander && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status extra (STALE, NOT_FOUND, ERROR_LOADING or LOADING) tells receivers why
            // nothing was loaded.
            if (null == newList) {
                Intent failed_intent = new Intent();
                failed_intent.setAction("com.cyvivan.bolaaremusic.app.Audio596428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                failed_intent.addCategory(Intent.CATEGORY_DEFAULT);
                failed_intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.STATUS", status.name());
                failed_intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(failed_intent);
            } else {
                Intent loaded_intent = new Intent();
                loaded_intent.setAction("com.cyvivan.bolaaremusic.app.Audio596428.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast, so receivers that call
                // getLoadedPlaylist get the new list.
                setLoadedPlaylist(newList);
                loaded_intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", filename);
                loaded_intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.PLAYLIST_ID", newList.id);
                broadcaster.sendBroadcast(loaded_intent);
            }
        } else if ("com.cyvivan.bolaaremusic.app.Audio596428.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            String playlistId;
            String filename;
            // Takes a local copy, so a setLoadedPlaylist call during expansion cannot swap the
            // list mid-build.
            final Playlist playlist = loadedPlaylist;
            Playlist expanded_playlist = null;
            if (null != playlist) {
                playlistId = playlist.id;
                // All four resource ids must name string arrays, because each is passed to
                // getStringArray.
                int files_res_id = intent.getIntExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILES_RES_ID", 0);
                int titles_res_id = intent.getIntExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                int desc_res_id = intent.getIntExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int types_res_id = intent.getIntExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME");
                // A null filename passes this test. If saving was requested, savePlaylist then
                // rejects the null name with ERROR_SAVING.
                saveExpandedList = !("".equals(filename)) &&
                        intent.getBooleanExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (null != playlist) {
                    Resources resources = getResources();
                    if (null != resources) {
                        // The new list keeps the loaded playlist's id, name and description. Its
                        // tracks come from four parallel resource arrays.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (null != expander) {
                            String[] files = resources.getStringArray(files_res_id);
                            String[] titles = resources.getStringArray(titles_res_id);
                            String[] descriptions = resources.getStringArray(desc_res_id);
                            String[] types = resources.getStringArray(types_res_id);
                            expander.description = playlist.description;
                            expanded_playlist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Outcome order: a cancelled builder gives CANCELLED_EXPANDING, a null result gives
            // ERROR_EXPANDING, and anything else counts as expanded.
            if (null != expander && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (null == expanded_playlist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded_playlist);
                if (null != expanded_playlist) {
                    Intent loaded_intent = new Intent();
                    loaded_intent.setAction("com.cyvivan.bolaaremusic.app.Audio596428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the EXPANDED broadcast goes out, as
                    // on the load path.
                    setLoadedPlaylist(expanded_playlist);
                    loaded_intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);
                    broadcaster.sendBroadcast(loaded_intent);
                }
                // The save runs after the EXPANDED broadcast, so the status then moves on to
                // SAVING and then SAVED or ERROR_SAVING.
                if (saveExpandedList) savePlaylist(expanded_playlist, filename);
            }
        } else if ("com.cyvivan.bolaaremusic.app.Audio596428.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the static field holds. If nothing has been loaded, the null playlist
            // ends as ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME"));
        } else if ("com.cyvivan.bolaaremusic.app.Audio596428.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand().
        }
    }
}
