/*
 * Runs one audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * turns taps, menu picks and context-menu picks into startService intents for AudioService and
 * AudioCacheService. onStart binds both services and registers three local broadcast receivers,
 * and onStop saves the playlist, cancels the cache sync task, unbinds and unregisters, so the
 * service fields can be null between those calls. New playlists come from the playlist manager
 * through PlaylistManagerReceiver into the playlist field, then reach the adapter through
 * refreshList and the service through syncServicePlaylist. Player state flows back through
 * AudioServiceReceiver and progressRunnable, which update the seek bar, time texts, title and
 * play/pause buttons. Shuffle and repeat modes are kept in a preference file and copied into both
 * the local and the service playlist.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

/**
 * The activity is handed to PlaylistAdapter in refreshList as its click listener, item click
 * listener and context menu listener, so row taps reach onItemClick and long-press menus reach
 * populateContextMenu and onContextItemSelected.
 */
public class Audio598702 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Constants
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * REPEAT_MODE and PLAYLIST_MODE (the shuffle mode) are stored as enum names in the file from
     * getPreferences3, and getRepeatMode and getShuffleMode read them back with valueOf. A renamed
     * enum constant would make that valueOf throw on a value stored earlier.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * listIndex, playerState and currentTrack go into getPreferences(MODE_PRIVATE), a different
     * file from the mode keys; savePlaybackPosition writes them and refreshList reads listIndex
     * back to restore the scroll position.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * This key and those below it, down to AUTO_PLAY_TRACK, name values kept in the instance-state
     * Bundle by onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Holds progressWhenReady, so a refresh animation requested before the options menu existed is
     * started again after recreation.
     */
    private static final String START_PROGRESS_WHEN_ACTION_MENU_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_MENU_ACTION = "NeedRefreshAction";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Unlike the Bundle keys, this one names an int extra of the launching Intent; onCreate reads
     * it into autoPlayTrack, with -1 meaning no track was requested.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * -1 means not yet looked up; onCreate replaces it with AppInfo.getAppNameId, and the share
     * actions pass it to AppInfo.getAppName for their fallback text.
     */
    int defaultLabelId = -1;
    private int toolbarColor;
    /**
     * Together with pendingTrackIndex this records which sound type and track are waiting on a
     * permission round trip; -1 in either means nothing is pending, and each outcome path resets
     * both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The list this screen shows. It may be swapped for the service's own instance in
     * onServiceConnected, or for the playlist manager's result in PlaylistManagerReceiver, and the
     * adapter is then pointed at the new one.
     */
    private Playlist playlist;
    private AudioCacheApi cacheListener;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true when a bind is
     * requested. onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the return value of bindService in onStart, so true means the bind was accepted, not
     * that the connection callback has already run.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * These flags gate the context-menu entries and the share action. All start true, and each
     * matching handler checks its flag again before acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * shouldAutoPlay and autoPlayTrack are used up by whichever of onServiceConnected and
     * refreshList first finds both a playlist and a bound service, so a requested auto-play runs
     * at most once.
     */
    private boolean shouldAutoPlay;
    private int autoPlayTrack = -1;

    /**
     * showingTrackInfo and the trackInfo strings below feed the track-info dialog. They are filled
     * by setTrackInfo or TrackInfoLoadedListener, read by onPrepareDialog, and saved across
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched. onPrepareDialog starts a lookup only when it is
     * non-null, and it is saved under GETTING_TRACK_INFO so onCreate can tell a lookup was in
     * progress.
     */
    AudioItem pendingItem;
    /**
     * The running lookup; cancelling the loading dialog or destroying the activity calls
     * cancel(true) on it.
     */
    TrackInfoTask pendingTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track-info dialog; onSaveInstanceState captures it and
     * onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * isNewHtml compares an item URI with this value, and a live stream whose URI equals it is
     * shown without a remote lookup. It is volatile so a change made on one thread is seen by
     * another.
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable decides whether playlists are loaded, expanded and saved through the
     * playlist manager; needRefreshAction decides whether the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation is requested before refreshMenuItem exists; onCreateOptionsMenu
     * starts the animation once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Null when the refresh item was removed from the menu or the menu has not been created yet;
     * the animation methods then only update progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created once and reused by showToast, so a new message replaces the text of the toast
     * already on screen.
     */
    private Toast toast = null;
    private View trackInfoView;
    /**
     * Mirrors the text last given to setTrackTitleText; several checks compare it with the
     * no_track string to tell an idle title from a real one.
     */
    private String statusText;

    /**
     * Both colors start equal and are replaced by applyColorTheme, which runs from onCreate and
     * again when the toolbar swatch is ready.
     */
    private int activeIconColor = 0xDfffffff;
    private int inactiveIconColor = 0xDfffffff;

    // Media buttons
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;

    // MediaButton
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Playlist list
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Cache state sync
    private CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Each run flips the elapsed-time view between visible and invisible, so repeated runs make it
     * blink; startBlink and stopBlink drive it by player state.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // The view takes the state held in progressVisible before the flip: with
                // progressVisible false the first run hides the view, the next run shows it again.
                if (progressVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                progressVisible = !progressVisible;
            }
        }
    });
    /**
     * Declared after blinker but read only when the Runnable runs, by which time the field has
     * been initialised.
     */
    private boolean progressVisible = false;

    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity;
     * showTrackInfo and onPrepareDialog use it to get back onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second for the playback position and copies it into the seek bar
     * and elapsed-time text.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 is the no-position value; the bar is still given the reported value and
                    // the text falls back to 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // It posts itself again only while the service is playing, so the loop ends on
                    // pause or stop; updateControls and the Playing broadcast start it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Connection for AudioService; once connected it reconciles this playlist with the one the
     * service holds and then performs any requested auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; the get can return null, so the
            // blocks below test audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlist reconciliation below, so they reflect
            // the playlist the service held at connect time.
            updateControls();
            // A paused track of this playlist keeps its elapsed time visible instead of blinking.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                stopBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                if (playlistFromService != null && playlistFromService.size() != 0) {
                    // When the service already holds a non-empty playlist that is the same as this
                    // one, the service's instance replaces the local one and is given to the
                    // adapter as well.
                    if (playlist.isSamePlaylist(playlistFromService)) {
                        // Keep the instance held by the service so both stay in sync.
                        playlist = playlistFromService;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play may start only when the service is stopped, or is paused on a
                // different playlist. Example: paused on this same playlist gives canAutoPlay
                // false, so the paused track is left alone.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
                // An explicit track index from the intent wins over the generic first-track
                // auto-play; both requests are cleared even when canAutoPlay is false.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
            // Runs even when no playlist was reconciled, since the indicators read their modes
            // from preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // audioService is kept here, so only serviceBound records the loss of the connection.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; once connected it points the service at its cache files
     * and starts a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The file switch is requested before the merge, and the sync task is started only
            // after both requests.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestMerge("Audio598702_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's playlist and service fields in the background, so the
            // reference must be set before execute.
            cacheSyncTask.activity = Audio598702.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // All cache references are dropped, so code that tests audioCacheService falls back to
            // startService intents.
            cacheBound = false;
            audioCacheService = null;
            cacheListener = null;
        }
    };

    /**
     * Builds a fresh playlist with the current modes and hands it to the playlist manager through
     * setCurrentPlaylist before startService, because the manager reads it from that static slot.
     * The result comes back as the PLAYLIST_EXPANDED broadcast handled by PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyvivan.bolaaremusic.app.Audio598702.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio598702_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio598702/playlist_1029295_711371_598702";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = this.getClass().getName();

        Audio598702_PlaylistManager.setCurrentPlaylist(builder.build());
        // Four parallel resource arrays of file, title, description and type entries are passed by
        // resource id for the manager to read.
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio598702_track_files);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio598702_track_titles);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio598702_track_descriptions);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio598702_track_types);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio598702_playlist.json");
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh animation runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing how old a saved copy may
     * be. The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void refreshPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.cyvivan.bolaaremusic.app.Audio598702.PlaylistManager.action.LOAD", null, this,
                Audio598702_PlaylistManager.class);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio598702_playlist.json");
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream. With stream info present, the song title goes
     * under the item title after a blank line, and the five stream lines are built for
     * trackInfoShoutcast.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // The comparison with StreamInfo.empty() is by reference.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // Example: item title "Station" and song title "Song" give "Station", two line
                // separators, then "Song". An empty song title leaves the item title alone.
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            StringBuilder infoBuilder = new StringBuilder();
            // A non-zero status selects the online text, zero the offline text.
            infoBuilder.append(getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline))
                    .append(lineSeparator);
            infoBuilder.append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners))
                    .append(lineSeparator);
            infoBuilder.append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners))
                    .append(lineSeparator);
            infoBuilder.append(getString(R.string.metadata_max_listeners,
                    info.maxListeners))
                    .append(lineSeparator);
            infoBuilder.append(getString(R.string.metadata_bitrate,
                    info.bitrate));
            // Five lines joined by line separators, with no separator after the bitrate line.
            shoutcastText = infoBuilder.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;

        // Artist, album and year are cleared so values left by an earlier non-live lookup do not
        // show in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a lookup listener off the main thread. The pending references are cleared
     * at once, and the dialog work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters: the loading dialog is removed, the fields are filled, then
                    // showDialog runs, which leads to onPrepareDialog reading those fields.
                    removeDialog(DIALOG_LOADING);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Only drops the references; the task itself is not cancelled here.
     */
    void stopTrackInfoLookup() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * The next onPrepareDialog then scrolls the description back to the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, stores it,
     * updates the indicator and shows the message if there is one.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist gets its own shuffle only when there is no local playlist
                // or it does not match the local one; when it matches, only the local shuffle
                // above is done.
                if (playlist == null || !servicePlaylist.matches(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPreferences3();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                // commit writes to the preference file synchronously, so getShuffleMode sees the
                // new value right away.
                editor.commit();
            }
        }
        // The options-menu handlers pass null, so they change the mode without a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color, and SHUFFLE keeps the current
     * drawable but tints it with the active color. Any other value sets its own filter and returns
     * before the shared one.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the local playlist, then stores it and
     * updates the indicator.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPreferences3();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK uses the repeat-one icon; OFF is
     * tinted inactive and the other two active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The preference file decides the mode, with SEQUENTIAL as its default. The playlist and
     * service values are used only when the result is still null, and a stored name that is not a
     * ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPreferences3();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPreferences3();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio598702_activity_title);
    }

    /**
     * Builds "audio_event": "Audio" lower-cased, followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * for the file at the path the service gives for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * A named preference file opened with mode 0, the private mode; any code opening the same name
     * sees the same shuffle and repeat values.
     */
    private SharedPreferences getPreferences3() {
        return this.getSharedPreferences("com.cyvivan.bolaaremusic.app.AudioActivity", 0);
    }

    /**
     * The pause button shows only when isPlaying is true and the service holds this playlist;
     * otherwise the play button shows. Exactly one of the two is visible, and each is looked up
     * lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlay = true;

        if (isPlaying && isCurrentPlaylistPlaying()) {
            showPlay = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True when the service holds this very playlist, whether it is playing, paused or stopped;
     * the name does not reflect a play-state check.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the pending request, then asks the user to confirm. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult answers;
     * Cancel, any other button and dismissal clear the pending fields.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: scheme URI makes the settings screen open on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.cyvivan.bolaaremusic.app"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used in requestWriteSettingsPermission. The result code is
        // ignored; canWriteSettings is checked again because the permission state is what decides.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    // setTrackAsSound clears the pending fields itself after it succeeds or starts
                    // the storage-permission request.
                    setTrackAsSound(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so it returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The second gate after write-settings: storage permission. Without it, the request is made
     * with the sound type as its request code and the pending fields are left set, so
     * onRequestPermissionsResult can read the track index. With it, the type is mapped to a
     * SELECTED_ value and the track is set at once.
     */
    private void setTrackAsSound(int type, int position) {
        pendingPermissionType = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingPermissionType was set to type just above, so the request
                                // code is still the type and onRequestPermissionsResult can switch
                                // on it.
                                ActivityCompat.requestPermissions(Audio598702.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }
        // A type outside the three cases does nothing, but the pending fields are still cleared
        // below.
        switch (type) {
            case PERMISSION_TYPE_RINGTONE: {
                setTrackAsRingtone(position, SELECTED_RINGTONE);
                break;
            }
            case PERMISSION_TYPE_SOUND: {
                setTrackAsRingtone(position, SELECTED_SOUND);
                break;
            }
            case PERMISSION_TYPE_ALARM: {
                setTrackAsRingtone(position, SELECTED_ALARM);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The request code is the sound type passed to requestPermissions. The track comes from
     * pendingTrackIndex, a denial does nothing, and the pending fields are cleared in every case,
     * including the one passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_TYPE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, SELECTED_RINGTONE);
                }
                break;
            }
            case PERMISSION_TYPE_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, SELECTED_SOUND);
                }
                break;
            }
            case PERMISSION_TYPE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, SELECTED_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Maps a SELECTED_ value to its display string for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int ringtoneTypeNameResourceId;

        switch (ringtoneType) {
            case SELECTED_RINGTONE: {
                ringtoneTypeNameResourceId = R.string.ringtone;
                break;
            }
            case SELECTED_SOUND: {
                ringtoneTypeNameResourceId = R.string.notification_sound;
                break;
            }
            case SELECTED_ALARM: {
                ringtoneTypeNameResourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(ringtoneTypeNameResourceId);
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index with an item,
     * not a live stream, and a phone when the type is a ringtone. Each failing check shows a toast
     * and stops; otherwise SetRingtoneService is started with the item, the playlist folder and
     * the type.
     */
    private void setTrackAsRingtone(int position, int ringtoneType) {
        final String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs a phone; notification and alarm sounds pass this
                // check.
                if (!hasPhone() && ringtoneType == SELECTED_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view cannot be found, so the text is still saved in
        // the instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Looks the seek bar up lazily, then sets progress and elapsed text back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Each entry's item id is the row position, so onContextItemSelected recovers the track from
     * getItemId; the group id picks the action. The track-info entry is added only when the item
     * exists, and the ringtone entry also needs hasPhone.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasPhone()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int id = item.getItemId();
        // -1 is the id of entries not added here, so they go straight to super.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // pendingItem must be set before showDialog, because onPrepareDialog
                        // starts the lookup from it.
                        pendingItem = audioItem;
                        showDialog(DIALOG_LOADING);
                    }
                }
                break;
            }
            case MENU_GROUP_RINGTONE: {
                if (showRingtoneMenu) {
                    // Write-settings access is checked first; setTrackAsSound then checks storage
                    // permission, so a track can need two consent steps.
                    if (canWriteSettings()) {
                        setTrackAsSound(PERMISSION_TYPE_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_TYPE_RINGTONE, id);
                    }
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setTrackAsSound(PERMISSION_TYPE_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_TYPE_SOUND, id);
                    }
                }
                break;
            }
            case MENU_GROUP_ALARM: {
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setTrackAsSound(PERMISSION_TYPE_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_TYPE_ALARM, id);
                    }
                }
                break;
            }
            case MENU_GROUP_SHARE: {
                if (showShareMenu) {
                    String itemText = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            itemText = buildNowPlayingText(audioItem);
                            // An empty build result is replaced by the listening_to text with the
                            // app name.
                            if (itemText.length() == 0) {
                                itemText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, defaultLabelId));
                            }
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (itemText != null) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // The play intent is wrapped in a PendingIntent and given to the download request, so
            // playback of this index starts from that intent. The playlist-load intent is attached
            // as a second PendingIntent.
            case 11: {
                // Download the track, then play it from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Two RequestCodes.next() values are used, because PendingIntents that
                        // differ only in extras are treated as the same one; distinct request
                        // codes keep the play and load intents apart.
                        int requestCode = RequestCodes.next();
                        Playlist playList = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.cyvivan.bolaaremusic.app.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", id);
                        intent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
                        if (playList != null) {
                            intent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_ID", playList.id);
                        }
                        intent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio598702_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.cyvivan.bolaaremusic.app.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio598702_PlaylistManager.createLoadIntent(this, "Audio598702_playlist.json");
                        intent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Downloads without auto-play, through the bound service or, failing that, an intent
            // with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pauses only when the service holds this playlist and the chosen row is its
                // current track; any other row does nothing.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                // Same condition as the pause case, but sends the stop action.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                boolean updated = false;
                // For the current track of the playlist the service holds, it seeks to 0 and
                // clears stored progress. For any other track only the cache's stored progress is
                // reset. Example: row 3 while row 1 plays resets row 3's cache progress only.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        updated = true;
                    }
                }
                // The adapter is refreshed only when something changed, so rows show the reset
                // progress.
                if (updated) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when the service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                // Unknown groups go to super; every handled group returns true even when its
                // checks did nothing.
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Example: title T with artist A and year Y, no album, gives "T (A, Y)", plus a space and the
     * URI when the item has a URL, all wrapped in listening_to. With no title, only the URI is
     * used; with neither, the result is the empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        StringBuilder sb = new StringBuilder();
        if (audioItem != null
                && audioItem.title != null && audioItem.title.length() > 0) {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtistInfo = (artist != null && artist.length() > 0);
            boolean hasAlbumInfo = (album != null && album.length() > 0);
            boolean hasYearInfo = (year != null && year.length() > 0);
            // The bracket holds what is present, in the order artist, album, year, joined by ", ".
            if (hasArtistInfo || hasAlbumInfo || hasYearInfo) {
                sb.append(title);
                sb.append(" (");
                if (hasArtistInfo) {
                    sb.append(artist);
                    if (hasAlbumInfo) {
                        sb.append(", ");
                        sb.append(album);
                    }
                    if (hasYearInfo) {
                        sb.append(", ");
                        sb.append(year);
                    }
                } else if (hasAlbumInfo) {
                    sb.append(album);
                    if (hasYearInfo) {
                        sb.append(", ");
                        sb.append(year);
                    }
                } else if (hasYearInfo) {
                    sb.append(year);
                }
                sb.append(")");
            } else {
                sb.append(title);
            }
            if (audioItem.hasUrl()) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(audioItem.uri);
            }
        } else if (audioItem != null && audioItem.uri != null
                && audioItem.uri.length() > 0) {
            sb.append(audioItem.uri);
        }
        // A non-empty builder is wrapped in the listening_to string; an empty one is returned as is.
        return sb.length() > 0 ? getString(R.string.listening_to, sb.toString()) : "";
    }

    /**
     * The same click listener serves both buttons, so callers switch on the which value;
     * dismissing the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of the parent classes come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands the local playlist to the service and sends the play action with the local
        // current index, or 0 with no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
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
            // When the service holds this playlist, the service moves to the previous track.
            // Otherwise only the local cursor moves and the list is redrawn so its highlight
            // follows.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as Previous: the service advances when it holds this playlist, otherwise
            // the local playlist advances with reason MANUAL.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The button toggles between SEQUENTIAL and SHUFFLE, going by the stored mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The stored mode moves one step on each tap: OFF to ONE_TRACK to ALL_TRACKS and back
            // to OFF.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int contrastingColor) {
        // A white primary color leaves the controls background unchanged, but the icon colors are
        // still re-derived below.
        if (colorPrimary != Color.WHITE) {
            toolbarColor = colorPrimary;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(contrastingColor);
    }

    /**
     * A white contrasting color means the active color comes from the toolbar theme's foreground,
     * provided that theme attribute resolves; otherwise the contrasting color is used. The
     * inactive color is derived from the same theme and the active color, and then the controls
     * are tinted.
     */
    private void applyColorTheme(int contrastingColor) {
        if (contrastingColor == Color.WHITE) {
            int toolbarThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0) {
                activeIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeForegroundColor(this, toolbarThemeResourceId));
            }
        } else {
            activeIconColor = contrastingColor;
        }
        // Without a toolbar theme attribute, the inactive color stays equal to the active one.
        inactiveIconColor = activeIconColor;
        int toolbarThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemeForegroundColor(this, toolbarThemeResourceId), activeIconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    /**
     * Runs on a background thread and brings each track's cache record in line with the files on
     * disk and with the service's player state. It returns whether any record changed, so
     * onPostExecute knows whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio598702 activity;

        @Override
        protected final Object doInBackground(Object[] arguments) {
            // The playlist reference is read once at the start and used for the whole pass.
            Playlist playlist = activity.playlist;
            boolean updated = false;
            if (playlist != null && activity.audioCacheService != null) {
                // When isStorageAvailable is false, foundFile is false for every item, so
                // completed records are marked incomplete and DOWNLOADED ones are reset to NONE.
                boolean allowStreaming = NetworkUtils.isStorageAvailable();
                boolean allowDownloading = NetworkUtils.isDownloadAllowed();

                // The service field is read once, as onDestroy may clear it while this runs.
                AudioService service = activity.audioService;
                if (service != null) {
                    boolean isCurrentPlaylistPlaying = playlist.isSamePlaylist(service.getPlaylist());
                    // The player's current item is used only when the service holds this playlist;
                    // otherwise AudioItem.empty() is compared, and the status blocks below also
                    // require isCurrentPlaylistPlaying.
                    AudioItem playingItem = (isCurrentPlaylistPlaying
                            ? service.getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked before each item, so cancel(true) from onStop ends the loop
                        // between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isMatchingPlayingItem = audioItem.isSameAs(playingItem);

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A completed record whose file is gone becomes incomplete. A
                                // DOWNLOADED but incomplete record becomes completed when its file
                                // exists, or NONE when it does not.
                                if (cacheItem.completed) {
                                    boolean foundFile = allowStreaming && activity.cacheFileExists(cacheItem.fileName);
                                    if (!foundFile) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean foundFile = allowStreaming && activity.cacheFileExists(cacheItem.fileName);
                                        if (foundFile) {
                                            activity.audioCacheService.setCompleted(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are requested again when downloading is allowed
                                // and the item can be cached and is not live.
                                if (allowDownloading && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A record still marked PLAYING or STREAMING for an item that
                                    // is not the service's current one is set to STOPPED.
                                    boolean playing = (isCurrentPlaylistPlaying && isMatchingPlayingItem);
                                    if (!playing) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state its record is left as it
                            // is.
                            if (isCurrentPlaylistPlaying && isMatchingPlayingItem) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (service.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.completed) {
                                    boolean foundFile = allowStreaming && activity.cacheFileExists(cacheItem.fileName);
                                    if (!foundFile) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean foundFile = allowStreaming && activity.cacheFileExists(cacheItem.fileName);
                                        if (foundFile) {
                                            activity.audioCacheService.setCompleted(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // The Boolean is read in onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean updated = (Boolean) result;
            // Runs on the main thread; the list is redrawn only when the task was not cancelled
            // and some record changed.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the tags of a non-live track and shows them in the track-info dialog. The literal
     * ids 3 and 2 equal DIALOG_LOADING and DIALOG_TRACK_INFO, so it closes the loading dialog and
     * opens the info dialog.
     */
    static final class TrackInfoLoadedListener implements TrackInfoListener {
        final Audio598702 owner;
        final AudioItem item;

        TrackInfoLoadedListener(Audio598702 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo track_info) {
            owner.removeDialog(3);
            // The pending references are cleared before the dialog is shown.
            owner.stopTrackInfoLookup();
            owner.trackInfoTitle = item.title;
            // With no tag data, the artist, album and year are blanked rather than kept from an
            // earlier lookup.
            if (null != track_info) {
                owner.trackInfoArtist = track_info.artist;
                owner.trackInfoAlbum = track_info.album;
                owner.trackInfoYear = track_info.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // Resets the scroll offset so the new details open at the top.
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.prepareTrackInfoDialog();
            owner.showDialog(2);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores saved state, then chooses how the playlist is
        // obtained: from the playlist manager when it can be expanded, or straight from resources
        // when it cannot.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio598702_activity_title);
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            musicControlsStub.setInflatedId(-1);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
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
        // The list size does not depend on its content, which lets RecyclerView skip some layout
        // work.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultLabelId == -1) {
            defaultLabelId = AppInfo.getAppNameId(this);
        }

        boolean showTrackInfoOnStart = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showTrackInfoOnStart = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);

            // A saved pending item means a lookup was running; showTrackInfoOnStart then forces a
            // fresh playlist load below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                showTrackInfoOnStart = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored title is shown before any service connection, so the screen keeps its
            // text across rotation.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_MENU_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_MENU_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();

        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is wanted only on a fresh start that did not come from the notification.
        // Example: after a rotation savedInstanceState is non-null, so shouldAutoPlay is false.
        shouldAutoPlay = (savedInstanceState == null && !fromNotification);
        if (!Audio598702_PlaylistManager.isLoading(this)) {
            // When the manager is idle, an expandable playlist is loaded from its saved file, and
            // a non-expandable one is built at once from the resource arrays and shown through
            // refreshList.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio598702_track_types, R.array.Audio598702_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it drops to 0 when the track-info
                // dialog is showing or a lookup was pending.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || showTrackInfoOnStart) {
                    maxAgeMillis = 0;
                }
                refreshPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio598702/playlist_1029295_711371_598702";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio598702_track_files,
                        R.array.Audio598702_track_titles,
                        R.array.Audio598702_track_descriptions,
                        R.array.Audio598702_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.playlistId = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already loading, so its result will come by broadcast. The expandable
            // flag is computed only on a fresh start, because otherwise the Bundle restored it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio598702_track_types,
                        R.array.Audio598702_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress shows the refresh animation.
            if (Audio598702_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Sets initial icon colors until onToolbarSwatchReady supplies real ones.
        applyColorTheme(Color.WHITE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon, or removed when
        // showShareAction is false.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a refresh requested before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle picks set handled false after changing the mode, so super also receives them;
        // repeat picks do so only when there is no playlist.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                // When the service has a track, the text is its title, unless that title is the
                // no_track text, plus its URL when it has one.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioFile = audioService.getCurrentItem();
                    if (audioFile != null && audioFile.hasUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioFile.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }
                // Empty text falls back to listening_to with the app name, so the share intent
                // always has text.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getAppName(this, defaultLabelId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                break;
            }
            case R.id.refresh: {
                handled = true;
                // The list position is saved first, so it is not lost when the expanded playlist
                // replaces the list.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset. OK and dismissal both clear
            // showingTrackInfo.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case DIALOG_LOADING: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the loading dialog cancels a running lookup and clears its
                        // references; with no task, only the dialog goes away.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOADING);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Track info: each section is shown only when its text is non-empty. Loading: this is
        // where the lookup for pendingItem starts.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo) {
                    // Populate TextViews in dialog
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty title shows the track_has_no_title text instead.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View trackHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View trackLine = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // The artist, album, year, trackInfoShoutcast and description sections
                        // share one pattern: heading, divider and text are shown together or
                        // hidden together with GONE.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (trackHeading != null) {
                                trackHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackLine != null) {
                                trackLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackHeading != null) {
                                trackHeading.setVisibility(View.GONE);
                            }
                            if (trackLine != null) {
                                trackLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        trackHeading = trackInfoView.findViewById(R.id.album_heading);
                        trackLine = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (trackHeading != null) {
                                trackHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackLine != null) {
                                trackLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackHeading != null) {
                                trackHeading.setVisibility(View.GONE);
                            }
                            if (trackLine != null) {
                                trackLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        trackHeading = trackInfoView.findViewById(R.id.year_heading);
                        trackLine = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (trackHeading != null) {
                                trackHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackLine != null) {
                                trackLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackHeading != null) {
                                trackHeading.setVisibility(View.GONE);
                            }
                            if (trackLine != null) {
                                trackLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        trackHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        trackLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (trackHeading != null) {
                                trackHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackLine != null) {
                                trackLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackHeading != null) {
                                trackHeading.setVisibility(View.GONE);
                            }
                            if (trackLine != null) {
                                trackLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        trackHeading = trackInfoView.findViewById(R.id.description_heading);
                        trackLine = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (trackHeading != null) {
                                trackHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackLine != null) {
                                trackLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the dialog has laid out its
                                    // content. The offset is 0 after a new lookup and the saved
                                    // value after recreation.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (trackHeading != null) {
                                trackHeading.setVisibility(View.GONE);
                            }
                            if (trackLine != null) {
                                trackLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case DIALOG_LOADING: {
                final AudioItem audioItem = pendingItem;
                // With no pending item there is nothing to look up, so the dialog is removed,
                // through a post rather than during this prepare call.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_LOADING);
                            }
                        });
                    }
                } else if (audioItem.type.isLive()) {
                    // Live stream
                    if (isNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        RemoteTrackInfoTask.Listener listener = new RemoteTrackInfoTask.Listener() {
                            @Override
                            public final void onStreamInfo(StreamInfo result) {
                                // The instanceof test also turns a null result into
                                // StreamInfo.empty(), since null is not an instance.
                                showTrackInfo(audioItem, result instanceof StreamInfo
                                        ? (StreamInfo) result : StreamInfo.empty());
                            }
                        };
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[] {audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    // Non-live items are looked up from the asset file or from the stream URI, and
                    // the result goes through TrackInfoLoadedListener.
                    pendingItem = audioItem;
                    // For non-live tracks the tags go to TrackInfoLoadedListener, which shows them
                    // with the item's title and description.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo result) {
                            new TrackInfoLoadedListener(Audio598702.this, audioItem).onTrackInfo(result);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            // Local file
                            String fileName = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves just the file name.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor; the catch then clears the lookup and shows the item with
                            // empty stream info.
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Neither live nor an asset, so the tags are read from the URI itself.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[] {audioItem.uri});
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are stored on every pause, so refreshList can restore
        // them.
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's player state and current index.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        savedInstanceState.putString(LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing and its view exists; the
        // stored field keeps its old value otherwise.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_MENU_READY, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_MENU_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are checked. An EXPANDED status expands again, and a SAVED
        // status reloads the file with a one-day maximum age of 86,400,000 ms.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio598702_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The running lookup is cancelled and the service reference dropped; CacheSyncTask reads
        // audioService once per run, so clearing it here does not affect a pass already under way.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        stopBlink();
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The checked items in the shuffle and repeat submenus follow the stored modes each time
        // the menu is shown.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu submenu = shuffleModeMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleModeItem = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu submenu = repeatModeMenuItem.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                MenuItem repeatModeItem = submenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Empty or null messages are skipped; the single toast is reused with new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * With the menu item present, the animation starts now and progressWhenReady is cleared;
     * without it, progressWhenReady is set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean progress = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progress = false;
        }

        progressWhenReady = progress;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds to the audio service with the START action intent; serviceBinding stops a second
        // bind while the first is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.cyvivan.bolaaremusic.app.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and sets the field back to null, keeping one registration per start.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyvivan.bolaaremusic.app.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio598702.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.cyvivan.bolaaremusic.app.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio598702.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            playlistIntentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            playlistIntentFilter.addAction(ACTION_PLAYLIST_SAVED);
            playlistIntentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            playlistIntentFilter.addAction(ACTION_PLAYLIST_ERROR);
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio598702.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }
        // Refreshes the controls even before the service connects, which shows the no-track state
        // until then.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Audio598702_PlaylistManager.isBusy(this)) {
            // The playlist is saved while the manager is not busy, before the services are
            // unbound.
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // Stops the background pass before the cache service it uses is unbound.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (serviceBound || serviceBinding) {
            // serviceBinding is included so a bind requested but not yet connected is released
            // too.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Null out, so that they will be looked up again when the activity is restored.
        trackTitleView = null;
        seekBar = null;

        // The action view is collapsed and progressWhenReady cleared, so no animation is carried
        // into the next start.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void startBlink() {
        // Needs timeCurrentView to have been looked up already, for example by setCurrentTimeText;
        // otherwise nothing happens.
        if (blinker != null && timeCurrentView != null) {
            blinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves the elapsed-time view visible, whichever phase the blinking stopped in.
     */
    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent is started, because
     * the manager reads it from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cyvivan.bolaaremusic.app.Audio598702.PlaylistManager.action.SAVE", null, this,
                Audio598702_PlaylistManager.class);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio598702_playlist.json");
        Audio598702_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and swaps the playlist in on later calls, scrolls to
     * the saved row, then handles any pending auto-play with the same rule as onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio598702));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Stopped, or paused on a different playlist, allows auto-play; autoPlayTrack is
                // cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (shouldAutoPlay) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // No auto-play was requested, so the method returns before clearing
                // shouldAutoPlay.
                return;
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * The local current index is set first, even when playback cannot start; the track comes from
     * the adapter, and nothing is sent without a service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (track == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // The index travels in the intent, and the service plays from the playlist it was just
        // given.
        intent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", position);
        startService(intent);
        // Cleared so the next title update looks the view up again.
        trackTitleView = null;
        // Without a bound service, the same play intent is used to bind; otherwise the controls
        // are refreshed at once.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only a service that already holds a playlist gets its position carried over. At both
        // call sites the playlist field was just set to newPlaylist, so the matches test
        // compares the service's instance with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist playlistFromService = audioService.getPlaylist();
            if (playlistFromService != null) {
                Playlist.checkState();
                // When the service's instance matches the current playlist, no position is carried
                // over and only the player state is copied below.
                if (!playlistFromService.matches((Object) playlist)) {
                    // A playlist that is not the same as the new one is left in the service
                    // unchanged.
                    if (!playlistFromService.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int position = playlistFromService.currentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is playing; otherwise the new playlist is searched by item, then by URI.
                    if (position == -1
                            || !AudioItem.areSame(playlistFromService.getItem(position), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            position = newPlaylist.indexOf(playingItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index not found or out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached when the service holds no playlist, or one that is the same as the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateControls() {
        // The seek bar is looked up on each call, because onStop cleared it; without it nothing is
        // updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // A service not bound, or holding another playlist, gives the idle state: disabled bar,
        // zero times, the no-track title, blinking time and play button.
        if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            startBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service title replaces the text only when there is no view yet, no text, or
                // the no-track text, so a now-playing text from a broadcast is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getTitle());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                // A duration of -1 shows 0:00.
                setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the once-a-second progress loop while playing.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each call. Only user drags seek, and only while the service
            // holds this playlist; the elapsed text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar arg0) { }

                @Override
                public final void onStopTrackingTouch(SeekBar arg0) { }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Content ads are loaded again into the same layout once the delayed load fires.
        super.onDelayedAdLoad();

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cyvivan.bolaaremusic.app.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the playlist manager's results and installs them as the current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                boolean notifyService = true;
                // notifyService is decided before the playlist field is replaced, so it compares
                // the service's playlist with the old local one. Example: the service holds
                // another playlist, so notifyService is false and the service keeps it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    notifyService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is read from the manager's static slot and given the stored
                // modes, which override those saved in the file.
                Playlist playlist1 = Audio598702_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded playlist is written back through the manager at once.
                    savePlaylist();
                    if (notifyService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        stopBlink();
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist could be loaded, so it is built again by expanding the
                // resources.
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                boolean notifyService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    notifyService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist1 = Audio598702_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (notifyService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {
            } else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                String status = intent.getStringExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must hold a PlaylistStatus name; valueOf throws for any
                    // other string.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only an expansion error stops the refresh animation; loading and saving
                        // errors are ignored here.
                        case ERROR_EXPANDING: { stopRefreshAnimation(); break; }
                        case ERROR_SAVING: { break; }
                        case ERROR_LOADING: { break; }
                        default: { break; }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns service broadcasts into control updates, but only while the service holds this
     * playlist; broadcasts about another playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.cyvivan.bolaaremusic.app.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.STATE");
                intent.getIntExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlayerState name; valueOf throws for any other
                // string, and for null.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the track title and the pause button, zeroes progress and
                    // blinks the time until playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlink();
                        // Stopping clears a real track title but leaves the no-track text in
                        // place.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }

                    case Playing: {
                        // updateControls restarts the progress loop and resets the seek bar limits
                        // for the new track.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        stopBlink();
                        break;
                    }

                    default: {
                        break;
                    }
                }
                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyvivan.bolaaremusic.app.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.cyvivan.bolaaremusic.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.cyvivan.bolaaremusic.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // While the service is stopped, a new text is blanked unless the title already
                    // shows no_track; an empty or missing text becomes the no_track text.
                    if (audioService != null
                            && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.cyvivan.bolaaremusic.app.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cyvivan.bolaaremusic.app.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.ERROR_MESSAGE");
                // Service errors are shown in the title line.
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * These action strings must equal the ones the playlist manager broadcasts, or
     * PlaylistManagerReceiver never fires.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.cyvivan.bolaaremusic.app.Audio598702.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.cyvivan.bolaaremusic.app.Audio598702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = "com.cyvivan.bolaaremusic.app.Audio598702.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.cyvivan.bolaaremusic.app.Audio598702.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_ERROR = "com.cyvivan.bolaaremusic.app.Audio598702.PlaylistManager.broadcast.ERROR";

    /**
     * Ids for the managed dialogs; TrackInfoLoadedListener uses the same values as literals.
     */
    private static final int DIALOG_LOADING = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * These values are both the type switched on in setTrackAsSound and the request code given to
     * requestPermissions.
     */
    private static final int PERMISSION_TYPE_RINGTONE = 1;
    private static final int PERMISSION_TYPE_SOUND = 2;
    private static final int PERMISSION_TYPE_ALARM = 3;

    private static final int SELECTED_RINGTONE = 1;
    /**
     * Each value is the previous one shifted left one bit: 1, 2 and 4.
     */
    private static final int SELECTED_SOUND = SELECTED_RINGTONE << 1;
    private static final int SELECTED_ALARM = SELECTED_SOUND << 1;

    /**
     * Group ids of the context-menu entries; the item id of each entry carries the row position.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
}
