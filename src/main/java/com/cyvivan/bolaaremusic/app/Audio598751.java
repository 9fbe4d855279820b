/*
 * Shows one playlist of audio tracks with a transport bar and drives two bound services: an
 * AudioService for playback and an AudioCacheService for downloads. The playlist is either built
 * at once from resource arrays or loaded or expanded by Audio598751_PlaylistManager, which reports
 * back through local broadcasts; each delivered playlist gets the stored shuffle and repeat modes,
 * is aligned with what the service is playing, and is handed to the service. Service events arrive
 * as local broadcasts and update the seek bar, times, title and play/pause buttons, but only while
 * the service holds this activity's playlist. Bindings and receivers are set up in onStart and
 * released in onStop, and each cache-service connection starts a PlaylistCacheTask that reconciles
 * cache state with files on storage. A per-row context menu opens a track-info dialog, shares a
 * track, or sets a ringtone, notification or alarm sound after a write-settings step and a
 * storage-permission step.
 */
package com.cyvivan.bolaaremusic.app;

import android.Manifest;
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

public class Audio598751 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // shared preferences
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Preference keys in the getPrefs file; the values are enum constant names written by
     * setShuffleMode and setRepeatMode and read back with valueOf, so renaming a ShuffleMode or
     * RepeatMode constant makes previously stored values throw when read.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // instance state
    private static final String PLAYER_STATE = "playerState";
    /**
     * Along with PLAYER_STATE, a key in the activity's own getPreferences file, written by
     * savePlaybackState, not in the saved-instance Bundle that the keys below go into.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Holds the AudioItem whose info lookup was pending, as a Parcelable; onCreate treats its
     * presence as a lookup in progress and asks the playlist manager for a reload with a maximum
     * age of 0.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Carries lastBadHtml across recreation, so a live stream that was recorded by
     * AudioItemCallback.onError is still skipped by the remote lookup after rotation.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Stores refreshAnimating, the request to spin the refresh action once the options menu
     * exists; onCreateOptionsMenu replays it after recreation.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";

    // requests
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * The three REQUEST_SET_* codes do double duty: setRingtoneWithPermission and
     * onRequestPermissionsResult use them to pick the RingtoneManager sound type, and they are
     * also the request codes passed to requestPermissions.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened with startActivityForResult;
     * onActivityResult matches it to retry the pending sound request. It is kept apart from 1 to 3
     * so it cannot be confused with a runtime-permission request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // track info
    private static final int TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: TRACK_INFO_PROGRESS is the
     * spinner that starts the lookup, TRACK_INFO the result dialog.
     */
    private static final int TRACK_INFO_PROGRESS = 3;
    /**
     * True while the track-info dialog is open; set by showTrackInfo and TrackInfoCallback,
     * cleared by the dialog's OK button or cancel. onSaveInstanceState keeps it, and
     * onSaveInstanceState only reads the scroll offset while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo* strings are the dialog's content; onPrepareDialog hides the heading, divider
     * and text of any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view, saved across recreation and reapplied by
     * a posted scrollTo after the description is filled.
     */
    int trackInfoScrollY;
    /**
     * The info lookup now in flight, or null. The progress dialog's cancel and onDestroy cancel
     * it; the callbacks and showTrackInfo clear it when results arrive.
     */
    TrackInfoTask currentTask;
    /**
     * Item whose info is being fetched; it is set before showDialog(TRACK_INFO_PROGRESS) so
     * onPrepareDialog knows what to look up, and cleared whenever a lookup ends.
     */
    AudioItem pendingItem;
    /**
     * Marked volatile, so a write from whichever thread runs AudioItemCallback.onError is visible
     * to later reads in isDifferentFromLastBad.
     */
    volatile String lastBadHtml;        // last 'bad' html encountered when reading stream metadata

    // refresh
    private boolean refreshAnimating;
    /**
     * When false, onCreateOptionsMenu removes the refresh action; it is set true in onCreate when
     * the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * Null whenever the refresh action was removed or the menu has not been created yet; the
     * animation helpers check it before touching the item.
     */
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * Whether the playlist comes from the manager rather than static resources; onStop saves and
     * onRestart reloads or re-expands only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; consumed by
     * onServiceConnected or refreshPlaylistView, whichever first sees both a playlist and a
     * service.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; when set it
     * takes precedence over autoPlayPending and is reset to -1 once tried.
     */
    private int autoPlayTrack = -1;

    // theme
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 until onCreate resolves it from AppInfo.
     */
    int themeIndex = -1;

    // permissions
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, carries a ringtone request across the rationale dialog,
     * the permission prompt and the settings screen; -1 means nothing is pending. Despite its
     * name, pendingSoundType holds the track index, since setRingtoneWithPermission stores its
     * trackNumber argument here.
     */
    private int pendingSoundType = -1;

    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // display text
    private static boolean enabledFlag = true;
    /**
     * Views found lazily through findViewById and cached; onStop clears titleView and seekBar so
     * they are looked up again after a restart, and playTrackAt clears titleView to force a title
     * refresh.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // required for updates during playback
    private LocalBroadcastManager broadcastManager;

    // toolbar/icon colors
    private int toolbarColor;
    /**
     * Icon and text tints; both start at the same value and are replaced by applyThemeColors. The
     * shuffle and repeat indicators use primaryIconColor for an active mode and accentIconColor
     * for an inactive one.
     */
    private int primaryIconColor = 0xDFFFFFFF;
    private int accentIconColor = 0xDFFFFFFF;

    // state
    private boolean serviceBound = false;
    /**
     * Set when a bind to the playback service has been requested, and cleared only in onStop.
     * onStart skips binding while either flag is set, and onStop unbinds if either is set, so a
     * bind still in progress is also released.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean retainingInstance;
    private AudioService playbackService;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Next visibility the blinker will apply to the current-time view; the blinker flips it on
     * each tick.
     */
    private boolean blinkVisible = false;
    private Toast toast = null;
    /**
     * Created with the activity, so posted work runs on the thread that created it; the lookup
     * callbacks use it to change dialogs.
     */
    private final Handler handler = new Handler();
    // toggles the current time display while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick shows or hides the current-time text; stopBlinking stops the blinker and
        // forces the view visible so it is not left hidden.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Assumed present after onCreate; several methods call recyclerView.getAdapter() without a
     * null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Builds the share text for one item. Example: title "Song", album "Album" and year "2001"
     * give "Song (Album, 2001)"; with no album, artist or year it is just "Song". Streams add a
     * space and the uri. An item with no title uses the uri alone. A non-empty result is formatted
     * through listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one detail exists. Other examples:
                // artist "Band" and year "1999" give "Song (Band, 1999)", and all three give "Song
                // (Album, Band, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder titleBuilder = new StringBuilder(title);
                    titleBuilder.append(" (");
                    if (hasAlbum) {
                        titleBuilder.append(album);
                        if (hasArtist) {
                            titleBuilder.append(", ").append(artist);
                        }
                        if (hasYear) {
                            titleBuilder.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        titleBuilder.append(artist);
                        if (hasYear) {
                            titleBuilder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        titleBuilder.append(year);
                    }
                    titleBuilder.append(")");
                    title = titleBuilder.toString();
                }
                text = title;
                // Only items whose hasUrl() is true get the uri appended after a space, for
                // example "Song (Album)" followed by the uri.
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // With no title, a non-empty uri becomes the whole text; with neither, text stays
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result is returned unformatted so callers can test length() and fall back to
        // the app-name message.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    // Monitor the state of the audio playback and download cache services.
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Runs on each (re)connection. It shows the service's state, then either gives the service
        // this playlist or adopts the service's copy of it, then runs a pending autoplay and
        // refreshes the mode icons.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; the reference it holds can come back null, which
            // is why playbackService is tested again below.
            ServiceBinder binder = (ServiceBinder) service;
            playbackService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Called before any playlist reconciliation, so if the service holds another playlist
            // the bar shows the "no track" state instead.
            refreshPlaybackUi();
            if (playbackService != null) {
                // Reconnecting to a service that is paused on this playlist restarts the blinking
                // time display that stopBlinking turned off.
                if (isCurrentPlaylistPlaying()) {
                    AudioService.PlayerState state = playbackService.getPlayerState();
                    if (state == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null && playbackService != null) {
                // use this playlist to configure playback service if required
                Playlist servicePlaylist = playbackService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // service has no playlist so give it one, but don't autoplay
                    playbackService.setPlaylist(playlist);
                    playbackService.startIndex = 0;
                    playbackService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // adopt the service's copy of the same playlist
                    playlist = servicePlaylist;
                    playbackService.startIndex = 0;
                    playbackService.setAutoStart(false);
                    // The adopted service playlist also replaces the list's data, so row states
                    // match what the service plays.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay runs only after the service has a playlist from the steps above. An
                // explicit AutoPlayTrack takes precedence over the fresh-launch default of track
                // 0. Both flags are consumed, so a reconnect does not replay, and as in
                // refreshPlaylistView playback starts only while the service is loading, or is
                // paused on a different playlist.
                boolean samePlaylist = playlist.isSamePlaylist(playbackService.getPlaylist());
                // Example: a service paused on another activity's list allows autoplay; one paused
                // on this same list does not, so reopening the screen leaves a paused track
                // paused.
                boolean canAutoPlay = playbackService.isPreparing() || (playbackService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The icons reflect the stored preferences, not the service's own modes.
            updateShuffleIcon(getShuffleModeSetting());
            updateRepeatIcon(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; playbackService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    private AudioCacheApi playlistCallback;
    private AudioCacheService cacheService;
    /**
     * On connection it issues switchFile and requestMerge and only then starts a
     * PlaylistCacheTask, so the task runs after both calls have been made; each new connection
     * starts a fresh task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestMerge("Audio598751_cache.dat");
            cacheTask = new PlaylistCacheTask();
            // The owner must be set before execute, because doInBackground reads the playlist,
            // service and cache service through it.
            cacheTask.owner = Audio598751.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing cacheService makes the context-menu actions fall back to starting
            // AudioCacheService with intents.
            cacheBound = false;
            cacheService = null;
            playlistCallback = null;
        }
    };

    // progress
    private Runnable progressRunnable = new Runnable() {
        // Polls the service once per second while it plays. Example: a position of 65000 is shown
        // through TimeFormat.format, and -1 from getPosition shows "0:00".
        @Override
        public void run() {
            // Returns without rescheduling, so once the service reference is gone the loop ends.
            if (playbackService == null) {
                return;
            }
            if (seekBar != null) {
                int position = playbackService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // update now, then again in 1000 mS
                if (playbackService.isPlaying()) {
                    // Rescheduled only while playing; pausing or stopping ends the loop, and
                    // refreshPlaybackUi posts it again when playback resumes.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Gives "audio_event": the lower-cased type name plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the playlist to the list, restores the scroll position saved by savePlaybackState, and
     * then runs a pending autoplay if the service is already bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio598751));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // "listIndex" is the first fully visible row stored by savePlaybackState; it defaults to 0
        // when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Autoplay waits until both exist. In onCreate the service is not bound yet, so a fresh
        // launch's autoplay is carried out by onServiceConnected instead.
        if (playlist == null || playbackService == null) {
            return;
        }
        boolean samePlaylist;
        // Same rule as in onServiceConnected: play while the service is preparing, or is paused on
        // a different playlist.
        if (autoPlayTrack >= 0) {
            samePlaylist = playlist.isSamePlaylist(playbackService.getPlaylist());
            if (playbackService.isPreparing() || (playbackService.isPaused() && !samePlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            samePlaylist = playlist.isSamePlaylist(playbackService.getPlaylist());
            if (playbackService.isPreparing() || (playbackService.isPaused() && !samePlaylist)) {
                // play first track if not already playing
                playTrackAt(0);
            }
        } else {
            // Nothing was pending, so the flag is left untouched.
            return;
        }
        // Reached from both branches, so a requested track also consumes the fresh-launch flag and
        // cannot trigger a second play of track 0.
        autoPlayPending = false;
    }

    /**
     * From Android 6.0 (API 23) the system write-settings grant must be held, which
     * Settings.System.canWrite reports; older releases need no runtime step here, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns true when the telephony service reports any phone type other than PHONE_TYPE_NONE,
     * and also when no TelephonyManager is available. populateContextMenu and setRingtoneFromTrack
     * offer or allow the ringtone type only when it returns true.
     */
    private boolean isNotCellularPhone() {
        boolean retval = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            retval = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return retval;
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise it checks
     * whether a file exists at the path the cache service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Entry point for live-stream results, from AudioItemCallback and from onPrepareDialog's
     * shortcut. The task fields are cleared at once, while the dialog work is posted to the
     * handler so it runs on the activity's thread after the current call returns.
     */
    void showTrackInfo(final AudioItem spec, final StreamInfo info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS);
                    String shoutcast;
                    // StreamInfo.empty() is compared by identity and acts as the "no metadata"
                    // marker; the shortcut in onPrepareDialog passes it, so that case shows just
                    // the item's title and description.
                    if (info != null && info != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        // build shoutcast info
                        if (info.getSongTitle().length() > 0) {
                            // Example: station title "Radio One" and song "Tune" give "Radio One",
                            // a blank line, then "Tune"; with no song title the station title
                            // stands alone.
                            trackInfoTitle = spec.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = spec.title;
                        }
                        // A nonzero status selects the online text; each following statistic goes
                        // on its own line, separated by the platform line separator.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcast += nl + getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners);
                        shoutcast += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += nl + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = spec.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream lookups carry no artist, album or year, so these fields are blanked
                    // and onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = spec.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The dialog content is not set here; onPrepareDialog(TRACK_INFO) reads the
                    // fields assigned above and fills the views.
                    showDialog(TRACK_INFO);
                    isDifferentFromLastBad(spec.uri);
                }
            });
        }
    }

    /**
     * Only drops the references; unlike onDestroy it does not call cancel, so a task that is still
     * running can still deliver its callback.
     */
    void stopTrackInfoLookup() {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * Resets the stored scroll offset so the next dialog opens at the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
    }

    /**
     * Callback for streaming audio track info requests.
     */
    private class AudioItemCallback implements RemoteTrackInfoTask.ExpansionListener {

        /**
         * The callbacks write the activity's fields through this reference rather than through the
         * enclosing instance.
         */
        Audio598751 owner;
        final AudioItem spec;

        AudioItemCallback(Audio598751 context, AudioItem spec) {
            owner = context;
            this.spec = spec;
        }

        @Override
        public void onStreamInfo(final StreamInfo info) {
            // Forwards the result unchanged; showTrackInfo handles a null info like an empty one.
            owner.showTrackInfo(spec, info);
        }

        @Override
        public void onError(String html, int code) {
            // Only error codes -3 and -1 record the value. onPrepareDialog later compares a live
            // item's uri with it and, when they are equal, opens the dialog at once without
            // starting a remote lookup.
            if (code == -3 || code == -1) owner.lastBadHtml = html;
        }
    }

    /**
     * Callback for audio track info requests.
     */
    private class TrackInfoCallback implements TrackInfoListener {

        Audio598751 owner;
        final AudioItem spec;

        TrackInfoCallback(Audio598751 owner, AudioItem spec) {
            super();
            this.owner = owner;
            this.spec = spec;
        }

        /**
         * Builds the dialog for file and asset tracks from the fetched tags, falling back to the
         * playlist item's own title and description.
         */
        @Override
        public void onTrackInfo(TrackInfo info) {
            // A null info yields null for all four fields; null album, artist or year hide their
            // sections in the dialog.
            final String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
            // Cleared before posting, so a progress-dialog cancel that arrives in between finds no
            // task to cancel.
            owner.currentTask = null;
            owner.pendingItem = null;
            if (owner.handler != null) {
                owner.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        owner.removeDialog(TRACK_INFO_PROGRESS);
                        // An empty or missing tag title falls back to the playlist title; if that
                        // is also empty, onPrepareDialog shows the "no title" text.
                        owner.trackInfoTitle = title != null && title.length() > 0 ? title : spec.title;
                        owner.trackInfoAlbum = album;
                        owner.trackInfoArtist = artist;
                        owner.trackInfoYear = year;
                        // File tracks have no stream statistics, so that section is hidden.
                        owner.trackInfoShoutcast = "";
                        owner.trackInfoDescription = spec.description;
                        owner.trackInfoScrollY = 0;
                        owner.showingTrackInfo = true;
                        owner.showDialog(TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * False for a null argument. With no recorded value (lastBadHtml null) any non-null argument
     * counts as different.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step for a sound request when the write-settings grant is missing. It records the
     * request, asks the user, and on OK opens the system write-settings screen; onActivityResult
     * then retries through setRingtoneWithPermission. Any other outcome clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                            break;
                        case Dialog.BUTTON_POSITIVE:
                            // Targets this package's entry on the system write-settings screen;
                            // the result comes back under REQUEST_WRITE_SETTINGS.
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.cyvivan.bolaaremusic.app"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the rationale with back or an outside tap also drops the
                        // pending request, so a later settings result will not act on it.
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * Reuses one Toast, so repeated mode toggles replace the text instead of queueing several
     * toasts; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Return automatic name for activity used for Google Analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio598751_activity_title);
    }

    /**
     * Get the type for the activity, eg Text, Image, Audio.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names are read from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Computes and applies the icon and text tints. -1 means derive the primary color from the
     * toolbar theme's foreground; any other value is used as given. The accent color is derived
     * from the same theme, using the primary as a reference, and falls back to the primary.
     */
    private void applyThemeColors(int defaultColor) {
        // If the toolbar theme attribute resolves to 0, primaryIconColor keeps its previous value,
        // which is the field default on the first call.
        if (defaultColor == -1) {
            int toolbarThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0) {
                int primaryKey = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeForegroundColor(this, toolbarThemeResourceId));
                primaryIconColor = primaryKey;
            }
        } else {
            primaryIconColor = defaultColor;
        }
        // Without a toolbar theme, the accent equals the primary, so active and inactive mode
        // icons look the same.
        accentIconColor = primaryIconColor;
        int accentThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (accentThemeResourceId != 0) {
            int accentKey = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemeForegroundColor(this, accentThemeResourceId), primaryIconColor);
            accentIconColor = accentKey;
        }
        // Transport buttons and time/title texts take the primary color; only the shuffle and
        // repeat indicators start with the accent color, and updateShuffleIcon and
        // updateRepeatIcon may switch them later.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryIconColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(primaryIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(primaryIconColor);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A defaultColor of -1 leaves the control bar background as it is; alternateColor is passed on
     * as is, so -1 there makes applyThemeColors derive colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int alternateColor) {
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(alternateColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Starts the refresh animation on the refresh action, or defers it
     * until the menu item exists.
     */
    private void startRefreshAnimation() {
        // With the item present the action view is expanded at once and the deferred flag cleared;
        // otherwise the flag is set so onCreateOptionsMenu starts it later, and
        // onSaveInstanceState keeps it across recreation.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Stops the refresh animation started in startRefreshAnimation.
     */
    private void stopRefreshAnimation() {
        // Clears the deferred flag even when no menu item exists, so a stop that arrives before
        // the menu cancels the pending start.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Share is forced onto the action bar when enabled and removed otherwise; the refresh action
     * exists only when needRefresh is set, and any deferred spin request is applied once the item
     * is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is assigned before startRefreshAnimation is called, so the helper finds
        // the item and expands it instead of deferring again.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // now configure the standard menu commands
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu is shown, so the checked radio items always follow the stored
     * preferences rather than the last tap.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // update shuffle mode
        MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
        if (parentItem != null) {
            SubMenu submenu = parentItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                // Any mode other than SEQUENTIAL checks the "on" item.
                MenuItem item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // update repeat mode
        parentItem = menu.findItem(R.id.repeat_mode);
        if (parentItem != null) {
            SubMenu submenu = parentItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                // Starts at "off"; only ONE_TRACK and ALL_TRACKS change it, so any other value
                // leaves "off" checked.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not marked handled go on to the superclass; the shuffle items change the mode but
     * leave handled false, and the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            // Only shows a notice; it does not move the list.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break; }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // The scroll position is saved before expansion replaces the playlist;
            // refreshPlaylistView later restores it from "listIndex".
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Stop is sent as an intent to the service class rather than a direct call, and
            // nothing happens until the service is bound.
            case R.id.stop: {
                if (playbackService != null) {
                    startService(new Intent(playbackService.getStopAction(),
                            null, this, playbackService.getClass()));
                }
                handled = true;
                break;
            }
            // Message priority: the service's current title (unless it is the "no track"
            // placeholder) plus the current item's uri when it has one; otherwise the playlist's
            // current item through buildNowPlayingText; otherwise a general message with the app
            // name.
            case R.id.share: {
                String message = "";
                if (playbackService != null && playbackService.hasTrack()) {
                    String title = playbackService.getTitle();
                    if (title != null && title.length() > 0) {
                        // don't put up meaningless current position when not playing
                        if (!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem current = playbackService.getCurrentItem();
                    if (current != null && current.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += current.uri;
                    }
                } else {
                    // A current index of -1 means no track was ever selected, which leaves message
                    // empty and leads to the general message.
                    if (playlist != null && playlist.currentIndex() != -1) {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    // we've got nothing so just set a general message
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Asks the playlist manager to load the saved JSON file; maxAgeMillis is forwarded as
     * MAX_AGE_MILLISECS. The outcome arrives in PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED
     * falls back to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.cyvivan.bolaaremusic.app.Audio598751.PlaylistManager.action.LOAD",
                null, this, Audio598751_PlaylistManager.class);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio598751_playlist.json");
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager and saves it afterwards;
     * the spinner started here stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // refresh the playlist by expanding it
        Intent intent = new Intent("com.cyvivan.bolaaremusic.app.Audio598751.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio598751_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The key and playlistId match the static build in onCreate.
        builder.key = "Audio598751/playlist_1029295_711371_598751";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.playlistId = getClass().getName();
        // The template goes into the manager's static slot before startService, so it is already
        // there when the EXPAND intent is handled.
        Audio598751_PlaylistManager.setCurrentPlaylist(builder.build());
        // Four parallel resource arrays: files, titles, descriptions and track types.
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio598751_track_files);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio598751_track_titles);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio598751_track_descriptions);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio598751_track_types);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio598751_playlist.json");
        // The manager is asked to save after expanding, so the next launch can load the file
        // instead of expanding again.
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Wires the views, restores saved state, reads the autoplay extras and then obtains a
     * playlist: built at once from resources, loaded through the manager, or, if the manager is
     * already busy, left for its broadcast to deliver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio598751_activity_title);
        // Inflates the control bar into the stub; with NO_ID the inflated view keeps the id from
        // its own layout, which is what later findViewById calls for music_controls find.
        ViewStub music = (ViewStub) findViewById(R.id.music_controls);
        if (music != null) {
            music.setLayoutResource(R.layout.music_controls);
            music.setInflatedId(View.NO_ID);
            if (music.inflate() == null) {
                music.setVisibility(View.GONE);
            }
        }
        // music control buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // All transport and mode buttons share this activity as listener; onClick dispatches on
        // the view id.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, so layout passes can skip measuring the list again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; the share fallback messages use it to pick the app name.
        if (themeIndex == -1) {
            themeIndex = AppInfo.getAppNameId(this);
        }
        boolean willGetInfo;
        if (savedInstanceState != null) {
            // willGetInfo is true when the dialog was showing or a lookup was pending; it sets the
            // reload age to 0 below.
            willGetInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = willGetInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                willGetInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // Shows the restored status text before the service connects, so the title line does
            // not flash the placeholder after rotation.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            willGetInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Read even on recreation, but onServiceConnected and refreshPlaylistView reset it to
            // -1 after one attempt.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // auto-play unless restoring saved state or opened from a notification
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle this activity starts the work itself; otherwise the manager's
        // broadcast will deliver the playlist, which stays null until then.
        if (!Audio598751_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio598751_track_types,
                    R.array.Audio598751_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours. Example: a fresh launch passes 86400000, while a
                // recreation with the info dialog open or a lookup pending passes 0.
                loadPlaylistIfStale(!showingTrackInfo && !willGetInfo ? 86400000L : 0L);
            } else {
                // build the playlist from static resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio598751/playlist_1029295_711371_598751";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio598751_track_files,
                        R.array.Audio598751_track_titles,
                        R.array.Audio598751_track_descriptions,
                        R.array.Audio598751_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModeSetting();
                resourceBuilder.repeatMode = getRepeatModeSetting();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                // The service cannot be bound yet here, so refreshPlaylistView only fills the list
                // and leaves autoplay to onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // A recreated instance keeps the flags restored from the Bundle; only a fresh start
            // computes them while the manager is busy.
            if (savedInstanceState == null) {
                // set initial refresh state
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio598751_track_types,
                        R.array.Audio598751_track_files);
            }
            // Shows the spinner again when an expansion is still running, for example after
            // rotation.
            if (Audio598751_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme-derived colors first; onToolbarSwatchReady may later replace them with swatch
        // colors.
        applyThemeColors(-1);
    }

    int lastRotation = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container after a delayed-load callback from the
        // superclass.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch and drops its item, and stops the paused-time blink. The service
        // reference is cleared before the superclass call.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        pendingItem = null;
        playbackService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A pending item is stored only when present, so onCreate's getParcelable returns null
     * otherwise; the dialog fields are always written, even when null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is read only while the dialog is open and its view exists;
        // otherwise no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the list position, the player state and the current track every time the screen
        // leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on each stop unless the manager is already saving.
        if (playlistExpandable && !Audio598751_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        // The cache task is cancelled before the cache service is unbound, so its loop, which
        // checks isCancelled per track, stops using the service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinds when a bind is still pending too, which keeps bind and unbind calls paired.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Each receiver is set to null after unregistering so onStart registers a fresh one.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so they are looked up again on restart; stopping the refresh animation also
        // clears its deferred flag.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on restart: an EXPANDED status re-runs
        // expansion, a SAVED status reloads if older than 24 hours, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio598751_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * The request code picks the sound type and pendingSoundType supplies the track index. An
     * empty grantResults array (an interrupted request) or a denial does nothing, and the pending
     * pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Three routes: a live stream goes to RemoteTrackInfoTask unless its uri equals
            // lastBadHtml; an asset is read through an AssetFileDescriptor; any other item goes to
            // StreamInfoTask with its uri. Without a pending item the spinner is removed.
            case TRACK_INFO_PROGRESS: {
                // start fetching the info for the item chosen from the context menu
                final AudioItem item = pendingItem;
                if (item != null) {
                    // When the uri equals the recorded value, the dialog opens straight away with
                    // StreamInfo.empty(), so only the title and description are shown.
                    if (item.type.isLive()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingItem = item;
                            RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(new AudioItemCallback(this, item));
                            currentTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                        break;
                    }
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    // Example: playlist folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                    // or empty folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        currentTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    StreamInfoTask remoteTask = new StreamInfoTask(callback);
                    currentTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    break;
                }
                // Reached with no pending item, for example a spinner re-prepared after recreation
                // with nothing to fetch; the spinner is closed instead of waiting.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS);
                        }
                    });
                }
                break;
            }
            case TRACK_INFO:
                // Fills the dialog from the trackInfo* fields. Each of artist, album, year, stream
                // status and description shows its heading, divider and text only when its string
                // is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the "no title" string rather than a blank line.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable so it runs after the new
                            // text is laid out; it is done only when a description is shown.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        ProgressDialog progressDialog;
        switch (id) {
            // Canceling the spinner cancels the running lookup and drops the pending item; if no
            // task is set, the cancel changes nothing here.
            case TRACK_INFO_PROGRESS:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            case TRACK_INFO:
                // A new view is inflated each time the dialog is created; onPrepareDialog and
                // onSaveInstanceState look up their children through this field.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag stops onSaveInstanceState from recording a scroll
                        // offset for a closed dialog.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
        }
        return super.onCreateDialog(id);
    }

    private View trackInfoView = null;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        AudioItem spec;
        // Context items carry the row index as the item id and the action as the group id; see
        // populateContextMenu.
        int trackNumber = item.getItemId();
        int groupId = item.getGroupId();
        // An item id of -1 means no row index, so the item is not one built by populateContextMenu
        // and the superclass handles it.
        if (trackNumber == -1) {
            handled = super.onContextItemSelected(item);
        } else switch (groupId) {
            // Groups 1 to 3 share one flow: with the write-settings grant the storage permission
            // is checked next; without it the user is first sent to the system screen, and the row
            // index rides along as pendingSoundType.
            case 1: { // set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_RINGTONE, trackNumber);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackNumber);
                    }
                }
                break;
            }
            case 2: { // set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, trackNumber);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, trackNumber);
                    }
                }
                break;
            }
            case 3: { // set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_ALARM, trackNumber);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, trackNumber);
                    }
                }
                break;
            }
            // Shares the chosen row, not the playing track; an empty description falls back to the
            // app-name message, and a missing playlist or item shows an error toast instead.
            case 4: { // share
                if (shareEnabled) {
                    Intent intent = null;
                    AudioItem item1;
                    String message;
                    if (playlist != null) {
                        item1 = playlist.getItem(trackNumber);
                        if (item1 != null) {
                            message = buildNowPlayingText(item1);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Only records the item and shows the spinner; onPrepareDialog starts the actual
            // lookup.
            case 6: { // track info
                if (playlist != null) {
                    spec = playlist.getItem(trackNumber);
                    if (spec != null) {
                        spec.type.isLive();
                        pendingItem = spec;
                        showDialog(TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
            // Download, then play: a PLAY intent for the row, wrapped in a PendingIntent, is
            // queued with the download so playback can start when it completes. Live or
            // non-cacheable items are ignored.
            case 11: {
                if (playlist != null) {
                    spec = playlist.getItem(trackNumber);
                    if (spec != null && spec.isCacheable() && !spec.type.isLive()) {
                        // A new request code from RequestCodes.next() makes this PendingIntent
                        // distinct from earlier ones, since Android treats PendingIntents that
                        // differ only in extras as the same one.
                        int requestCode = RequestCodes.next();
                        Playlist playlist1 = playlist;
                        String title = spec.title;
                        Intent intent = new Intent("com.cyvivan.bolaaremusic.app.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", trackNumber);
                        intent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
                        if (playlist1 != null) {
                            intent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_ID", playlist1.id);
                        }
                        intent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio598751_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.cyvivan.bolaaremusic.app.extra.TITLE", title);
                        }
                        // Also passes a PendingIntent for the manager's load intent, built with
                        // its own request code.
                        Intent loadIntent = Audio598751_PlaylistManager.createLoadIntent(this,
                                "Audio598751_playlist.json");
                        intent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY set carries the same
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(spec.uri, false, true, pendingIntent);
                            } else {
                                Intent download = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", spec.uri);
                                download.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", true);
                                download.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download without autoplay; live or non-cacheable items are ignored, and without a
            // bound cache service an AUTOPLAY=false intent is used.
            case 12: {
                if (playlist != null) {
                    spec = playlist.getItem(trackNumber);
                    if (spec != null && spec.isCacheable() && !spec.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(spec.uri);
                        } else {
                            Intent download = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", spec.uri);
                            download.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;
            }
            // Cancellation works only through the bound cache service; with none bound the action
            // does nothing.
            case 13: {
                if (playlist != null && cacheService != null) {
                    spec = playlist.getItem(trackNumber);
                    if (spec != null) {
                        cacheService.cancelDownload(spec.uri);
                    }
                }
                break;
            }
            // Both groups start the row just as a tap on it does.
            case 14:
            case 15: {
                playTrackAt(trackNumber);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause, and stop below, apply only when the row is the current track of the playlist
            // the service holds; otherwise they do nothing.
            case 16: {
                if (playbackService != null && playlist != null && playlist.isSamePlaylist(playbackService.getPlaylist())
                        && playlist.isCurrentIndex(trackNumber)) {
                    playbackService.startIndex = 0;
                    playbackService.setAutoStart(false);
                    Intent intent = new Intent(playbackService.getPauseAction(),
                            null, this, playbackService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if (playbackService != null && playlist != null && playlist.isSamePlaylist(playbackService.getPlaylist())
                        && playlist.isCurrentIndex(trackNumber)) {
                    playbackService.startIndex = 0;
                    playbackService.setAutoStart(false);
                    Intent intent = new Intent(playbackService.getStopAction(),
                            null, this, playbackService.getClass());
                    startService(intent);
                }
                break;
            }
            // Resets saved progress to 0: for the current track the service also seeks to 0, while
            // for other rows only the cache record changes, which needs a bound cache service. The
            // list is repainted when either path ran.
            case 18: {
                if (playbackService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(playbackService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                        playbackService.startIndex = 0;
                        playbackService.setAutoStart(false);
                        playbackService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackNumber), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackNumber), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // none is bound.
            case 19: {
                if (playlist != null) {
                    spec = playlist.getItem(trackNumber);
                    if (spec != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(spec.uri);
                        } else {
                            Intent download = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", spec.uri);
                            startService(download);
                        }
                    }
                }
                break;
            }
            default: {
                handled = super.onContextItemSelected(item);
                break;
            }
        }
        return handled;
    }

    /**
     * Example: with rows 7 onward fully visible it stores listIndex 7; when no row is fully
     * visible it stores 0. commit() writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (scrollPosition == RecyclerView.NO_POSITION) {
            scrollPosition = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", scrollPosition);
                if (playlist != null) {
                    // The player state is stored by enum name and the index may be -1 when no
                    // track is current.
                    editor.putString(PLAYER_STATE, playlist.playerState.name());
                    editor.putInt(CURRENT_TRACK, playlist.currentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped; every UI update from the service goes through this check.
     */
    private boolean isCurrentPlaylistPlaying() {
        return playbackService != null && playlist != null &&
                playlist.isSamePlaylist(playbackService.getPlaylist());
    }

    /**
     * Synchronizes the bar with the service. If the service holds another playlist or none is
     * bound, everything resets to the "no track" state; otherwise duration, position, title and
     * button state are copied, and the seek bar is made draggable.
     */
    private void refreshPlaybackUi() {
        // Looked up again on every call, because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (playbackService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (playbackService.hasTrack()) {
            int duration = playbackService.getDuration();
            seekBar.setMax(duration);
            // The title is replaced only when none is shown or it is the placeholder, so an error
            // or now-playing text set by a broadcast stays; playTrackAt nulls titleView to force a
            // replacement.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(playbackService.getTitle());
            }
            String text;
            int position = playbackService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                text = TimeFormat.format(position);
            } else {
                seekBar.setProgress(0);
                text = "0:00";
            }
            setCurrentTimeText(text);
            // Duration is read again for the label; -1 shows "0:00".
            duration = playbackService.getDuration();
            if (duration != -1) {
                text = TimeFormat.format(duration);
            } else {
                text = "0:00";
            }
            setTotalTimeText(text);
            // Starts the one-second progress loop only while playing.
            if (playbackService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled; they seek the service only when it holds this
                // playlist, and otherwise just move the time label.
                if (fromUser && playbackService != null) {
                    if (isCurrentPlaylistPlaying()) {
                        playbackService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }
        });
        updatePlayPauseButtons(playbackService.isPlaying());
    }

    /**
     * Shows exactly one of the two buttons; playing is forced to false when the service holds
     * another playlist, so that case always shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, and in this class only the three matching types are passed.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new java.lang.IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(nameId);
    }

    /**
     * Second step of a sound request: checks the external-storage write permission and, if held,
     * sets the sound at once. Otherwise it asks, with a rationale dialog when the system suggests
     * one, and onRequestPermissionsResult finishes the request.
     */
    private void setRingtoneWithPermission(int requestCode, int trackNumber) {
        pendingRequestCode = requestCode;
        pendingSoundType = trackNumber;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingSoundType = -1;
                                    break;
                                case Dialog.BUTTON_POSITIVE:
                                    // The stored request code is reused, so the result arrives in
                                    // onRequestPermissionsResult under the same code that picks
                                    // the sound type.
                                    ActivityCompat.requestPermissions(Audio598751.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingSoundType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }
        // Permission already held: the request code picks the type, then the pending pair is
        // cleared.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                setRingtoneFromTrack(trackNumber, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                setRingtoneFromTrack(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_SET_ALARM: {
                setRingtoneFromTrack(trackNumber, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; back or an
     * outside tap goes to onCancel.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onPositive,
                                         DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onPositive)
                .setNegativeButton(android.R.string.cancel, onPositive)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and
     * for ringtones only, isNotCellularPhone. Example: a device whose phone type is
     * PHONE_TYPE_NONE asking for TYPE_RINGTONE gets the unable_to_set_ringtone_on_wifi toast,
     * while notification and alarm still proceed.
     */
    private void setRingtoneFromTrack(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem spec = null;
                if (playlist.isValidIndex(trackIndex)) {
                    spec = playlist.getItem(trackIndex);
                }
                if (spec != null) {
                    if (spec.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!isNotCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The work is done by SetRingtoneService, which receives the item, the
                            // playlist folder and the type.
                            Intent intent = new Intent(Audio598751.this, SetRingtoneService.class);
                            intent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.AUDIO_ITEM", spec);
                            intent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The last text given to setTrackTitleText; it is saved across recreation and compared with
     * the "no track" placeholder by refreshPlaybackUi and the service receiver.
     */
    private String statusText;

    /**
     * statusText is recorded even when the view cannot be found, so the text is not lost before
     * the layout is ready.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // avoid leaving the time display hidden
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * SEQUENTIAL, or any value other than SHUFFLE, resets the drawable and uses the accent color;
     * SHUFFLE keeps the drawable and uses the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) Audio598751.this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL: {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                shuffleIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF uses the accent color; ONE_TRACK and ALL_TRACKS use the primary color, with the
     * repeat-one drawable marking ONE_TRACK.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }
        switch (repeatMode) {
            case OFF: {
                repeatIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
            }
            case ONE_TRACK: {
                repeatIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                break;
            }
            case ALL_TRACKS: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, updates the icon,
     * stores the mode name and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (playbackService != null) {
            servicePlaylist = playbackService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled separately only when it does not match the
                // local one, so a shared playlist is not shuffled twice.
                if (playlist == null || !servicePlaylist.matches(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // The stored value is what getShuffleModeSetting returns, so it controls the menu checks,
        // the icon, and the mode given to later playlists.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        // The menu path passes null and the indicator button passes a message, so only button taps
        // show a toast.
        if (toast != null) {
            if (toast.length() > 0) {
                showToast(toast);
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode, while the local playlist field is assigned
     * directly; the stored name drives later menus and icons.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (playbackService != null) {
            playbackService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null) {
            if (toast.length() > 0) {
                showToast(toast);
            }
        }
    }

    /**
     * A named preference file, separate from the getPreferences file used by savePlaybackState.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.cyvivan.bolaaremusic.app.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stored names default to SEQUENTIAL. valueOf either returns a constant or throws, so the
     * fallback to the playlist, the service, or SEQUENTIAL only runs when getPrefs yields null.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playbackService != null) {
                shuffleMode = playbackService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same pattern as getShuffleModeSetting, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playbackService != null) {
                repeatMode = playbackService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Dispatches the transport and mode buttons. Play, pause and stop act only when the service is
     * bound; prev and next fall back to moving the local cursor.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        Intent intent;
        switch (v.getId()) {
            // Play hands this playlist to the service and starts the local current index, or 0
            // without a playlist.
            case R.id.play: {
                if (playbackService != null) {
                    playbackService.setPlaylist(playlist);
                    playbackService.startIndex = 0;
                    intent = new Intent(playbackService.getPlayAction(),
                            null, this, playbackService.getClass());
                    intent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (playbackService != null) {
                    Intent intent1 = new Intent(playbackService.getPauseAction(),
                            null, this, playbackService.getClass());
                    startService(intent1);
                }
                break;
            }
            case R.id.stop: {
                if (playbackService != null) {
                    Intent intent1 = new Intent(playbackService.getStopAction(),
                            null, this, playbackService.getClass());
                    startService(intent1);
                }
                break;
            }
            // When the service holds this playlist, prev and next go to it; otherwise only the
            // local cursor moves and the list is repainted, with no sound.
            case R.id.prev: {
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(playbackService.getPrevAction(),
                            null, this, playbackService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(playbackService.getNextAction(),
                            null, this, playbackService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Toggles from the stored setting: SEQUENTIAL becomes SHUFFLE, anything else becomes
            // SEQUENTIAL.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the row current, hands this playlist to the service and sends PLAY with the index. If
     * the service is not bound yet, the same intent is used to bind it and onServiceConnected
     * refreshes the bar.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is looked up through the adapter, so index must be an adapter position; with no
        // adapter or no item nothing is sent, although the local index has already changed.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem spec = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (spec != null && playbackService != null) {
            playbackService.setPlaylist(playlist);
            playbackService.startIndex = 0;
            playbackService.setAutoStart(false);
            Intent intent = new Intent(playbackService.getPlayAction(),
                    null, this, playbackService.getClass());
            // onStartCommand will receive this indexed track
            intent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling titleView makes refreshPlaybackUi take the new track's title from the
            // service.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * ContextMenuListener interface callback.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int rowIndex) {
        // Each entry uses the action as group id and the row index as item id, which
        // onContextItemSelected decodes.
        if (playlist == null || !playlist.isValidIndex(rowIndex)) {
            return;
        }
        AudioItem spec = playlist.getItem(rowIndex);
        // Track info is offered only when the row has an item; the ringtone entry appears only
        // where isNotCellularPhone returns true.
        if (spec != null) {
            menu.setHeaderTitle(spec.title);
            menu.add(6, rowIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // ringtones can only be set on devices with a phone radio
        if (ringtoneEnabled && isNotCellularPhone()) {
            menu.add(1, rowIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, rowIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returning from the write-settings screen: with the grant now held and a request pending,
     * setRingtoneWithPermission continues; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ignores every service broadcast while the service holds another playlist, so another
     * activity's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.cyvivan.bolaaremusic.app.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.STATE");
                    intent.getIntExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold one of the PlayerState names, since valueOf throws
                    // for null or unknown text.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                    switch (playerState) {
                        // Preparing shows the new title and the pause button and resets the time
                        // display before playback begins.
                        case Preparing: {
                            if (playbackService != null) {
                                setTrackTitleText(playbackService.getTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        // Paused starts the blinking time display; Playing and Stopped stop it.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // After a stop, a real title is cleared to an empty line, while the
                            // placeholder is kept.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        }
                    }
                    // The list is repainted after every state change so the rows' playback markers
                    // follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cyvivan.bolaaremusic.app.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.cyvivan.bolaaremusic.app.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.cyvivan.bolaaremusic.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the placeholder. Example: after a stop with a title
                    // shown, a new non-empty text is replaced by "", matching the Stopped handling
                    // above.
                    String text = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (playbackService != null && playbackService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitleText(text);
                } else if ("com.cyvivan.bolaaremusic.app.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to update
                } else if ("com.cyvivan.bolaaremusic.app.broadcast.ERROR".equals(action)) {
                    // Service error messages are shown in the title line; a null message leaves it
                    // unchanged.
                    String error = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitleText(error);
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean setRingtone = "com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!setRingtone) {
                "com.cyvivan.bolaaremusic.app.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives the manager's results. A loaded or expanded playlist is adopted with the stored
     * modes, aligned with the service and handed to it; a failed load triggers expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistLoaded = "com.cyvivan.bolaaremusic.app.Audio598751.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean loadingFailed = "com.cyvivan.bolaaremusic.app.Audio598751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            boolean playlistExpanded = "com.cyvivan.bolaaremusic.app.Audio598751.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            boolean playlistSaved = "com.cyvivan.bolaaremusic.app.Audio598751.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
            boolean status = "com.cyvivan.bolaaremusic.app.Audio598751.PlaylistManager.broadcast.ERROR".equals(action);
            if (playlistLoaded) {
                // Computed before the playlist field is replaced below, because after the swap
                // isSamePlaylist would compare the service against the new object. A service with no
                // playlist counts as matching, so it adopts the loaded one.
                boolean matching = playbackService != null && (playbackService.getPlaylist() == null ||
                        playbackService.getPlaylist().isSamePlaylist(playlist));
                // record current state of Playlist object in client
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                // The stored modes are read before the swap and applied to the new object, so a
                // reload keeps the user's shuffle and repeat choices.
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                // get new current playlist from static object in manager
                Playlist newPlaylist = Audio598751_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist aligns the current track with the service before
                    // refreshPlaylistView, so autoplay and scroll restore see the right index.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());
                    // Unlike the expanded branch, a loaded playlist is written back to the file
                    // right away.
                    savePlaylistToFile();
                    // The matching flag was computed from the previous playlist, so a service that
                    // held the old copy also receives the new one.
                    if (matching) {
                        playbackService.setPlaylist(playlist);
                        playbackService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // Restarts the paused-time blink, as onServiceConnected does, when the service
                    // sits paused on this playlist.
                    if (playbackService != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlayerState state = playbackService.getPlayerState();
                        if (state == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if (loadingFailed) {
                // A failed load falls back to building the playlist from resources through the
                // manager.
                expandPlaylist();
            } else if (playlistExpanded) {
                // Same adoption steps as for a loaded playlist, except that the file is not saved
                // here, since expandPlaylist already asked the manager to save after expanding.
                boolean matching = playbackService != null && (playbackService.getPlaylist() == null ||
                        playbackService.getPlaylist().isSamePlaylist(playlist));
                // record current state of Playlist object in client
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                // get new current playlist from static object in manager
                Playlist newPlaylist = Audio598751_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());
                    if (matching) {
                        playbackService.setPlaylist(playlist);
                        playbackService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (playlistSaved) {
                // nothing to do
            } else if (status) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, stopping the spinner.
                String name = intent.getStringExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.STATUS");
                if (name != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(name);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    private PlaylistCacheTask cacheTask;

    /**
     * Binds both services, registers the three local receivers and refreshes the bar. The playback
     * bind uses the START action and is skipped while a bind is already held or pending.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent1 = new Intent("com.cyvivan.bolaaremusic.app.audio.action.START",
                    null, this, AudioService.class);
            intent1.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
            bindService(intent1, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the result of bindService, so a failed bind leaves it false and the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with the LocalBroadcastManager, so only broadcasts sent inside
        // this app process reach them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvivan.bolaaremusic.app.broadcast.STATE_CHANGED");
            filter.addAction("com.cyvivan.bolaaremusic.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyvivan.bolaaremusic.app.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyvivan.bolaaremusic.app.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyvivan.bolaaremusic.app.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyvivan.bolaaremusic.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvivan.bolaaremusic.app.Audio598751.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyvivan.bolaaremusic.app.Audio598751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyvivan.bolaaremusic.app.Audio598751.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyvivan.bolaaremusic.app.Audio598751.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyvivan.bolaaremusic.app.Audio598751.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the connection callback on a first start, when it shows the reset state;
        // onServiceConnected then refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Puts the current playlist in the manager's static slot, then asks the manager to write it to
     * the JSON file.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.cyvivan.bolaaremusic.app.Audio598751.PlaylistManager.action.SAVE",
                null, Audio598751.this, Audio598751_PlaylistManager.class);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio598751_playlist.json");
        Audio598751_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Aligns the given playlist's current track and player state with the playback service,
     * then hands the playlist to the service.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (playbackService == null || newPlaylist == null) {
            return;
        }
        // With no service playlist, only the handover at the end happens and the player state is
        // not copied.
        Playlist servicePlaylist = playbackService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkState();
            // Compared against the playlist field, which both receivers set to newPlaylist before
            // calling; when it matches the service's copy, the index search is skipped.
            if (!servicePlaylist.matches((Object) playlist)) {
                // A service holding a different playlist keeps it: the method returns without
                // handing over the new one.
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // Starts from the service playlist's index; if that is -1 or does not point at the
                // item the service is playing, the item is searched in the new list, first as an
                // item and then by uri. Example: the service plays uri U, found at index 5 in the
                // new list, so index 5 becomes current.
                int newIndex = servicePlaylist.currentIndex();
                if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex),
                        playbackService.getCurrentItem())) {
                    AudioItem item = playbackService.getCurrentItem();
                    if (item != null) {
                        newIndex = newPlaylist.indexOf(item);
                        if (newIndex == -1) {
                            // fall back to searching by uri
                            newIndex = newPlaylist.indexOfUri(item.uri);
                        }
                    } else {
                        newIndex = -1;
                    }
                }
                // An index that stays invalid leaves the new playlist's own current index
                // unchanged.
                if (newPlaylist.isValidIndex(newIndex)) {
                    newPlaylist.setCurrentIndex(newIndex);
                }
            }
            // The player state is copied so the list rows show the service's state.
            newPlaylist.playerState = playbackService.getPlayerState();
        }
        // startIndex is reset to 0 after every handover, as at the other places that call
        // setPlaylist.
        playbackService.setPlaylist(newPlaylist);
        playbackService.startIndex = 0;
    }

    /**
     * Brings the cache status of each playlist item in line with the files on storage
     * and the current playback state.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Set by the cache connection before execute; doInBackground reaches all shared state
         * through it.
         */
        Audio598751 owner;

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Read once; a playlist swapped in by a receiver during the run is not picked up by
            // this pass.
            Playlist playlist = owner.playlist;
            // Read once: onDestroy may clear the owner's service while this runs.
            AudioService service = owner.playbackService;
            boolean changed = false;
            if (playlist != null && owner.cacheService != null) {
                // Storage and download availability are read once and used for every track in this
                // pass.
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                // With a service bound, completion is reconciled and the playback status of each
                // item is also set; without one, only completion is reconciled.
                if (service != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(service.getPlaylist());
                    // When the service plays another list, a placeholder item stands in, and
                    // isCurrent is also gated by playingThisPlaylist below.
                    AudioItem currentItem = playingThisPlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked before each track, so onStop's cancel ends the pass
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                // A completed entry whose file is missing, or whose storage is
                                // unavailable, is marked incomplete.
                                if (cacheItem.completed) {
                                    if (!(storageAvailable && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setCompleted(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED entries are requested again only when downloads are
                                // allowed and the track is cacheable and not live.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLive()) {
                                        owner.cacheService.requestDownload(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark left on a track the service is
                                    // not playing is turned into STOPPED.
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!service.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                // Without a service only the file checks apply: a completed entry
                                // with its file is skipped, and entries in states other than
                                // DOWNLOADED are left alone.
                                if (cacheItem.completed) {
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setCompleted(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setCompleted(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag tells onPostExecute whether any cache status was changed in this pass.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is repainted only when the run was not cancelled, something changed, and
            // the list still exists.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
