/*
 * Shows a playlist of audio tracks and drives a bound playback service and a bound download-cache
 * service, mirroring their state in a control bar with play and pause, previous and next, a seek
 * bar, times, a title, and shuffle and repeat buttons. The list is built from resource arrays, or,
 * when the track list is expandable, loaded and expanded by a playlist-manager service that
 * returns the list through its static current-playlist slot and reports through local broadcasts.
 * onStart binds both services and registers three local receivers, and onStop unbinds and
 * unregisters them, so broadcast callbacks run only while the activity is started. When the
 * activity's list and the service's list have the same identity, connect and load handlers make
 * both sides share one object, so index and player state agree. Context-menu and options-menu
 * choices set a track as a system sound after permission checks, share it, manage its cached
 * download, or show a track-info dialog filled by background tasks.
 */
package com.cyvivan.bolaaremusic.app;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio596423
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

        public AudioCacheServiceReceiver()
        {
            super();
        }
    }

    /**
     * Applies playback-service broadcasts to the control bar. onStart registers it with the local
     * broadcast manager for the state, position, now-playing text, track-change and error actions,
     * and onStop unregisters it and drops the reference, so a fresh receiver is created on each
     * start.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service holds a playlist with the same
            // identity as this screen's list. A null service also fails that check, so playback
            // started from another screen cannot change this control bar.
            if (!isPlaylistPlaying())
            {
                return;
            }
            if ("com.cyvivan.bolaaremusic.app.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must name a PlayerState. A missing extra makes valueOf throw
                // NullPointerException and an unknown name throws IllegalArgumentException, both
                // inside onReceive. The player-type extra is read and its value is discarded.
                String state = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.STATE");
                intent.getIntExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state))
                {
                // A new track is starting: the service title is shown, the pause button replaces
                // play, the time starts blinking and is made visible, and the bar and time go back
                // to zero before any position broadcast arrives.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitleText(audioService.getTitle());
                    }
                    updatePlayPauseButtons(true);
                    resetProgressAnimation();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // After a stop, the bar returns to zero and the play button shows. The title is
                // blanked only when it shows something other than the no-track string, so a
                // no-track message stays on screen.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    resetProgressAnimation();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText("");
                    }
                    break;

                case Playing:
                    // updatePlaybackUi reloads duration, position and title from the service and
                    // starts the one-second poll. That is why the Playing branch needs nothing
                    // beyond the button swap and the blink stop.
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    // While playing, the time stops blinking and stays visible.
                    if (blinkAnimator != null && currentTimeView != null)
                    {
                        blinkAnimator.stop();
                        currentTimeView.setVisibility(0);
                    }
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkAnimator != null)
                    {
                        blinkAnimator.stop();
                    }
                    break;

                default:
                    break;
                }
                // Rows are redrawn after every state broadcast so the list reflects the new
                // playback state. This line reaches recyclerView without a null check, so it
                // relies on onCreate having set it before the receiver is registered in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra is put straight into the seek bar, so it uses the same scale as
            // the bar's maximum, which updatePlaybackUi takes from getDuration. A missing extra
            // reads as 0 and shows the formatted zero time.
            if ("com.cyvivan.bolaaremusic.app.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.cyvivan.bolaaremusic.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            // An empty or missing text shows the no-track string. A non-empty text is replaced by
            // an empty title when the service is stopped and the title is not already the no-track
            // string. This keeps a stopped player blank, as the Stopped branch above does.
            if ("com.cyvivan.bolaaremusic.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                } else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
                return;
            }
            if (!"com.cyvivan.bolaaremusic.app.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cyvivan.bolaaremusic.app.broadcast.ERROR".equals(action))
            {
                // Only a non-null error message replaces the title. Because the title is stored in
                // statusText, updatePlaybackUi leaves the error in place until the title is
                // blanked or set to the no-track string.
                String message = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitleText(message);
                }
            }
        }

        public AudioServiceReceiver()
        {
            super();
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist track with the
     * files on storage and with what the playback service is doing. The activity field must be set
     * before execute(), as the cache-service connection does. doInBackground returns whether any
     * record changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio596423 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // With no playlist or no bound cache service the pass does nothing and reports no
            // change. Storage readability and download permission are each read once, before the
            // loop, and hold for the whole pass.
            if (playlist != null && activity.audioCacheService != null)
            {
                boolean cacheReadable = NetworkUtils.isStorageAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                // The service field is read once, as onDestroy may clear it while this runs.
                AudioService audioService = activity.audioService;
                if (audioService != null)
                {
                    // The service's current item is fetched only when both lists share an
                    // identity. Every later use of isCurrent is also guarded by samePlaylist, so
                    // in the other case the empty item has no effect on the result.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    // isCancelled is checked before each track, so cancel(true) from onStop ends
                    // the pass between tracks rather than after the whole list.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            // Only tracks the cache service reports as downloaded are checked
                            // against storage. A completed record whose file is missing, or whose
                            // storage cannot be read, is marked not completed, and the list is
                            // flagged for redrawing.
                            if (activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.completed)
                                {
                                    if (!(cacheReadable && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                } else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheReadable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    } else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED track is handed to the downloader only when downloads
                                // are allowed and the item is cacheable and not a live stream.
                                // Live streams and uncacheable items stay queued.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive())
                                    {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                } else
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record is then set from the live player:
                            // STREAMING when playing from a stream, PLAYING when playing
                            // otherwise, and PAUSED when paused. In any other player state the
                            // continue skips the record. For example, a paused local track gets
                            // PAUSED and the flag is set.
                            if (samePlaylist && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    if (!audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a playback service only the file checks run. Records are not moved
                    // to STOPPED or to a playing state, because nothing reports which track is
                    // current.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.completed)
                                {
                                    if (cacheReadable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        // A completed record with its file present needs no
                                        // change, so the step skips the changed flag.
                                        continue;
                                    }
                                    activity.audioCacheService.setCompleted(uri, false);
                                } else
                                {
                                    // Records that are neither completed nor in DOWNLOADED state
                                    // are left as they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheReadable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    } else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else
            if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag is boxed for the untyped AsyncTask, and onPostExecute casts it back to
            // Boolean and unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled pass never touches the UI, even if records changed. The next pass starts
            // only when the cache service connects again, which happens after the rebind in
            // onStart.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        CacheSyncTask()
        {
            super();
        }
    }

    /**
     * Handles results from the playlist-manager service. The playlist itself is not in the intent;
     * it is read from the manager's static current-playlist slot, which expandPlaylist and
     * savePlaylist also write.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean applyToService = true;
            if ("com.cyvivan.bolaaremusic.app.Audio596423.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // applyToService gates only the direct setPlaylist below. It stays true when the
                // service is bound and holds either no playlist or one with the same identity as
                // the list currently shown.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    applyToService = false;
                }
                // The saved modes are read before the field is replaced, because when no
                // preferences object is available getSaved* falls back to the modes of the current
                // playlist, and at this point that is still the old list.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loaded = Audio596423_PlaylistManager.getCurrentPlaylist();
                // A null slot leaves the shown list, the adapter and the service untouched, and
                // only the return happens.
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergeServicePlaylist runs after the new list is assigned, so its comparison
                    // with the activity's list already sees the loaded one. It may point the new
                    // list at the track the service is playing before the adapter is refreshed.
                    mergeServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // savePlaylist puts this same object in the manager's slot before starting the
                    // save, so the manager saves the list now shown, with the saved modes applied.
                    savePlaylist();
                    if (applyToService)
                    {
                        audioService.setPlaylist(playlist);
                        // startIndex is reset to 0 each time the activity hands a list to the
                        // service, here and in every other place that calls setPlaylist.
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // updatePlaybackUi may have started the blinking time. When the service is
                    // paused on this playlist the blinker is stopped again.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused && blinkAnimator != null)
                    {
                        blinkAnimator.stop();
                    }
                }
                return;
            }
            if ("com.cyvivan.bolaaremusic.app.Audio596423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist can be loaded, the manager is asked to build the list
                // again from the resource arrays. Its answer arrives as PLAYLIST_EXPANDED or
                // ERROR.
                expandPlaylist();
                return;
            }
            if ("com.cyvivan.bolaaremusic.app.Audio596423.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same adoption as for a loaded list follows, except that nothing is saved
                // here, because the expand request asks the manager to save after expanding. The
                // refresh spinner is stopped even when no list came back.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    applyToService = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expanded = Audio596423_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (applyToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            if (!"com.cyvivan.bolaaremusic.app.Audio596423.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cyvivan.bolaaremusic.app.Audio596423.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // A missing status extra is ignored. A status name that is not a PlaylistStatus
                // makes valueOf throw. ERROR_EXPANDING stops the refresh spinner that
                // expandPlaylist started.
                String status = intent.getStringExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        return;

                    default:
                        return;
                    }
                }
            }
        }

        public PlaylistManagerReceiver()
        {
            super();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.cyvivan.bolaaremusic.app.SetRingtoneService.ERROR".equals(action);
            }
        }

        public SetRingtoneReceiver()
        {
            super();
        }
    }

    /**
     * Shows an error when track information could not
     * be loaded.
     */
    static final class TrackInfoErrorTask implements Runnable {

        final Audio596423 outer;

        TrackInfoErrorTask(Audio596423 audio596423) {
            outer = audio596423;
        }

        @Override
        public final void run() {
            // Dialog 3 is the progress dialog built in onCreateDialog. removeDialog discards it,
            // so the next showDialog(3) builds a new one and onPrepareDialog starts a new lookup.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * "Audio" lower-cased gives the event name "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets field defaults and builds the callbacks that live as long as the activity: the two
     * service connections, the blinker tick and the one-second progress poll. Fields not set here
     * start at Java defaults: null, false or 0.
     */
    public Audio596423()
    {
        // -1 marks the app-name id as not yet looked up; onCreate fills it only while it is still
        // -1.
        listeningToColorIndex = -1;
        // -1 in both pending fields means no set-as-sound request is waiting. Every path that
        // completes or abandons a request writes -1 back to both.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
        playerType = PlayerType.STREAM;
        statusToast = null;
        // 0xdfffffff is white with alpha 0xdf, 223 of 255 or about 87 percent opacity.
        // applyToolbarTheme replaces both colours during onCreate when the toolbar theme resolves.
        normalIconColor = 0xdfffffff;
        activeIconColor = 0xdfffffff;
        serviceBound = false;
        serviceBindPending = false;
        ringtoneAllowed = true;
        notificationSoundAllowed = true;
        alarmSoundAllowed = true;
        shareAllowed = true;
        shareMenuEnabled = true;
        progressToggleState = false;
        // The handler is created on the thread that constructs the activity, so runnables posted
        // to it later run on that thread.
        handler = new Handler();
        // lastRotation stays -1 until onCreate reads the display rotation. autoPlayTrack of -1
        // means the launching intent asked for no specific track.
        lastRotation = -1;
        autoPlayTrack = -1;
        audioServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder)
            {
                // The service object is taken from the binder's serviceRef. The checks below allow
                // it to be null, and every later use of audioService checks for null first.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                // The bar is redrawn before the list comparison below, so it reflects the service
                // as it was at connect time.
                updatePlaybackUi();
                if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused && blinkAnimator != null)
                {
                    blinkAnimator.stop();
                }
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with an empty or absent list receives the activity's list. A
                    // non-empty list with the same identity is adopted by the activity and its
                    // adapter, so both sides share one object. A non-empty list with a different
                    // identity is left alone.
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            // setAutoStart(false) is called on each hand-over, so binding does not
                            // start playback by itself; playback starts only through the explicit
                            // autoplay below or a user action.
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    // A track number from the launching intent ("AutoPlayTrack") wins over the
                    // generic first-track autoplay. Both are cleared after one use, so rebinding
                    // does not restart playback. As in refreshPlaylistAdapter, autoplay runs only
                    // when the service is preparing, or paused on another playlist.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canAutoPlay = audioService.isPreparing() || audioService.isPaused() && !samePlaylist;
                    if (autoPlayTrack >= 0)
                    {
                        if (canAutoPlay)
                        {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else
                    if (autoPlayPending)
                    {
                        if (canAutoPlay)
                        {
                            playTrackAt(0);
                        }
                        autoPlayPending = false;
                    }
                }
                // The indicators are redrawn last, after the activity may have adopted the
                // service's list, but they read the saved preferences rather than either list.
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName)
            {
                // Only the bound flag is cleared; audioService keeps its reference.
                // serviceBindPending stays true until onStop clears it.
                serviceBound = false;
            }
        };
        cacheServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder)
            {
                // On connect the cache service is given the shared cache file through switchFile,
                // and requestMerge is called with this screen's own cache file name. Then a fresh
                // CacheSyncTask starts, with its activity set before execute as doInBackground
                // requires.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheServiceBound = true;
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.requestMerge("Audio596423_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio596423.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName)
            {
                // Clearing audioCacheService makes isCachedFileAvailable return false and makes
                // the context-menu download actions fall back to starting the cache service by
                // intent.
                cacheServiceBound = false;
                audioCacheService = null;
                cacheConnectionHandle = null;
            }
        };
        // Each blinker tick flips the current-time view between visible (0) and invisible (4), so
        // the time flashes. Invisible keeps the view's layout space, so the bar does not shift.
        // progressToggleState holds the visibility the next tick applies.
        blinkAnimator = new Blinker(new Runnable() {

            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    if (progressToggleState)
                    {
                        currentTimeView.setVisibility(0);
                    } else
                    {
                        currentTimeView.setVisibility(4);
                    }
                    progressToggleState = !progressToggleState;
                }
            }
        });
        // Polls the service once a second while it plays. Each run updates the bar and time and
        // reposts itself only if the service is still playing, so the loop ends on its own after a
        // pause or stop. A position of -1 is passed to setProgress, which ProgressBar clamps to 0,
        // and the time shows 0:00.
        progressUpdater = new Runnable() {

            @Override
            public final void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int progress = audioService.getPosition();
                        if (progress != -1)
                        {
                            seekBar.setProgress(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        } else
                        {
                            seekBar.setProgress(progress);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text. Example: title "Song", album "A", artist "B", no detail gives "Song
     * (A, B)". With only a detail "D" it gives "Song (D)". For a stream the URI is appended after
     * a space. With no title the bare URI is used. A non-empty result goes through the
     * listening_to format, and an empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                // The detail placed in parentheses after the album and artist is the item's year
                // field.
                String detail = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDetail = detail != null && detail.length() > 0;
                if (hasAlbum || hasArtist || hasDetail)
                {
                    String s = title + " (";
                    if (hasAlbum)
                    {
                        s = s + album;
                        if (hasArtist)
                        {
                            s = s + ", " + artist;
                        }
                        if (hasDetail)
                        {
                            s = s + ", " + detail;
                        }
                    } else
                    if (!hasArtist)
                    {
                        if (hasDetail)
                        {
                            s = s + detail;
                        }
                    } else
                    {
                        s = s + artist;
                        if (hasDetail)
                        {
                            s = s + ", " + detail;
                        }
                    }
                    title = s + ")";
                }
                text = audioItem.hasUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else
            {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = audioItem.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Sets a track as a system sound once external-storage write permission is held. Menu types 1,
     * 2 and 3 map to ringtone types 1, 2 and 4 (ringtone, notification and alarm, as
     * getRingtoneTypeLabel shows). The menu type doubles as the permission request code, so
     * onRequestPermissionsResult resumes the same choice.
     */
    private void setAsSoundOrRequestPermission(int type, int track)
    {
        // The pending values are stored first because the rationale dialog, the permission prompt
        // and the result callback all arrive later and read these fields instead of the arguments.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        // 0 is PackageManager.PERMISSION_GRANTED. Any other result leads to a permission request,
        // preceded by a confirm dialog when the platform says a rationale should be shown.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        // -1 is BUTTON_POSITIVE and -2 BUTTON_NEGATIVE. OK requests the
                        // permission; Cancel, any other button, or backing out clears the pending
                        // request so a later result cannot act on it.
                        switch (which)
                        {
                        case -2:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            return;

                        case -1:
                            ActivityCompat.requestPermissions(Audio596423.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingPermissionType);
                            return;

                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, type);
            return;
        }
        // Permission is already held, so the action runs at once. For example, type 3 from the
        // alarm menu entry calls setRingtoneForTrack(track, 4), which labels it as the alarm
        // sound.
        switch (type)
        {
        case 1:
            setRingtoneForTrack(track, 1);
            break;

        case 2:
            setRingtoneForTrack(track, 2);
            break;

        case 3:
            setRingtoneForTrack(track, 4);
            break;

        default:
            break;
        }
        // The pending request is cleared after running, so a later settings-screen return in
        // onActivityResult does not repeat it.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds;
     * onCreate passes 86400000 (24 hours) or 0, and onRestart passes 86400000. The answer arrives
     * at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.cyvivan.bolaaremusic.app.Audio596423.PlaylistManager.action.LOAD", null, this, Audio596423_PlaylistManager.class);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio596423_playlist.json");
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives a live-stream lookup result from the task listener. It forgets the lookup at once,
     * then posts the dialog work to the handler so the progress dialog is swapped for the info
     * dialog on the activity's thread, whichever thread delivers the result.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    String info;
                    // A null result, or the StreamInfo.empty() object compared by identity, is
                    // treated the same: the dialog shows only the item's title and description and
                    // no stream section.
                    if (streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        // A reported song title goes under the item title after a blank line. For
                        // title "Radio" and song "Tune" the dialog title is "Radio", two line
                        // separators, then "Tune".
                        if (streamInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + separator + separator + streamInfo.getSongTitle();
                        } else
                        {
                            trackInfoTitle = audioItem.title;
                        }
                        // A status of 0 reads as offline and any other value as online, followed
                        // by current and unique listeners, peak, maximum and bitrate, one per line
                        // with the platform line separator.
                        info = (new StringBuilder())
                                .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(separator)
                                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(separator)
                                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(separator)
                                .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
                    } else
                    {
                        trackInfoTitle = audioItem.title;
                        info = "";
                    }
                    trackInfoShoutcast = info;
                    // Artist, album and year are blanked so values from an earlier lookup do not
                    // reappear; onPrepareDialog hides every section whose text is empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which fills the dialog views from the
                    // trackInfo fields set above and scrolls the description to trackInfoScrollY,
                    // now 0.
                    showDialog(2);
                    isNewTrackInfoHtml(audioItem.uri);
                }
            });
        }
    }

    void stopTrackInfoLookup()
    {
        // Forgets the running lookup and its item; the task itself is not cancelled here.
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void updateTrackInfoViews()
    {
        // Only the saved scroll offset is reset, so the next prepared dialog starts at the top.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog()
    {
    }

    /**
     * Tints the shuffle button: SHUFFLE uses normalIconColor, SEQUENTIAL uses activeIconColor,
     * which applyToolbarTheme derives as a secondary foreground colour. SRC_IN paints the colour
     * onto the drawable's opaque pixels only.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = activeIconColor;
                break;

            case SHUFFLE:
                color = normalIconColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Applies the mode to the activity's list and to the service's list, reshuffling each when
        // shuffle is turned on, then updates the button, saves the mode and shows the message.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        } else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when matches does not report it equal to the
            // activity's list, so a list shared by both sides is not shuffled a second time. A
            // null activity list always lets the service list reshuffle.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.matches(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPreferences2();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // commit writes synchronously, so getSavedShuffleMode, which reads PLAYLIST_MODE
                // with SEQUENTIAL as default, sees the new value right away.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showStatusToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // OFF shows the plain repeat icon in activeIconColor, ONE_TRACK shows the repeat-one icon
        // and ALL_TRACKS the plain icon, both in normalIconColor. A mode outside these three gets
        // the plain icon in activeIconColor.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (repeatMode)
            {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = activeIconColor;
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = normalIconColor;
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = normalIconColor;
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Unlike shuffle, the service receives the repeat mode through its own setter rather than
        // through its playlist object. The activity's list is updated too, and the mode is saved
        // under REPEAT_MODE for getSavedRepeatMode.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPreferences2();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showStatusToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument (-1
        // positive, -2 negative). The cancel listener covers the back key and taps outside the
        // dialog.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only when playing is true and the service holds this screen's list;
        // otherwise play is shown. 8 is View.GONE and 0 is VISIBLE. Both buttons are looked up
        // once and then cached in their fields.
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(8);
            } else
            {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    private boolean isCachedFileAvailable(String path)
    {
        // True only when the cache service is bound, the name is non-empty, and the path the
        // service builds from it exists on disk. CacheSyncTask calls this from its background
        // thread.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
    }

    private boolean isNewTrackInfoHtml(String s)
    {
        // True for a non-null URI that differs from lastBadHtml. Because the field is volatile, a
        // write made on another thread is seen here. onPrepareDialog starts a remote lookup for a
        // live stream only when this is true.
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Used when the app may not write system settings (API 23 and up). After the user confirms, it
     * opens the system settings screen for this package with request code 50; onActivityResult
     * then checks the grant and resumes the stored type and track.
     */
    private void requestWriteSettingsPermission(int type, int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which)
                {
                case -2:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    return;

                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.cyvivan.bolaaremusic.app"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the track the service is on.
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // If the service's list does not match the activity's list but shares an identity
                // with the new list, the new list is pointed at the track the service is on. A
                // service list with a different identity makes the method return without any
                // hand-over.
                if (!servicePlaylist.matches((Object) playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is trusted only if it names the item the service
                    // reports as current. Otherwise the item is looked up in the new list, first
                    // as an item and then by URI. For example, if the service plays b.mp3 and the
                    // new list holds it at index 5, index 5 becomes current.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, from a track missing from the new list or no current item,
                    // leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied onto the new list, and savePlaybackState
                // later stores it under playerState.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // This hand-over also runs when the service had no list or its list matched the
            // activity's; only a service list of another identity skips it.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showStatusToast(String s)
    {
        // One Toast is reused, so a quick series of mode changes replaces the message instead of
        // queueing several toasts. 0 is Toast.LENGTH_SHORT. Empty or null text shows nothing.
        if (s != null && s.length() > 0)
        {
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this, "", 0);
            }
            if (statusToast != null)
            {
                statusToast.setText(s);
                statusToast.show();
            }
        }
    }

    private void applyToolbarTheme(int color)
    {
        // -1 means no colour was given. normalIconColor then comes from the toolbar theme's
        // foreground if the theme attribute resolves, and keeps its previous value if it does not.
        if (color == -1)
        {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeForegroundColor(this, theme));
                normalIconColor = color;
            }
        } else
        {
            normalIconColor = color;
        }
        // activeIconColor starts equal to the normal colour and is replaced by a secondary colour
        // when the theme exists. The playback controls and both time texts get the normal colour;
        // the shuffle and repeat buttons get the active colour.
        activeIconColor = normalIconColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            activeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeForegroundColor(this, theme), normalIconColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(normalIconColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
        {
            currentView.setTextColor(normalIconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
        {
            totalView.setTextColor(normalIconColor);
        }
    }

    private void setRingtoneForTrack(int index, int type)
    {
        // Checks run in order: external storage mounted, playlist present, valid index with an
        // item, item not a live stream, and for a ringtone (type 1) a phone radio. Each failure
        // shows a long toast (1 is LENGTH_LONG) and stops.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem;
                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                } else
                {
                    audioItem = null;
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), 1).show();
                        return;
                    }
                    if (!hasCellularRadio() && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    // The work runs in SetRingtoneService, which receives the item, the playlist's
                    // folder and the ringtone type. The outcome is broadcast as RINGTONE_SET or
                    // ERROR to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        // getRingtoneTypeLabel throws for types other than 1, 2 and 4, so only those types may
        // reach any of these toasts.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), 1).show();
    }

    private void setTotalTimeText(String s)
    {
        // The view is looked up once and cached; onStop does not clear this cache.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(s);
        }
    }

    private void playTrackAt(int index)
    {
        // The list's current index moves first, even when playback then cannot start because the
        // adapter has no item there or the service is not bound.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
        {
            // The list is handed to the service and a play intent carrying the index is sent. If
            // the service is not bound yet, the same intent also binds it and the UI updates in
            // onServiceConnected; otherwise it updates here.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi treat the title as unset and
            // take the new track's title from the service.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String s)
    {
        // The view is looked up once and cached; the blinker and resetProgressAnimation act on it
        // only after this first lookup.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(s);
        }
    }

    private String getRingtoneTypeLabel(int type)
    {
        int label;
        // Maps a ringtone type to its label: 1 is the ringtone, 2 the notification sound and 4 the
        // alarm sound. Any other value throws IllegalArgumentException.
        if (type != 4)
        {
            switch (type)
            {
            case 1:
                label = R.string.ringtone;
                break;

            case 2:
                label = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else
        {
            label = R.string.alarm_sound;
        }
        return getString(label);
    }

    private void setTrackTitleText(String s)
    {
        // statusText keeps the text even when the view is missing. It is saved in
        // onSaveInstanceState, restored in onCreate, and compared with the no-track string to
        // decide whether the service title may overwrite it.
        statusText = s;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(s);
        }
    }

    private void expandPlaylist()
    {
        // Builds a playlist from the builder with the fixed key, the saved modes and the class
        // name as id, but without track resources. It puts that list in the manager's slot and
        // asks the manager to expand it from the four resource arrays and save the result. The
        // refresh spinner runs until PLAYLIST_EXPANDED or ERROR arrives.
        Intent intent = new Intent("com.cyvivan.bolaaremusic.app.Audio596423.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio596423_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio596423/playlist_1029295_711371_596423";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.playlistId = getClass().getName();
        Audio596423_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596423_track_files);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596423_track_titles);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596423_track_descriptions);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596423_track_types);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio596423_playlist.json");
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void refreshPlaylistAdapter()
    {
        // Does nothing before onCreate has found the list view. The adapter is created on the
        // first call; later calls only swap its playlist, so scroll position and view holders are
        // kept.
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596423));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null)
        {
            // listIndex is written by savePlaybackState in onPause and before a refresh, so the
            // list reopens at the first row that was fully visible.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay runs here only when the service is already bound; otherwise onServiceConnected
        // does the same check. A requested track is tried at most once, because autoPlayTrack is
        // reset whether or not it played.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay runs only when the service is preparing, or is paused on another
                // playlist. For example, a service paused on this same list is not restarted.
                if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(0);
                }
            }
            // The generic flag is cleared after either branch, so a later refresh of the adapter
            // does not replay track 0.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPreferences2()
    {
        // Preferences under the audio activity's name hold REPEAT_MODE and PLAYLIST_MODE.
        // getPreferences(0), which is private to this activity class, holds the list position and
        // player state.
        return getSharedPreferences("com.cyvivan.bolaaremusic.app.AudioActivity", 0);
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // Reads REPEAT_MODE with OFF as default. The playlist, service and OFF fallbacks apply
        // only when no preferences object is returned. A stored name that is not a RepeatMode
        // makes valueOf throw.
        SharedPreferences preferences = getPreferences2();
        Playlist.RepeatMode repeatMode;
        if (preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else
        {
            repeatMode = null;
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        // Same scheme as the repeat mode: PLAYLIST_MODE with SEQUENTIAL as default, and the list
        // and service fallbacks only without a preferences object.
        SharedPreferences preferences = getPreferences2();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else
        {
            shuffleMode = null;
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaybackState()
    {
        // Nothing is saved before the layout manager exists. -1 from
        // findFirstCompletelyVisibleItemPosition, when no row is fully visible, is stored as 0.
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    // Player state and current index are stored only when a list exists; in the
                    // shown code they are written here and not read back.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying()
    {
        // True when the service holds a playlist with the same identity as this screen's. It says
        // nothing about whether audio is actually playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime permission for writing system settings, so writing is
        // allowed.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasCellularRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as having a radio; otherwise any phone type other than
        // 0 (PHONE_TYPE_NONE) does.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startRefreshProgress()
    {
        boolean pending;
        // Expands the refresh item's action view as a spinner when the item exists. Otherwise it
        // records that the spinner is wanted, and onCreateOptionsMenu starts it once the item has
        // been created.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else
        {
            pending = true;
        }
        refreshProgressVisible = pending;
    }

    private void resetProgress()
    {
        // The bar and time go back to zero. The seek bar is looked up here when onStop or an
        // earlier path has left the field null.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshProgress()
    {
        // The spinner flag is cleared even when no menu item exists, so a later
        // onCreateOptionsMenu does not start it.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressVisible = false;
    }

    private void updatePlaybackUi()
    {
        // The seek bar is looked up on each call, replacing the field that onStop clears. Without
        // the bar in the layout nothing at all is redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // When the service holds this list, the bar is enabled, its maximum is set to the
            // duration, the title and both times are filled, the seek listener is installed, and
            // the one-second poll starts if playing.
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is shown only when no title is shown yet, the view was
                    // dropped, or it reads no-track, so a message such as an error from the
                    // service stays on screen.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getTitle());
                    }
                    int progress = audioService.getPosition();
                    String text;
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        text = TimeFormat.format(progress);
                    } else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the service; setProgress calls from the poll and the
                // receivers arrive with fromUser false. The time text follows the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // When the service does not hold this list, the bar is disabled, everything resets to
            // 0:00 with the no-track title, the time starts blinking, and the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            resetProgressAnimation();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist()
    {
        // Puts the current list into the manager's static slot, then asks the manager to save it
        // to the JSON file; the result is broadcast as PLAYLIST_SAVED or ERROR.
        Intent intent = new Intent("com.cyvivan.bolaaremusic.app.Audio596423.PlaylistManager.action.SAVE", null, this, Audio596423_PlaylistManager.class);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio596423_playlist.json");
        Audio596423_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void resetProgressAnimation()
    {
        // Starts the blinker and makes the time visible. It acts only once the time view has been
        // looked up by setCurrentTimeText.
        if (blinkAnimator != null && currentTimeView != null)
        {
            blinkAnimator.start();
            currentTimeView.setVisibility(0);
        }
    }

    private void updateModeIndicators()
    {
        // Both indicators follow the saved preferences, not the list objects, so they match what
        // the menus show as checked.
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative positions are ignored; any other position goes to playTrackAt, which also
        // checks the adapter.
        if (index < 0)
        {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int index)
    {
        // Each entry's group id selects the action in onContextItemSelected and its item id
        // carries the track index: 6 track info (only when the item exists), 1 ringtone (only with
        // a phone radio), 2 notification sound, 3 alarm sound, 4 share.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellularRadio())
            {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed)
            {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed)
            {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio596423_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return androidHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Request code 50 is the settings screen opened by requestWriteSettingsPermission. If
        // writing is now allowed and a choice is pending, the flow resumes at the
        // storage-permission check; otherwise the pending choice is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                {
                    setAsSoundOrRequestPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the activity's list to the service and sends its play action at the
            // list's current index, or 0 without a list. Nothing happens before the service is
            // bound.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else
        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else
        if (id == R.id.prev)
        {
            // Previous and next go to the service only when it holds this list. Otherwise they
            // only move the local current index and redraw the rows, so a later play starts from
            // the moved index.
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
        } else
        if (id == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
        } else
        if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between the two modes based on the saved preference, with a toast
            // naming the new mode.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
            // toast.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                return;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                return;

            default:
                return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no track index, so the base class handles the item. Group 6
        // opens the track-info flow; every other group acts on the track at the item id.
        if (itemId != -1)
        {
            int groupId = menuItem.getGroupId();
            if (groupId != 6)
            {
                Intent intent = null;
                outer:
                switch (groupId)
                {
                case 1:
                    // For the three sound groups, write-settings access is checked first. Without
                    // it the settings screen is requested and the choice resumes in
                    // onActivityResult; with it the storage-permission step runs.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setAsSoundOrRequestPermission(1, itemId);
                            return true;
                        }
                        requestWriteSettingsPermission(1, itemId);
                        return true;
                    }
                    break;

                case 2:
                    if (notificationSoundAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setAsSoundOrRequestPermission(2, itemId);
                            return true;
                        }
                        requestWriteSettingsPermission(2, itemId);
                        return true;
                    }
                    break;

                case 3:
                    if (alarmSoundAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setAsSoundOrRequestPermission(3, itemId);
                            return true;
                        }
                        requestWriteSettingsPermission(3, itemId);
                        return true;
                    }
                    break;

                case 4:
                    if (shareAllowed)
                    {
                        // Shares the item's text from buildNowPlayingText; an empty text is
                        // replaced by a listening-to line with the app name. Missing list or item
                        // shows a toast and returns to the base class through break.
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                String text = buildNowPlayingText(audioItem);
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, listeningToColorIndex)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            }
                        } else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    switch (groupId)
                    {
                    case 11:
                        // Queues a download of a cacheable, non-live track and passes a play
                        // PendingIntent for that index as the autoplay intent, with a second
                        // PendingIntent that reloads the saved playlist. Without a bound cache
                        // service the same request is sent to AudioCacheService by intent.
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                            {
                                // Each PendingIntent takes its own code from RequestCodes.next(),
                                // so the play and reload intents are kept apart instead of one
                                // matching the other.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.cyvivan.bolaaremusic.app.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null)
                                {
                                    playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_MANAGER_PREFIX", Audio596423_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                {
                                    playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio596423_PlaylistManager.createLoadIntent(this, "Audio596423_playlist.json");
                                playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingIntent != null)
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                        break;
                                    }
                                    Intent downloadIntent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                return true;
                            }
                        }
                        break outer;

                    case 12:
                        // Requests a download without autoplay, through the bound cache service
                        // or, when it is not bound, by an intent to AudioCacheService.
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.requestDownload(audioItem.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break outer;

                    case 13:
                        // Cancelling needs a bound cache service; without one the item falls
                        // through and the method returns true.
                        if (playlist != null && audioCacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break outer;

                    case 14:
                    case 15:
                        playTrackAt(itemId);
                        break;

                    case 16:
                        // Pause and stop act only when the service holds this list and the chosen
                        // row is its current track, so a menu on another row does nothing.
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break outer;

                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break outer;

                    case 18:
                        // Resets the track's saved progress to 0. For the current track the
                        // service also seeks to 0. Without a bound cache service a row that is not
                        // current is left alone and nothing is redrawn.
                        if (audioService != null && playlist != null)
                        {
                            boolean reset = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null)
                                {
                                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                }
                                reset = true;
                            } else
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                reset = true;
                            }
                            if (reset)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break outer;

                    case 19:
                        // Deletes the cached copy through the bound service, or by intent to
                        // AudioCacheService when it is not bound.
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.deleteCache(audioItem.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break outer;

                    default:
                        return super.onContextItemSelected(menuItem);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            } else
            if (playlist != null)
            {
                // Stores the item and shows dialog 3; onPrepareDialog starts the lookup for
                // pendingTrackItem, and the result replaces the progress dialog with dialog 2.
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    audioItem.type.isLive();
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // Inflates the control bar from a stub, wires the buttons, sets up the list, restores
        // track-info and title state from a saved bundle, then gets the list: from the manager
        // when the track list is expandable, otherwise built straight from the resource arrays.
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio596423_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own layout file
            // instead of taking one from the stub.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(8);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // findViewById is not null-checked here, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (listeningToColorIndex == -1)
        {
            listeningToColorIndex = AppInfo.getAppNameId(this);
        }
        boolean trackInfoPending;
        if (bundle != null)
        {
            // A saved pending item also counts as a pending track-info request, even when the
            // dialog flag was false.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            refreshProgressVisible = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            // AutoPlayTrack names a track to play once, when the service is ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else
        {
            fromNotification = false;
        }
        // Generic autoplay of track 0 is armed only on a fresh start not launched from a
        // notification, so recreation after rotation or a notification tap does not restart
        // playback.
        autoPlayPending = bundle == null && !fromNotification;
        // If the manager is not already working on this list, it is loaded or built here.
        // Otherwise the activity waits for the manager's broadcast and only restores the refresh
        // state.
        if (!Audio596423_PlaylistManager.isLoading(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio596423_track_types, R.array.Audio596423_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // While track info is shown or pending, 0 is passed as the maximum age instead of
                // 86400000 ms (24 hours).
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else
            {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio596423/playlist_1029295_711371_596423";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio596423_track_files, R.array.Audio596423_track_titles, R.array.Audio596423_track_descriptions, R.array.Audio596423_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                // A list built from resources is complete at once, so the adapter is created here
                // without any broadcast.
                refreshPlaylistAdapter();
            }
        } else
        {
            if (bundle == null)
            {
                // Without a saved bundle the two refresh flags are computed fresh; with one they
                // were already restored above.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio596423_track_types, R.array.Audio596423_track_files);
            }
            if (Audio596423_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            lastRotation = defaultDisplay.getRotation();
        }
        // Colours are derived from the theme until onToolbarSwatchReady supplies a text colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 is the track-info dialog around a view kept in trackInfoView for
        // onPrepareDialog; OK and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate
        // progress dialog whose cancel cancels the running lookup.
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialogInterface, int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    showingTrackInfo = false;
                }
            }).create();

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar (2 is SHOW_AS_ACTION_ALWAYS) with a share
        // icon.
        if (shareMenuEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(2);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for an expandable list. A spinner requested before the menu
        // existed is started now that the item can take it.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressVisible)
            {
                startRefreshProgress();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any lookup and stops the blinker. Clearing audioService makes late broadcasts
        // and posted callbacks skip every call on the service.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkAnimator != null)
        {
            blinkAnimator.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled;
        switch (menuItem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, 1).show();
            handled = true;
            break;

        case R.id.refresh:
            // The list position is saved before re-expanding, so refreshPlaylistAdapter scrolls
            // back to it when the expanded list arrives.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            // The repeat menu entries count as handled only when a list exists; without one they
            // pass to the base class and the mode is not changed.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share:
            String text = "";
            // With a track in the service, the text is a listening-to line from the service title
            // (skipped if it reads no-track), plus the URI for URL items. Otherwise it comes from
            // the list's current item.
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasUrl())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else
            if (playlist != null && playlist.currentIndex() != -1)
            {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            // An empty text is replaced by a listening-to line with the app name, so the share
            // intent always carries some text.
            String shareText = text.length() == 0
                    ? getString(R.string.listening_to, AppInfo.getAppName(this, listeningToColorIndex)) : text;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            // The shuffle entries change the mode and then still go to the base class, because
            // handled stays false.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        // Saves the list position and playback state each time the activity leaves the foreground.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each optional section (artist, album, year, stream metadata, description)
        // is shown with its heading and divider when its text is non-empty, and hidden with GONE
        // otherwise.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty or missing title shows the no-title string.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout, when the scroll view
                            // knows its content height; scrolling at once would be clamped to the
                            // old height.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(8);
                    }
                }
                return;
            }
        } else
        if (id == 3)
        {
            // Dialog 3 starts the lookup for pendingTrackItem. Live streams use
            // RemoteTrackInfoTask unless their URI equals lastBadHtml, assets are read through an
            // AssetFileDescriptor, and other items go through StreamInfoTask.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null)
            {
                if (audioItem.type.isLive())
                {
                    if (isNewTrackInfoHtml(audioItem.uri))
                    {
                        pendingTrackItem = audioItem;
                        RemoteTrackInfoTask.Listener liveListener = new RemoteTrackInfoTask.Listener() {

                            @Override
                            public final void onStreamInfo(StreamInfo info)
                            {
                                showTrackInfo(audioItem, info);
                            }
                        };
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(liveListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {
                            audioItem.uri
                        });
                        return;
                    }
                    // A live stream whose URI equals lastBadHtml skips the remote request and
                    // shows the dialog with empty stream info.
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                pendingTrackItem = audioItem;
                TrackInfoListener listener = new TrackInfoListener() {

                    @Override
                    public final void onTrackInfo(TrackInfo info)
                    {
                        // Non-live results go through TrackInfoLoadedListener, which is given this
                        // activity and the item.
                        new TrackInfoLoadedListener(Audio596423.this, audioItem).onTrackInfo(info);
                    }
                };
                // Assets are opened through the playlist folder when it is set. Example: folder
                // "audio" and URI "a.mp3" give "audio/a.mp3". A playlist not yet loaded after
                // recreation gives no folder.
                if (audioItem.isAsset())
                {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String uri = audioItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the lookup is forgotten, and the dialog
                        // removal and toast are posted so they run after onPrepareDialog has
                        // returned.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    Toast.makeText(Audio596423.this, R.string.track_error_getting_audio_info, 0).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are read from their URI by
                // StreamInfoTask.
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[] {
                    audioItem.uri
                });
                return;
            }
            // No pending item, for example after the lookup was cleared, removes the progress
            // dialog and shows an error toast.
            if (handler != null)
            {
                handler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                        Toast.makeText(Audio596423.this, R.string.track_error_getting_track_info, 0).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the shuffle and repeat submenu entries that match the saved modes; a repeat mode
        // other than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the menu types from setAsSoundOrRequestPermission. A grant maps them to
        // ringtone types 1, 2 and 4 for the stored track; a denial does nothing.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == 0)
            {
                setRingtoneForTrack(pendingPermissionTrack, 1);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == 0)
            {
                setRingtoneForTrack(pendingPermissionTrack, 2);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == 0)
            {
                setRingtoneForTrack(pendingPermissionTrack, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Pending values are cleared for every code, including those passed to the base class.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For an expandable list, the manager's last status decides: EXPANDED expands again from
        // resources, SAVED reloads with a 24-hour maximum age, and any other status does nothing.
        if (playlistIsExpandable)
        {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio596423_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Saves the track-info state, refresh state and title under the keys onCreate reads back,
        // so a recreated activity reopens the dialog or resumes the lookup.
        if (pendingTrackItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The open dialog's scroll offset is captured now, since its view is discarded with the
        // activity.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The bound and pending flags keep repeated starts from binding twice. The playback
        // service is bound with a START intent; the pending flag stays true until onStop.
        if (!serviceBound && !serviceBindPending)
        {
            serviceBindPending = true;
            Intent intent = new Intent("com.cyvivan.bolaaremusic.app.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBindPending)
        {
            // The bind result becomes the pending flag, so a failed cache bind is not unbound in
            // onStop.
            cacheServiceBindPending = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.cyvivan.bolaaremusic.app.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            // The receivers are created fresh here and unregistered in onStop, so each is
            // registered at most once per start.
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.cyvivan.bolaaremusic.app.Audio596423.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.Audio596423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.Audio596423.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.Audio596423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.Audio596423.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // The bar is redrawn after the receivers are registered, from whatever service is still
        // referenced; the new connection redraws it again.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving.
        if (playlistIsExpandable && !Audio596423_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            // cancel(true) makes a running cache pass stop between tracks and skip its UI update.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound || cacheServiceBindPending)
        {
            // Unbinding also covers a bind still pending, and both flags are cleared so onStart
            // binds again.
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindPending = false;
        }
        // A bind still pending is undone too. Unbinding clears both flags, so onStart binds again.
        if (serviceBound || serviceBindPending)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next updatePlaybackUi and setTrackTitleText look them up
        // again; the spinner is stopped and its flag cleared.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means no colour: the bar background stays as it is, and the text colour is still
        // passed on, where -1 again falls back to the theme.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker androidHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitleText; kept across recreation and compared with the no-track
     * string.
     */
    private String statusText;
    /**
     * Null until the playback connection delivers the service, and again after onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache-service bound flag and bind-pending flag; onStop unbinds when either is set and clears
     * both.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindPending;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the track-info dialog, restored by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; saved in the bundle so the lookup resumes after
     * recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, cancelled when dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;
    /**
     * Whether the track resources describe a list the manager must expand; saved across
     * recreation.
     */
    private boolean playlistIsExpandable;
    /**
     * Armed in onCreate for a fresh start, cleared after the first autoplay check with a bound
     * service.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner should start once the refresh menu item exists.
     */
    private boolean refreshProgressVisible;
    /**
     * Whether the options menu keeps the refresh item; set for expandable lists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The list shown and, when identities match, the same object the service plays.
     */
    private Playlist playlist;
    private AudioCacheApi cacheConnectionHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * App-name id from AppInfo used in fallback share text; -1 until onCreate.
     */
    int listeningToColorIndex;
    /**
     * Pending set-as-sound request, as menu type and track index; -1 when none.
     */
    private int pendingPermissionType;
    private int pendingPermissionTrack;
    private PlayerType playerType;
    private Toast statusToast;
    /**
     * Tint for controls and texts, and the secondary tint for the shuffle and repeat buttons.
     */
    private int normalIconColor;
    private int activeIconColor;
    /**
     * Playback-service bound flag and bind-pending flag, both cleared in onStop.
     */
    private boolean serviceBound;
    private boolean serviceBindPending;
    /**
     * Menu switches, all true from the constructor; no shown code changes them.
     */
    private boolean ringtoneAllowed;
    private boolean notificationSoundAllowed;
    private boolean alarmSoundAllowed;
    private boolean shareAllowed;
    private boolean shareMenuEnabled;
    /**
     * Visibility the next blinker tick applies to the time: true makes it visible.
     */
    private boolean progressToggleState;
    private final Handler handler;
    private int lastRotation;
    /**
     * Track index to autoplay once from the launching intent; -1 when none.
     */
    private int autoPlayTrack;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private Blinker blinkAnimator;
    /**
     * The one-second position poll, reposted by itself while the service plays.
     */
    private Runnable progressUpdater;
}
