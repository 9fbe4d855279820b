/*
 * Drives a playlist screen: it builds or loads a list of tracks, shows it in a RecyclerView, and
 * forwards play, pause, seek, previous, next, shuffle and repeat actions to a bound AudioService.
 * onStart binds AudioService and AudioCacheService and registers local receivers for player,
 * ringtone and playlist-manager broadcasts; onStop releases each of them. Loading, saving and
 * expanding go through Audio598705_PlaylistManager, which hands lists back through its static
 * last-playlist slot when a broadcast arrives; the receiver then pushes the list to the adapter
 * and, where it matches, to the service. Context menu actions set a track as a system sound after
 * a permission chain, share it, manage its cached copy, or show a track info dialog filled by a
 * background lookup. Shuffle and repeat choices are read from a named preferences file before any
 * playlist or service value.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is its own click, row-click and context-menu listener, so refreshPlaylistAdapter
 * passes this same instance to PlaylistAdapter three times.
 */
public class Audio598705 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares one ParentChecker; isParentReachable is the only code here
     * that calls it, with the theme name "material".
     */
    private static ParentChecker themeHelper = new ParentChecker();

    private int toolbarColor;
    /**
     * -1 means not yet set; onCreate replaces it with AppInfo.getAppNameId, and the value is later
     * passed to AppInfo.getAppName to build the fallback share text.
     */
    int themeColor = -1;
    /**
     * Holds the context menu group (1 ringtone, 2 notification, 3 alarm) while a permission
     * request or the write-settings screen is outstanding; -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Row index paired with pendingRingtoneType; the two are always set and reset together.
     */
    private int pendingTrack = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private TextView titleView;
    /**
     * Mirrors the text last passed to setTitleText, even when the view is missing. It survives
     * recreation under "StatusText" and is compared with the no_track string to decide whether the
     * title may be overwritten.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private Toast toast = null;
    /**
     * Display rotation recorded once in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Starting colour for the transport buttons, title and time texts; applyThemeColors replaces
     * it once the toolbar theme or swatch is known.
     */
    private int iconColor = -536870913;
    /**
     * Colour for the shuffle and repeat indicators in their inactive state; applyThemeColors
     * derives it from iconColor.
     */
    private int tintColor = -536870913;

    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * These four flags gate both the context menu entries added in populateContextMenu and the
     * matching branches in onContextItemSelected, so turning one off removes the entry and ignores
     * the action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareOptionVisible = true;

    /**
     * Flipped on every run of the blinker's runnable, so currentTimeView alternates between
     * visible and invisible while paused.
     */
    private boolean blinkVisible = false;
    private Blinker titleBlinker;
    /**
     * Created in the field initialiser, so it posts to the looper of the thread that constructs
     * the activity; the track info code posts its dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu replays the request once the refresh item is found.
     */
    private boolean actionProgressPending;
    /**
     * Decides whether the refresh item stays in the options menu; true only for playlists that can
     * be expanded.
     */
    private boolean refreshActionPending;
    /**
     * Null until the options menu is created, and again when the refresh item is removed.
     */
    private MenuItem refreshItem;

    /**
     * True while dialog 2 is meant to be visible; the OK button and cancel of that dialog clear
     * it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved with the instance state and restored by posting
     * scrollTo after the dialog is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null in the saved state means a lookup was in flight
     * when the activity was torn down.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status lookup returned nothing; hasNewHtml compares
     * against it so that stream is not queried again.
     */
    volatile String lastBadHtml;

    /**
     * True on a fresh launch that did not come from a notification; cleared once the first play
     * attempt is decided.
     */
    private boolean autoPlayPending;
    /**
     * Row index from the "AutoPlayTrack" launch extra, or -1; it takes precedence over
     * autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Background pass that brings each row's cache record in line with the files on disk and with
     * the service's player state. The activity field must be assigned before execute, since
     * doInBackground reads everything through it. Only onPostExecute touches views.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio598705 activity;

        @Override
        protected Boolean doInBackground(Void... args) {
            // Becomes true when any record changes, which tells onPostExecute to redraw the list.
            boolean listUpdated = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Both the playlist and a bound cache service are needed; without them the pass
            // changes nothing and returns false.
            if ((playlist != null) && (activity.cacheService != null)) {
                // Despite its name, onWifi holds isStorageAvailable and decides whether cached
                // files may count as present; onNetwork holds isDownloadAllowed and decides
                // whether queued downloads are restarted.
                final boolean onWifi = NetworkUtils.isStorageAvailable();
                final boolean onNetwork = NetworkUtils.isDownloadAllowed();

                if (audioService != null) {
                    // Only rows of the list the service is actually playing may be marked as
                    // playing, streaming or paused.
                    boolean playingCurrent =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // A placeholder rather than null, so isSameAs always has an item to compare
                    // with when another playlist is playing. isCurrent counts only together with
                    // playingCurrent.
                    AudioItem currentItem = AudioItem.empty();
                    // The service's current item is compared only when it belongs to this list;
                    // otherwise the placeholder stays.
                    if (playingCurrent) {
                        currentItem = audioService.getCurrentItem();
                    }

                    final int count = playlist.size();
                    // The loop checks isCancelled on every row, so onStop's cancel ends a long
                    // pass early; null rows are skipped.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String url = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        if (activity.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            // A record marked complete whose file is gone, or any complete record
                            // while storage is unavailable, is marked incomplete again. Example:
                            // storage unavailable turns every completed row back to incomplete in
                            // one pass.
                            if (cacheItem.completed) {
                                if (!(onWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setCompleted(url, false);
                                    listUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setCompleted(url, true);
                                } else {
                                    activity.cacheService.setStatus(url,
                                            CacheItem.CacheState.NONE);
                                }
                                listUpdated = true;
                            }

                            CacheItem.CacheState currentState = cacheItem.state;

                            // Queued rows restart their download only when downloads are allowed,
                            // and only for cacheable items that are not live streams.
                            if (onNetwork && (currentState == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLive()) {
                                    activity.cacheService.requestDownload(item.uri);
                                }
                            } else if (((currentState == CacheItem.CacheState.PLAYING) ||
                                    (currentState == CacheItem.CacheState.STREAMING)) &&
                                    (!playingCurrent || !isCurrent)) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                listUpdated = true;
                            }
                        }

                        // The current row's status follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused; any other service state leaves the record
                        // as it is.
                        if (playingCurrent && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url,
                                            CacheItem.CacheState.PLAYING);
                                }
                                listUpdated = true;
                            } else if (audioService.isPaused()) {
                                activity.cacheService.setStatus(url,
                                        CacheItem.CacheState.PAUSED);
                                listUpdated = true;
                            }
                        }
                    }
                } else {
                    // With no service bound only the file checks run, so no row is marked playing,
                    // paused or stopped here.
                    final int count = playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String url = item.uri;

                        if (activity.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            if (cacheItem.completed) {
                                if (!(onWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setCompleted(url, false);
                                    listUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setCompleted(url, true);
                                } else {
                                    activity.cacheService.setStatus(url,
                                            CacheItem.CacheState.NONE);
                                }
                                listUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed result handed to onPostExecute on the main thread.
            return new Boolean(listUpdated);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled pass never touches the adapter; otherwise the whole data set is redrawn
            // rather than single rows.
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True from the bindService call until onStop; together with serviceBound it prevents a second
     * bind in onStart and tells onStop to unbind.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    /**
     * Taken from bindService's return value, so a failed bind leaves it false and onStop skips the
     * unbind.
     */
    private boolean cacheBound;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheSession;

    /**
     * On connect it takes the service from the binder, refreshes the player views and restarts the
     * pause blinker when the service is paused on this list. It then reconciles the service's
     * playlist with this screen's and decides any pending autoplay.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    ServiceBinder binder = (ServiceBinder) service;

                    audioService = (AudioService) binder.serviceRef.get();
                    serviceBound = true;
                    updatePlayerUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }

                    if ((playlist != null) && (audioService != null)) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        // A service with no list, or an empty one, is handed this screen's list
                        // without autostart.
                        if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                        } else {
                            // When the service already plays the same list, this screen adopts the
                            // service's instance, so its current index and player state show in
                            // the rows; a different list is left untouched.
                            if (playlist.isSamePlaylist(currentPlaylist)) {
                                playlist = currentPlaylist;
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                                    playlistAdapter.setPlaylist(currentPlaylist);
                                }
                            }
                        }

                        // A track index from the launch intent takes precedence over the general
                        // autoplay request, which starts at row 0. Either plays only if the service
                        // reports active, or is paused on a different list. Both are cleared so a
                        // later reconnect does not start playback again.
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (autoPlayTrack >= 0) {
                            if (audioService.isActive() ||
                                    (audioService.isPaused() && !samePlaylist)) {
                                playTrack(autoPlayTrack);
                            }
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            if (audioService.isActive() ||
                                    (audioService.isPaused() && !samePlaylist)) {
                                playTrack(0);
                            }
                            autoPlayPending = false;
                        }
                    }

                    // Indicators are redrawn from the stored modes once the service is available.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Only the bound flag is cleared; audioService keeps its last reference until
                    // onDestroy.
                    serviceBound = false;
                }
            };
    /**
     * On connect the cache service is pointed at "audio_cache.dat", asked to merge in this
     * screen's own cache file, and a fresh CacheSyncTask is started; onStop cancels that task.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    ServiceBinder binder = (ServiceBinder) service;

                    cacheService = (AudioCacheService) binder.serviceRef.get();
                    cacheBound = true;
                    cacheService.switchFile("audio_cache.dat");
                    cacheService.requestMerge("Audio598705_cache.dat");
                    cacheTask = new CacheSyncTask();
                    cacheTask.activity = Audio598705.this;
                    cacheTask.execute();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    cacheBound = false;
                    cacheService = null;
                    cacheSession = null;
                }
            };

    private Runnable progressUpdater;

    /**
     * Builds the two runnables the screen reuses: the seek bar updater and the pause blinker.
     */
    public Audio598705() {
        // Runs once a second while the service reports playing and stops rescheduling itself as
        // soon as it does not, so pausing ends the updates without an explicit cancel. A position
        // of -1 shows "0:00"; ProgressBar clamps the negative progress to 0.
        progressUpdater =
                new Runnable() {
                    @Override
                    public void run() {
                        if ((audioService != null) && (seekBar != null)) {
                            int pos = audioService.getPosition();
                            if (pos != -1) {
                                seekBar.setProgress(pos);
                                setCurrentTimeText(TimeFormat.format(pos));
                            } else {
                                seekBar.setProgress(pos);
                                setCurrentTimeText("0:00");
                            }

                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                };

        // Each run of the wrapped runnable toggles the current time between visible and invisible;
        // clearTitleBlink stops it and leaves the time visible.
        titleBlinker =
                new Blinker(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (currentTimeView != null) {
                                    if (blinkVisible) {
                                        currentTimeView.setVisibility(View.VISIBLE);
                                    } else {
                                        currentTimeView.setVisibility(View.INVISIBLE);
                                    }

                                    blinkVisible = !blinkVisible;
                                }
                            }
                        });
    }

    /**
     * Joins the parts and lowercases them, giving "audio_event".
     */
    private static String buildEventName() {
        StringBuilder builder = new StringBuilder();

        builder.append("Audio");
        builder.append("_");
        builder.append("event");

        return builder.toString().toLowerCase();
    }

    /**
     * Builds the share text for a row. Artist, album and year follow the title in parentheses,
     * comma separated in that order, with empty ones skipped; the url follows after a space when
     * the item has one. Example: title "Song", artist "Band", no album, year "1999" and url u give
     * "Song (Band, 1999) u". Without a title only the url is used. A non-empty result passes
     * through the listening_to format string; an empty one is returned as "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;

                        if (haveAlbum) {
                            title += (", " + album);
                        }

                        if (haveYear) {
                            title += (", " + year);
                        }
                    } else if (haveAlbum) {
                        title += album;

                        if (haveYear) {
                            title += (", " + year);
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                nowPlayingText = title;

                if (item.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                nowPlayingText = item.uri;
            }
        }

        return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; callers pass only the ringtone,
     * notification and alarm constants, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return (getString(resId));
    }

    // The request type is the context menu group: 1 ringtone, 2 notification sound, 3 alarm sound.
    private void requestSoundPermission(int type, int track) {
        pendingRingtoneType = type;
        pendingTrack = track;

        // External storage write permission is checked first. If the system wants a rationale, the
        // dialog's OK requests the permission with pendingRingtoneType as the request code, so
        // onRequestPermissionsResult can switch on groups 1 to 3; Cancel or dismissal clears the
        // pending values.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio598705.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrack = -1;
                            }
                        });
                return;
            }

            // Without a rationale the request is made directly with the group as request code, and
            // the work continues in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // Permission already held: the group number is turned into the RingtoneManager type and
        // the sound is set at once.
        switch (type) {
            case 1:
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(track, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRingtoneType = -1;
        pendingTrack = -1;
    }

    /**
     * Shows the write-settings explanation and, on OK, opens the system write-settings page for
     * this package with request code 50. The pending values stay set so onActivityResult can
     * continue with requestSoundPermission; Cancel or dismissal clears them.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingRingtoneType = type;
        pendingTrack = track;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.cyvivan.bolaaremusic.app"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Checks each precondition in turn and shows a toast naming the failure: external storage
     * mounted, a playlist, a valid row, not a live stream, and phone capability for the ringtone
     * type only. When all pass, SetRingtoneService receives the item, the playlist folder and the
     * type; notification and alarm sounds are allowed without telephony.
     */
    private void setRingtone(final int track, final int type) {
        String extStorageState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                final AudioItem selectedItem =
                        (playlist.isValidIndex(track) ? playlist.getItem(track) : null);

                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean supported = true;

                        if (!hasTelephony()) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                supported = false;
                            }
                        }

                        if (supported) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.AUDIO_ITEM",
                                    selectedItem);
                            intent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The list travels through the manager's static last-playlist slot rather than the intent;
     * only the action and file name go in the extras.
     */
    private void savePlaylist() {
        final Intent request =
                new Intent("com.cyvivan.bolaaremusic.app.Audio598705.PlaylistManager.action.SAVE", null, this,
                        Audio598705_PlaylistManager.class);

        request.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME",
                "Audio598705_playlist.json");
        Audio598705_PlaylistManager.setLastPlaylist(playlist);
        startService(request);
    }

    /**
     * Asks the manager to read the saved playlist file; maxAgeMs goes with it, and onCreate passes
     * 0 or 86400000, which is 24 hours. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMs) {
        final Intent request =
                new Intent("com.cyvivan.bolaaremusic.app.Audio598705.PlaylistManager.action.LOAD", null, this,
                        Audio598705_PlaylistManager.class);

        request.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME",
                "Audio598705_playlist.json");
        request.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(request);
    }

    /**
     * Builds a playlist carrying only the key, expand mode, stored shuffle and repeat modes and
     * this class name as id, parks it in the manager's static slot, and sends the resource array
     * ids for files, titles, descriptions and types. The refresh spinner started here stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent request = new Intent("com.cyvivan.bolaaremusic.app.Audio598705.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio598705_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.key = "Audio598705/playlist_1029295_711371_598705";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio598705_PlaylistManager.setLastPlaylist(builder.build());
        request
                .putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio598705_track_files);

        request.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio598705_track_titles);

        request.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio598705_track_descriptions);

        request.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio598705_track_types);

        request.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME",
                "Audio598705_playlist.json");
        request.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(request);
        startRefreshProgress();
    }

    /**
     * Expands the refresh item's action view as the progress indicator, or records the request
     * when the options menu has not been created yet.
     */
    private final void startRefreshProgress() {
        if (refreshItem == null) {
            actionProgressPending = true;
        } else {
            MenuItemCompat.expandActionView(refreshItem);
            actionProgressPending = false;
        }
    }

    /**
     * Collapses the indicator when the item exists and always clears the pending request.
     */
    private final void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        actionProgressPending = false;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the scroll position saved by savePlaybackState and decides any pending autoplay, the same
     * way the player connection does, so whichever of the two finds both a playlist and a service
     * first starts playback.
     */
    private final void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio598705));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences is keyed to this activity class, unlike the named file used for shuffle
        // and repeat modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A fixed, named preferences file holding the PLAYLIST_MODE and REPEAT_MODE entries.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.cyvivan.bolaaremusic.app.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins whenever the preferences exist, with SEQUENTIAL as default; valueOf
     * throws for an unknown name rather than returning null. The playlist and service fallbacks
     * are reached only when getActivityPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getActivityPreferences();

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getActivityPreferences();

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * player state and current index when a playlist exists. commit writes synchronously; onPause
     * and the refresh action call it.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.currentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. Example: a device reporting
     * PHONE_TYPE_NONE gets false, which hides the ringtone menu entry and blocks the ringtone type
     * in setRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return ((manager == null) ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * The same click listener serves OK and Cancel and switches on the button id; back or tapping
     * outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create();

        dialog.show();
    }

    /**
     * True for a non-null uri that differs from the last stream whose lookup came back empty.
     */
    private boolean hasNewHtml(String html) {
        boolean hasNew = (html != null) && (!html.equals(lastBadHtml));
        return (hasNew);
    }

    /**
     * Resolves the stored file name through the cache service's path; false whenever the service
     * is gone or the name is empty.
     */
    private boolean cachedFileExists(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * A defaultColor of -1 asks for the colour to be derived from the toolbar theme; without that
     * theme attribute iconColor keeps its previous value. tintColor becomes the theme's secondary
     * colour derived from iconColor, or iconColor itself. onCreate calls this with -1 and
     * onToolbarSwatchReady with the swatch text colour.
     */
    private void applyThemeColors(int defaultColor) {
        int actionIconColorResId;

        if (defaultColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) // check the toolbar theme
            {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeForegroundColor(this, toolbarTheme));
                iconColor = defaultColor;
            }
        } else {
            iconColor = defaultColor;
        }

        tintColor = iconColor;
        actionIconColorResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (actionIconColorResId != 0) // check the toolbar theme
        {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeForegroundColor(this, actionIconColorResId),
                    iconColor);
        }

        ImageView playIndicator;
        playIndicator = (ImageView) findViewById(R.id.play);

        if (playIndicator != null) {
            playIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        playIndicator = (ImageView) findViewById(R.id.pause);

        if (playIndicator != null) {
            playIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(iconColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }

        ImageView buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView statusIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (statusIcon != null) {
            statusIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        statusIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (statusIcon != null) {
            statusIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }
    }

    /**
     * Looks the view up only once and caches it; onStop and playTrack null some cached views so
     * they are found again.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is recorded before the view check, so it stays current even when the title view
     * is absent.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Playing is shown only when this screen's list is the one in the service, and exactly one of
     * play or pause is visible. Example: the service plays another list, so play stays visible
     * even though audio is running.
     */
    private void updatePlayPauseButtons(boolean play) {
        play = (play && isPlayingCurrentPlaylist());
        int playVis;
        int pauseVis;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (play) {
                playVis = View.GONE;
            } else {
                playVis = View.VISIBLE;
            }

            playButton.setVisibility(playVis);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (play) {
                pauseVis = View.VISIBLE;
            } else {
                pauseVis = View.GONE;
            }

            pauseButton.setVisibility(pauseVis);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses iconColor as the active colour; SEQUENTIAL and
     * any other value reset the drawable and use the dimmer tintColor.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton actionView;
        actionView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (actionView == null) {
            return;
        }

        int actionColor;

        switch (mode) {
            case SEQUENTIAL:
                actionView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                actionColor = tintColor;
                break;

            case SHUFFLE:
                actionColor = iconColor;
                break;

            default:
                actionView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                actionColor = tintColor;
                break;
        }

        actionView.setColorFilter(actionColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The mode is applied to the local list, which is shuffled when turning shuffle on, and then
     * to the service's list. The second shuffle is skipped when the service's list matches the
     * local one. The mode is persisted and the toast shown only for non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = null;

        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean canShuffle = ((playlist == null) || !currentPlaylist.matches(playlist));

                if (canShuffle) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getActivityPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon in iconColor,
     * ALL_TRACKS the plain icon in iconColor; any other value falls back to the OFF look.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView actionView;
        actionView = (ImageView) findViewById(R.id.indicator_repeat);

        if (actionView == null) {
            return;
        }

        int actionColor;

        switch (mode) {
            case OFF:
                actionView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                actionColor = tintColor;
                break;

            case ONE_TRACK:
                actionView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                actionColor = iconColor;
                break;

            case ALL_TRACKS:
                actionView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                actionView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                actionColor = iconColor;
                break;

            default:
                actionView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                actionColor = tintColor;
                break;
        }

        actionView.setColorFilter(actionColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service, the local list and the stored preference all receive the new mode, so
     * getRepeatMode and the service agree afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getActivityPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * The blinker is stopped only when the time view has been found, so the view is never left
     * invisible by it.
     */
    private void clearTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The local list's cursor moves even without a service; the item comes from the adapter, so an
     * index the adapter cannot resolve plays nothing. With a service, the whole list is handed
     * over and a play intent carries the row index; the service is bound after starting if it was
     * not already.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            audioItem = (AudioItem) playlistAdapter.getItem(trackIndex);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                final Intent audioIntent =
                        new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                audioIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", trackIndex);

                startService(audioIntent);
                // Nulled so the next setTitleText looks the title view up again.
                titleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * True only when the service holds a list that isSamePlaylist accepts as this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Called from the stream lookup listener. The work is posted to the handler, which removes
     * waiting dialog 3, fills the info fields and opens dialog 2. Example: item title "Radio" with
     * song title "X" gives "Radio", two line separators, then "X". Real stream info adds a block
     * of online status, listeners, peak, max and bitrate.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if ((info != null) && (info != StreamInfo.empty())) {
                        String separator = System.getProperty("line.separator");

                        trackInfoTitle =
                                (info.getSongTitle().length() > 0) ? item.title + separator + separator +
                                        info.getSongTitle()
                                        : item.title;
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Drops the task and item so no lookup is considered in flight.
     */
    void stopTrackInfoLookup() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
    }

    /**
     * A listener that keeps its own reference to the activity and item; it shows the item's title
     * with artist, album and year from the result, or empty strings when the result is null.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        final Audio598705 owner;
        final AudioItem item;
        TrackInfoCallback(Audio598705 owner, AudioItem item) { this.owner = owner; this.item = item; }
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);
            owner.stopTrackInfoLookup();
            owner.trackInfoTitle = item.title;
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            }
            else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.prepareTrackInfoDialog();
            owner.showDialog(2);
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @SuppressWarnings("unused")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither result needs any handling here.
            if ("com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cyvivan.bolaaremusic.app.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist-manager results. A loaded or expanded list takes the stored shuffle and
     * repeat modes, is reconciled with the service, shown in the adapter and, when loaded, saved
     * again. A failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status = null;

            if ("com.cyvivan.bolaaremusic.app.Audio598705.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: the service gets the new list only when
                // it has none or already plays the same list as the old one.
                boolean autostart = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                final Playlist loadedList = Audio598705_PlaylistManager.getLastPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    reapplyPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (autostart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }

                // The loaded case ends here, so the later checks see only the other actions.
                return;
            }

            // Nothing usable on disk, so the list is rebuilt from the resource arrays.
            if ("com.cyvivan.bolaaremusic.app.Audio598705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.cyvivan.bolaaremusic.app.Audio598705.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same ownership test as the loaded case, again taken before the field changes.
                boolean autostart = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                final Playlist expandedList = Audio598705_PlaylistManager.getLastPlaylist();

                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    reapplyPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (autostart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager returned no list, so the spinner never stays on after
                // this broadcast.
                stopRefreshProgress();
            } else if ("com.cyvivan.bolaaremusic.app.Audio598705.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cyvivan.bolaaremusic.app.Audio598705.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                        intent.getStringExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus; only ERROR_EXPANDING
                    // has an effect, stopping the spinner.
                    status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts without acting on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the controls. Every broadcast is ignored while the service
     * plays a different list, so another screen's playback never shows here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.cyvivan.bolaaremusic.app.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.STATE");
                intent.getIntExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or unknown.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {
                    // Preparing: the title comes from the service, pause is shown, blinking stops
                    // and the position resets to 0.
                    case Preparing:

                        if (audioService != null) {
                            setTitleText(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        clearTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        clearTitleBlink();
                        break;

                    // Paused: play is shown and the current time starts blinking until the next
                    // state change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    // Stopped: the seek bar is found again if needed and reset, and the title is
                    // cleared unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        clearTitleBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // Each state change redraws the rows so their status icons follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyvivan.bolaaremusic.app.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.cyvivan.bolaaremusic.app.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.cyvivan.bolaaremusic.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While the service is stopped, any new text is
                // replaced by "" unless the title currently shows no_track.
                String nowPlayingText =
                        intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.NOW_PLAYING_TEXT");

                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getPlayerState() == AudioService.PlayerState.Stopped)) {
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.cyvivan.bolaaremusic.app.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cyvivan.bolaaremusic.app.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A missing message leaves the title unchanged.
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Carries the service's playback position over to a new instance of the same list. Both shown
     * callers assign the field before calling, so playlist and newPlaylist are the same object
     * here. When the service plays an unrelated list, it is left alone and the method returns.
     */
    private void reapplyPlaylist(Playlist newPlaylist) {
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }

        Playlist currentList = audioService.getPlaylist();

        if (currentList != null) {
            Playlist.checkState();

            if (!currentList.matches((Object) playlist)) {
                if (!currentList.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // When the service list's own index no longer points at the service's current
                // item, the item is looked up in the new list by identity and then by uri.
                // Example: the current track was row 4 and now sits at row 5, so the new list's
                // index becomes 5.
                int index = currentList.currentIndex();

                if ((index == -1) ||
                        !AudioItem.areSame(currentList.getItem(index),
                                audioService.getCurrentItem())) {
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        index = newPlaylist.indexOf(currentTrack);

                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentTrack.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // The found index is applied only when isValidIndex accepts it; otherwise the new list
                // keeps its own index.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list reports the service's state, so its rows show playing or paused
            // correctly.
            newPlaylist.playerState = audioService.getPlayerState();
        }

        // Reached also when the service had no list, which hands it the new one unconditionally.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    // Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info.
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        // Invalid rows get no entries at all, so no action can target them.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                // The track info entry is offered only when the row has an item.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in populateContextMenu. -1 marks an item that is not a
        // row action, and that item goes to the superclass.
        int position = item.getItemId();

        if (position == -1) {
            return (super.onContextItemSelected(item));
        }

        int groupId = item.getGroupId();

        // Group 6 stores the row's item and opens waiting dialog 3; onPrepareDialog starts the
        // lookup from trackInfoItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    selectedItem.type.isLive();
                    trackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 first make sure system settings can be written, then go through the
        // storage permission before the sound is set.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Shares the row's text, falling back to listening_to with the app name when the item
            // has neither title nor uri.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String message = buildNowPlayingText(selectedItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download with autoplay: a play intent for this row is wrapped in a PendingIntent,
            // together with a second PendingIntent that reloads this screen's playlist file. Each
            // gets its own request code from RequestCodes.next, so the two PendingIntents stay
            // distinct. The download goes to the bound cache service, or as a DOWNLOAD intent with
            // AUTOPLAY true when it is not bound.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentList = playlist;
                        final String title = selectedItem.title;
                        Intent playOrDownloadIntent =
                                new Intent("com.cyvivan.bolaaremusic.app.audio.action.PLAY", null, this,
                                        AudioService.class);
                        playOrDownloadIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", position);
                        playOrDownloadIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playOrDownloadIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_ID",
                                    currentList.id);
                        }
                        playOrDownloadIntent.putExtra(
                                "com.cyvivan.bolaaremusic.app.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio598705_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playOrDownloadIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio598705_PlaylistManager.createLoadIntent(this,
                                "Audio598705_playlist.json");
                        playOrDownloadIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingDownload =
                                PendingIntent.getService(this, requestCode,
                                        playOrDownloadIntent, 0);

                        if (pendingDownload == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if (cacheService != null) {
                            cacheService.enqueueDownload(selectedItem.uri, false, true, pendingDownload);
                        } else {
                            Intent enqueueIntent =
                                    new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            enqueueIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", selectedItem.uri);
                            enqueueIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", true);
                            enqueueIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY_INTENT",
                                    pendingDownload);
                            startService(enqueueIntent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Download without autoplay, through the bound service or a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(selectedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; otherwise nothing happens.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause is sent only when the row is the current track of the list the service is
            // playing.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canPause = playingCurrent && playlist.isCurrentIndex(position);

                    if (canPause) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                }
                break;

            // Stop follows the same rule as pause.
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canStop = playingCurrent && playlist.isCurrentIndex(position);

                    if (canStop) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                }
                break;

            // For the current track the service seeks to 0 and its saved cache progress is
            // cleared; for any other row only the saved progress is cleared, which needs a bound
            // cache service.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean doUpdate = false;
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (playingCurrent && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        doUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        doUpdate = true;
                    }

                    if (doUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached copy through the bound service, or with a DELETE intent
            // when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // Ids from other groups are left to the superclass.
            default:
                return (super.onContextItemSelected(item));
        }
        return true;
    }

    // BaseActivity overrides
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio598705_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the theme name "material".
     */
    @Override
    protected boolean isParentReachable() {
        boolean legacy = themeHelper.isReachable(this, "material");

        return legacy;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the content ad into the same layout used by onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the screen: inflates the player controls, wires their clicks, sets up the list,
     * restores saved state, reads autoplay extras and starts loading or building the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio598705_activity_title);
        // The controls are inflated before the buttons are looked up, since the buttons are found
        // only after inflation.
        ViewStub controlsHolderView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsHolderView != null) {
            controlsHolderView.setLayoutResource(R.layout.music_controls);
            // With -1 the inflated view keeps the id from its own layout.
            controlsHolderView.setInflatedId(-1);
            View controlsView = controlsHolderView.inflate();
            if (controlsView == null) {
                controlsHolderView.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton buttonView = (ImageButton) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        // The RecyclerView is used without a null check, so the main layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameId(this);
        }

        boolean showTrackInfoOnResume = false;

        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showTrackInfoOnResume = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTitleText(statusText);
            }

            actionProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the launch intent carries no track index.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is attempted only on a fresh launch that did not come from a notification;
        // recreation and notification taps never start playback.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // When the manager is not already loading, an expandable list is loaded from its file.
        // maxAge is 0 while track info is shown or being fetched, and one day otherwise; a fixed
        // list is built straight from the resource arrays. When the manager is busy, only the
        // flags are set and the spinner resumes if it is expanding.
        if (!Audio598705_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio598705_track_types,
                            R.array.Audio598705_track_files);

            if (playlistExpandable) {
                refreshActionPending = true;

                long maxAge = 0;
                if (!showingTrackInfo && !showTrackInfoOnResume) {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.key = "Audio598705/playlist_1029295_711371_598705";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio598705_track_files, R.array.Audio598705_track_titles,
                        R.array.Audio598705_track_descriptions, R.array.Audio598705_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio598705_track_types,
                                R.array.Audio598705_track_files);
                refreshActionPending = playlistExpandable;
            }

            if (Audio598705_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The dialog's scroll offset is captured only while it is showing and its view exists;
     * otherwise the last recorded value is kept in the field but not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", actionProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable lists are refreshed. The manager's last status decides the path: EXPANDED
     * rebuilds from resources, SAVED reloads the file with a one-day age; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio598705_PlaylistManager.readStatus(this);
            long maxAge = 86400000;

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the sync task,
     * unbinds both services and unregisters the three receivers; the view caches are dropped so
     * they are found again after restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio598705_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        // The task is cancelled with interruption allowed, and the field dropped so
        // cacheConnection can start a fresh one.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so updatePlayerUi and setTitleText look the views up again.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A running info task and the blinker are stopped and the references dropped before the
        // activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The refresh item is kept only when refreshActionPending is true, and a spinner requested
     * earlier is replayed once the item exists. The share item is removed when sharing is off.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!shareOptionVisible) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem share_menu_item = menu.findItem(R.id.share);

            if (share_menu_item != null) {
                share_menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share_menu_item != null) {
                    share_menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share_menu_item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        if (refreshActionPending) {
            refreshItem = menu.findItem(R.id.refresh);

            if (actionProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);

        if (shuffleMode != null) {
            SubMenu modeSubmenu = shuffleMode.getSubMenu();

            if (modeSubmenu != null) {
                int menuId = R.id.shuffle_mode_off;

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                } else {
                    menuId = R.id.shuffle_mode_on;
                }
                MenuItem modeItem = modeSubmenu.findItem(menuId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

        if (repeatMode != null) {
            SubMenu repeatModeSubmenu = repeatMode.getSubMenu();

            if (repeatModeSubmenu != null) {
                int repeatModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();

                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = repeatModeSubmenu.findItem(repeatModeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    // Dialog ids: 2 shows the track info, 3 waits while the track info is fetched.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // The view is kept in trackInfoView because onPrepareDialog fills it; OK and cancel
            // both clear showingTrackInfo.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }

            // Cancelling the waiting dialog cancels a running lookup and removes the dialog, so
            // the next request creates a fresh one.
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return (dialog);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, showing each section only when its text is
     * non-empty. Dialog 3 starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Nothing is filled when showingTrackInfo is false or the view was not created.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        // An empty or missing title falls back to the track_has_no_title string.
                        String titleLine =
                                ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                                        : getString(R.string.track_has_no_title);

                        titleText.setText(titleLine);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied after layout by posting it, since
                            // the text has just been set.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Live streams use RemoteTrackInfoTask unless the same uri already failed, which shows
            // the item's own fields at once. Assets use AssetTrackInfoTask on the asset's file
            // descriptor, and everything else StreamInfoTask on the uri.
            case 3: {
                final AudioItem selectedItem = trackInfoItem;
                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        if (hasNewHtml(selectedItem.uri)) {
                            trackInfoItem = selectedItem;
                            RemoteTrackInfoTask.Listener streamListener = new RemoteTrackInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    // Remember a stream whose status page gave nothing, so it is not asked again.
                                    if ((info == null) || (info == StreamInfo.empty())) {
                                        lastBadHtml = selectedItem.uri;
                                    }
                                    showTrackInfo(selectedItem, info);
                                }
                            };
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(streamListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{selectedItem.uri});
                        } else {
                            showTrackInfo(selectedItem, StreamInfo.empty());
                        }
                        break;
                    }

                    trackInfoItem = selectedItem;
                    TrackInfoListener infoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null result leaves every field null, so the title falls back to
                            // the item's own title and the other sections are hidden.
                            String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                            removeDialog(3);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : selectedItem.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = selectedItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    if (selectedItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = selectedItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open the asset
                            // "music/a.mp3"; an empty or null folder uses the uri alone.
                            if ((folder != null) && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(selectedItem, null);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    StreamInfoTask infoTask = new StreamInfoTask(infoListener);
                    trackInfoTask = infoTask;
                    infoTask.execute(new String[]{selectedItem.uri});
                } else {
                    // No item to look up, so the waiting dialog is removed on the next loop pass.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * The request code is the menu group 1 to 3 set in requestSoundPermission. An empty
     * grantResults leaves the sound unset, and pendingTrack supplies the row. The pending values
     * are reset whatever the outcome, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrack = -1;
    }

    /**
     * Request code 50 returns from the write-settings page: if the grant is now present, the
     * pending request continues with the storage permission; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRingtoneType != -1) && (pendingTrack != -1)) {
                        requestSoundPermission(pendingRingtoneType, pendingTrack);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the player with a START intent unless a bind is already active or pending, binds the
     * cache service, and registers each receiver only once. updatePlayerUi then draws the current
     * state, even before the connection callback arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent =
                    new Intent("com.cyvivan.bolaaremusic.app.audio.action.START", null, this,
                            AudioService.class);
            startIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.cyvivan.bolaaremusic.app.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.cyvivan.bolaaremusic.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.cyvivan.bolaaremusic.app.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.cyvivan.bolaaremusic.app.Audio598705.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.cyvivan.bolaaremusic.app.Audio598705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.Audio598705.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.Audio598705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.Audio598705.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Saved on every pause, so the row and track survive the process being killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * A swatch of -1 leaves the controls background unchanged, but the text colour is still
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * The seek bar is looked up on every call. It is enabled only while the service plays this
     * list: its maximum is the duration, the title is replaced only when none or no_track is
     * shown, and the once-a-second updater starts when playing. Otherwise every control returns to
     * the no_track state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getTitle());
                    }
                    int seekPosition = audioService.getPosition();
                    String timeText;

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormat.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormat.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this list is the service's; the time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                clearTitleBlink();
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    // View.OnClickListener overrides
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        Intent audioIntent;
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service receives this list before the play intent, so the index refers to
                // it.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioIntent =
                        new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.currentIndex();
                }
                audioIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", index);
                audioIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
                startService(audioIntent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                audioIntent =
                        new Intent(audioService.getPrevAction(), null, Audio598705.this,
                                audioService.getClass());
                startService(audioIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                audioIntent =
                        new Intent(audioService.getNextAction(), null, Audio598705.this,
                                audioService.getClass());
                startService(audioIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            String message;

            // Toggles between the two modes based on the stored value and shows the matching
            // toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        } else if (id == R.id.indicator_repeat) {
            String message;

            Playlist.RepeatMode mode = getRepeatMode();

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
            switch (mode) {
                case OFF:
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;

                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;

                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
            }
        }
    }

    /**
     * Shuffle entries never set handled, so they are also passed to the superclass; repeat entries
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        String message;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // Saves the scroll position first, then rebuilds the list from resources with the spinner
        // running.
        if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            message = null;
            setShuffleMode(shuffleMode, message);
        } else if (id == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            message = null;
            setShuffleMode(shuffleMode, message);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                message = null;
                setRepeatMode(repeatMode, message);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                message = null;
                setRepeatMode(repeatMode, message);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                message = null;
                setRepeatMode(repeatMode, message);
                handled = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        } else if (id == R.id.share) {
            message = "";

            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTitle();

                if ((title != null) && (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
            } else if ((playlist != null) && (playlist.currentIndex() != -1)) {
                message = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (message.length() == 0) {
                message =
                        getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            handled = true;
        } else if (id == R.id.goto_current_track) {
            String noCurrentTrackMessage =
                    getString(R.string.no_current_track);
            Toast.makeText(this, noCurrentTrackMessage, Toast.LENGTH_LONG).show();
            handled = true;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }
}
