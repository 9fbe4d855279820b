/*
 * Shows a playlist of audio tracks with a control bar and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks each track's downloads. onCreate either
 * builds the Playlist straight from resource arrays or asks Audio598729_PlaylistManager to load or
 * expand a saved copy, whose result arrives by local broadcast. onStart binds both services and
 * registers three receivers, and onStop unbinds and unregisters them. User commands reach the
 * player as intents, and its broadcasts update the bar only while it plays this playlist. Shuffle
 * and repeat modes persist in shared preferences.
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
 * The activity is its own click listener for the control-bar buttons and also receives the
 * adapter's row-click and context-menu callbacks. A row tap arrives in onItemClick, and a long
 * press is filled in by populateContextMenu before onContextItemSelected acts on the choice.
 */
public class Audio598729 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so a rotation keeps
     * the track info dialog, a pending lookup, the title text and the refresh-menu flags. A key
     * missing from the bundle reads as false, null or the given default.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * These three keys go to the activity's own preferences from getPreferences, not to the bundle
     * or to the file behind getPrefs. savePreferences writes all three, and refreshList reads
     * LIST_INDEX back to scroll the list.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Stored in the getPrefs file as enum constant names and parsed back with valueOf. valueOf
     * throws IllegalArgumentException for a name that is not a constant, so renaming a RepeatMode
     * or ShuffleMode constant breaks reading a value saved earlier.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * The one file name sent to the playlist manager for every load, save and expand request, so
     * all three act on the same saved copy.
     */
    private static final String PLAYLIST_FILENAME = "Audio598729_playlist.json";

    /**
     * Each ringtone kind is both the runtime permission request code and the switch value in
     * requestStoragePermission, so onRequestPermissionsResult can tell from the code alone which
     * kind to set. REQUEST_WRITE_SETTINGS instead comes back through onActivityResult from the
     * system settings screen.
     */
    private final static int REQUEST_RINGTONE = 1;
    private final static int REQUEST_NOTIFICATION = 2;
    private final static int REQUEST_ALARM = 3;
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs. showDialog builds each dialog once through onCreateDialog and
     * runs onPrepareDialog before every showing; that is where the track info text is filled in
     * and where the lookup starts.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private final static int MENU_GROUP_RINGTONE = 1;
    private final static int MENU_GROUP_NOTIFICATION = 2;
    private final static int MENU_GROUP_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are cache and playback actions. As with the other groups,
     * onContextItemSelected picks the action from the group and takes the row position from the
     * item id.
     */
    private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private final static int MENU_GROUP_DOWNLOAD = 12;
    private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private final static int MENU_GROUP_PLAY = 14;
    private final static int MENU_GROUP_RESUME = 15;
    private final static int MENU_GROUP_PAUSE = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_RESET = 18;
    private final static int MENU_GROUP_DELETE_CACHE = 19;

    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity shares one checker. isParentReachable passes it
     * this activity together with a fixed style name.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Toolbar background colour from onToolbarSwatchReady, which also paints it onto the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a new title may
     * replace what is shown.
     */
    private String statusText;
    /**
     * Set when the player binding connects and cleared in onDestroy. It stays null until then,
     * which is why every use here checks it first.
     */
    public AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the bindService result in onStart and set again on connection. onStop uses it to
     * decide whether unbindService is needed.
     */
    private boolean cacheBound;
    /**
     * Null until the cache binding connects. While it is null, menu actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache sync, started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and refilled by
     * onPrepareDialog before each showing.
     */
    private View trackInfoView;
    /**
     * Text shown by the track info dialog, plus the scroll offset of its description. All of them
     * are saved in the bundle, so a recreated dialog shows the same content at the same scroll
     * position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. While it is set, onSaveInstanceState saves it and
     * onCreate treats the restore as showing track info; the next prepare of the progress dialog
     * then starts a lookup for it.
     */
    AudioItem pendingItem;
    /**
     * Lookup currently running for pendingItem. It is kept so that cancelling the progress dialog
     * or destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri compared by isNewHtml. A live item whose uri equals it skips the remote lookup
     * and shows its info with empty stream data.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays call for expanding the playlist through the playlist manager.
     * The playlist then arrives by broadcast, is saved in onStop, and is reloaded or expanded
     * again in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. Whichever of
     * refreshList or the player connection first has both a playlist and a service starts track 0
     * if the player is free, then clears this flag.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose expanded action view serves as the busy indicator. It is null before
     * the menu is built and whenever refresh is not offered.
     */
    private MenuItem refreshItem;
    /**
     * Records that the busy indicator was asked for before the menu existed, so
     * onCreateOptionsMenu can show it once refreshItem has been found.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; only expandable playlists set it.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be visible; both its OK button and cancelling
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * Current playlist. It may be replaced by the service's instance on connection, or by a
     * playlist the manager has loaded or expanded, and it is null until one of these happens.
     */
    private Playlist playlist;
    private AudioCacheApi activeTask;
    /**
     * Views looked up lazily on first use. progressBar and titleView are cleared in onStop, and
     * titleView also in playTrack, so the next use finds them again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name resource has not been resolved yet; onCreate fills it once.
     */
    int appNameId = -1;
    /**
     * Ringtone kind and row waiting for the write-settings screen or the storage permission. -1 in
     * either field means nothing is pending, and every outcome of the flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from preferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the one showing instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls. Both start as the same mostly opaque white, and
     * applyThemeColors replaces them with colours from the theme or the toolbar swatch.
     */
    private int colorOn = 0xdfffffff;
    private int colorOff = 0xdfffffff;
    /**
     * serviceBound follows the connection callbacks, while serviceStarting is set as soon as a
     * bind is requested. onStart binds only when both are false and onStop unbinds when either is
     * true, so the same binding is not requested twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility that the next blinker tick applies to the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the UI thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, where -1 means none. It is
     * consumed once, by refreshList or by the player connection, whether or not the player was
     * free.
     */
    int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName nm, IBinder svc)
        {
            // The binder carries the service through serviceRef. The result is checked for null
            // below before any call is made on it.
            audioService = (AudioService)((ServiceBinder)svc).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist exchange below, so the controls first reflect whatever the
            // service is already playing.
            updateControls();
            // A paused track of this playlist is shown by blinking the elapsed time.
            if(audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }
            // Share one playlist with the service: take the service's copy if it is the same
            // playlist, otherwise hand ours over.
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives ours. A non-empty service
                // playlist that is a different playlist is left in the service untouched.
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        // From here on the activity and the service hold the same Playlist object,
                        // so a change of current index or mode made by either side is seen by
                        // both. The adapter is switched to it as well, so the rows match.
                        playlist = servicePlaylist;
                        // The same startIndex and auto-start reset follows every place where this
                        // activity gives the service a playlist.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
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
                // && binds tighter than ||, so the player counts as free when it is stopped, or
                // when it is paused on another playlist. When it is paused on this same playlist
                // it is not free, and auto-play does not restart that track.
                boolean playerFree = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist);
                // A track requested by the intent wins over the default start at track 0. Both
                // requests are cleared even when the player is busy, so auto-play is tried only
                // once.
                if(autoPlayTrack >= 0)
                {
                    if(playerFree) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending)
                {
                    if(playerFree) playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Refreshes the shuffle and repeat icons from the stored modes on every connection.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName nm)
        {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName nm, IBinder svc)
        {
            // Must be set before the sync task runs, because doInBackground reads
            // owner.cacheService.
            cacheService = (AudioCacheService)((ServiceBinder)svc).serviceRef.get();
            cacheBound = true;
            // The service is given its cache file and a merge request before the sync task checks
            // each track against it.
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestMerge("Audio598729_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio598729.this;
            // A new task is created on every connection, since an AsyncTask can be executed only
            // once.
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName nm)
        {
            // Clearing cacheService makes the menu actions fall back to starting the cache service
            // with intents.
            cacheBound = false;
            cacheService = null;
            activeTask = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. startBlinking and
     * stopBlinking drive the ticks, and stopBlinking leaves the label visible.
     */
    private Blinker blinker = new Blinker(
        new Runnable()
        {
            @Override
            public final void run()
            {
                if(currentTimeView != null)
                {
                    if(blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                    else currentTimeView.setVisibility(View.INVISIBLE);
                    // The label is set from the old value before the flag is flipped, so
                    // successive ticks alternate.
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    /**
     * Updates the seek bar and elapsed time, then schedules itself one second later, but only
     * while the service reports playing. Once playback stops the ticks end, and updateControls
     * starts them again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(progressBar != null)
                {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if(pos != -1)
                    {
                        progressBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else
                    {
                        progressBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        // Posting through the seek bar runs the next tick on the UI thread.
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then any of artist, album and year in
     * brackets separated by commas, then the uri when the item has a URL, all wrapped in the
     * listening_to string. An item with neither a title nor a uri gives an empty string.
     */
    private String describeItem(AudioItem item)
    {
        // Stays empty for a null item, which makes the method return an empty string.
        String affiliations = "";
        if(item != null)
        {
            if(item.title != null && item.title.length() > 0)
            {
                String authors = item.artist;
                String composers = item.album;
                String publishers = item.year;

                boolean hasAuthors = authors != null && authors.length() > 0;
                boolean hasComposers = composers != null && composers.length() > 0;
                boolean hasPublishers = publishers != null && publishers.length() > 0;
                boolean hasAffiliations = hasAuthors || hasComposers || hasPublishers;

                affiliations = item.title;
                // Each present value gets a leading comma only when an earlier one was written.
                // For the title Intro with only the album Demo and the year 2001 set, the text is
                // Intro (Demo, 2001); with none of the three set, no brackets are added.
                if(hasAffiliations)
                {
                    affiliations += " (";
                    if(hasAuthors)
                    {
                        affiliations += authors;

                        if(hasComposers)
                        {
                            affiliations += ", ";
                            affiliations += composers;
                        }

                        if(hasPublishers)
                        {
                            affiliations += ", ";
                            affiliations += publishers;
                        }
                    }
                    else
                    {
                        if(hasComposers)
                        {
                            affiliations += composers;

                            if(hasPublishers)
                            {
                                affiliations += ", ";
                                affiliations += publishers;
                            }
                        }
                        else
                        {
                            if(hasPublishers)
                            {
                                affiliations += publishers;
                            }
                        }
                    }
                    affiliations += ")";
                }

                // The uri follows after one space, but only when the item reports a URL.
                if(item.hasUrl())
                {
                    if(affiliations.length() > 0)
                    {
                        affiliations += " ";
                    }
                    affiliations += item.uri;
                }
            }
            else
            {
                // Without a title the bare uri is used, whether or not it is a URL.
                if(item.uri != null && item.uri.length() > 0) affiliations = item.uri;
            }
        }

        // A non-empty description is wrapped in the listening_to text.
        if(affiliations.length() == 0) return "";
        return getString(R.string.listening_to, affiliations);
    }

    /**
     * Runs the ringtone action once storage write permission is held. The kind and row go into the
     * pending fields first, because the rationale dialog and the system permission prompt both
     * finish later, in callbacks that read them. If the permission is already granted, the action
     * runs at once and the pending pair is cleared.
     */
    private void requestStoragePermission(int audioType, int position)
    {
        pendingRequestCode = audioType;
        pendingTrackIndex = position;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // True when the user has refused the permission before without choosing never to be
            // asked again, so an explanation is shown before asking.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending kind, which still equals
                                        // audioType here, so onRequestPermissionsResult sets the
                                        // right ringtone kind.
                                        ActivityCompat.requestPermissions(Audio598729.this,
                                                new String[]
                                                {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    // Cancel, or any other button, gives up the flow and clears
                                    // the pending pair.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Dismissing the dialog with back or an outside touch also gives
                                // up the flow.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // When no explanation is needed, the permission is requested directly, and the answer
            // arrives in onRequestPermissionsResult with audioType as its code.
            ActivityCompat.requestPermissions(this,
                    new String[]
                    {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    audioType);
            return;
        }
        // The permission is already held, so the action runs now; an unknown kind does nothing.
        switch(audioType)
        {
            case REQUEST_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The pending pair is cleared here only on this path; the other paths clear it in their
        // callbacks.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the greatest age
     * in milliseconds the caller will accept. The receiver registered in onStart listens for the
     * LOADED and NOT_LOADED outcomes.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.cyvivan.bolaaremusic.app.Audio598729.PlaylistManager.action.LOAD", null, this,
                Audio598729_PlaylistManager.class);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream from the item and its stream data. Artist, album
     * and year are always cleared here, so onPrepareDialog hides their rows, and the description
     * comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcast;
        // The check against StreamInfo.empty() compares references, so only that shared instance takes
        // the plain-title branch.
        if(info != null && info != StreamInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title goes below the item title after a blank line. For the item
            // Radio and the song Tune, the title reads Radio, then an empty line, then Tune.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            // Five lines: online or offline, current and unique listeners, peak, maximum and
            // bitrate. A status of 0 reads as offline, and any other value as online.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a lookup. The task and pending item are cleared right away, so a later save does
     * not restart the lookup. The result is then shown on the UI thread, because lookup listeners
     * may call in from another thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before the info dialog is shown, and the
                    // scroll offset is reset so the description starts at its top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Drops the references to the lookup without cancelling it, so a later save no longer records
     * a pending item.
     */
    void stopTrackInfoLookup()
    {
        trackInfoTask = null;
        pendingItem = null;
    }

    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog()
    {
    }

    /**
     * SEQUENTIAL restores the shuffle icon and dims it. SHUFFLE keeps the current icon and tints
     * it with colorOn. Any other mode restores the icon, dims it and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
    {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null)
        {
            int color;
            switch(shuffle)
            {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = colorOff;
                    break;
                case SHUFFLE:
                    color = colorOn;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's, reshuffling each
     * one switched to SHUFFLE. It then updates the icon, stores the mode and optionally shows a
     * toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(audioService != null) servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist gets its own shuffle only when it does not match ours or when
            // we have no playlist; otherwise it is not shuffled a second time.
            if(mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.matches(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if(e != null)
            {
                // Stored by constant name and written with commit, which writes synchronously, so
                // getShuffleMode reads the new value at once.
                e.putString(PLAYLIST_MODE, mode.name());
                e.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Picks the repeat icon for the mode: OFF and ALL_TRACKS use the plain repeat icon, and
     * ONE_TRACK uses the repeat-one icon. OFF is dimmed with colorOff, and the other modes are
     * tinted with colorOn.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat)
    {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatView != null)
        {
            int color;
            switch(repeat)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = colorOff;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = colorOn;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = colorOn;
                    break;
                default:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(colorOff,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and to this playlist, updates the icon and stores the
     * mode by name. A toast is shown only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if(e != null)
            {
                e.putString(REPEAT_MODE, mode.name());
                e.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener covers back presses and outside touches, which fire neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when it is asked for and the service
     * is playing this playlist, so playback of another playlist always leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        showPause = showPause && isPlayingThisPlaylist();
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service gives for that name.
     */
    private boolean isCachedFileValid(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when writing system settings is not yet allowed. It records the pending kind and row,
     * and on OK opens the system settings screen for this app. The return lands in
     * onActivityResult, which carries on to requestStoragePermission when the right was granted.
     */
    private void showWriteSettingsDialog(int audioType, int position)
    {
        pendingRequestCode = audioType;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeIntent.setData(Uri.parse("package:com.cyvivan.bolaaremusic.app"));
                                startActivityForResult(writeIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null and empty messages are ignored; the single Toast is created on first use and reused
     * after that.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "",
                    Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Resolves the control tints and applies them. A foreground colour of -1 means none was given,
     * so colorOn comes from the toolbar theme's foreground. colorOff is then derived from that
     * foreground and colorOn, and it stays equal to colorOn when the theme attribute is missing.
     */
    private void applyThemeColors(int uiAccent)
    {
        // -1 is also the int value of opaque white, 0xffffffff, so that exact colour takes the
        // theme path too.
        if(uiAccent == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                colorOn = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeForegroundColor(this, toolbarTheme));
            }
        } else
        {
            colorOn = uiAccent;
        }
        colorOff = colorOn;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            colorOff = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeForegroundColor(this, toolbarTheme),
                    colorOn);
        }

        // Playback buttons and text take the active tint. The shuffle and repeat icons start
        // dimmed until their indicator updates recolour them.
        ImageView v = (ImageView)findViewById(R.id.play);
        if(v != null)
        {
            v.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.pause);
        if(v != null)
        {
            v.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }
        TextView str = (TextView)findViewById(R.id.track_title);
        if(str != null)
        {
            str.setTextColor(colorOn);
        }
        str = (TextView)findViewById(R.id.time_current);
        if(str != null)
        {
            str.setTextColor(colorOn);
        }
        v = (ImageView)findViewById(R.id.prev);
        if(v != null)
        {
            v.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.next);
        if(v != null)
        {
            v.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.indicator_shuffle);
        if(v != null)
        {
            v.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.indicator_repeat);
        if(v != null)
        {
            v.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
        }
        str = (TextView)findViewById(R.id.time_total);
        if(str != null)
        {
            str.setTextColor(colorOn);
        }
    }

    /**
     * Hands one track to SetRingtoneService as a ringtone, notification sound or alarm sound. Each
     * failed check shows a long toast and stops. The checks are: external storage mounted, a
     * playlist present, a valid row, not a live stream, and telephony when the kind is a ringtone.
     */
    private void setRingtone(int trackIndex, int type)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item = null;
                if(playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if(item != null)
                {
                    // Live streams are refused, with the label of the requested kind in the
                    // message.
                    if(item.type.isLive())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getPermissionLabel(type)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // A ringtone is refused when hasTelephony is false, while notification and
                    // alarm sounds are still allowed.
                    if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // The service gets the item, the playlist's folder and the kind. onStart
                    // registers a receiver for the RINGTONE_SET and ERROR broadcasts.
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    serviceIntent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                    return;
                }
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                        getPermissionLabel(type)),
                Toast.LENGTH_LONG)
                .show();
    }

    private void setTotalTime(String time)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Selects a row and asks the service to play it. The playlist's current index is set first;
     * without a service nothing else happens. Otherwise the service gets the playlist and a PLAY
     * intent with the index. When it is not yet bound, the same intent is used to bind, and the
     * control refresh is left to the connection callback.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The row is read through the adapter, so the index must be a position in the adapter's
        // list.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            titleView = null;
            if(!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTime(String time)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Yields audio_event: the lowercased activity type with an _event suffix.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label. Any other type throws
     * IllegalArgumentException, and every caller here passes one of the three types.
     */
    private String getPermissionLabel(int ringtoneType)
    {
        int resourceId;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * statusText is updated before the view lookup, so the text is kept even when the layout has
     * no title view.
     */
    private void setTrackTitle(String titleText)
    {
        statusText = titleText;
        if(titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null)
        {
            titleView.setText(titleText);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A builder with
     * this playlist's key, current modes and id goes into the manager's static slot before the
     * service starts, because the intent carries only the array ids, the file name and a save
     * flag. The busy indicator stays until an EXPANDED broadcast, an expand error or onStop.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.cyvivan.bolaaremusic.app.Audio598729.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio598729_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio598729/playlist_1029295_711371_598729";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio598729_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio598729_track_files);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio598729_track_titles);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio598729_track_descriptions);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio598729_track_types);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * Shows the playlist in the list. The first call builds the adapter, and later calls swap its
     * playlist. The list then scrolls to the saved row, and, with both a playlist and a service
     * present, any pending auto-play runs the same way it does in the player connection.
     */
    private void refreshList()
    {
        if(recyclerView == null) return;
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio598729));
        } else
        {
            PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
            if(a != null)
            {
                a.setPlaylist(playlist);
            }
        }
        // Row saved by savePreferences in the activity's own preferences, or 0 when none was
        // saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int savedListIndex = prefs.getInt(LIST_INDEX, 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }
        if(playlist != null && audioService != null)
        {
            // A track requested by the intent is consumed here whether or not it played. The
            // player counts as free when it is stopped or paused on another playlist.
            if(autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped()
                    || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else
            {
                if(!autoPlayPending)
                {
                    // Nothing to start, because autoPlayPending is already false.
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped()
                    || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The mode preferences live in this named file, separate from the activity's own preferences
     * that hold the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.cyvivan.bolaaremusic.app.AudioActivity",
            MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, OFF when none is saved. valueOf either returns a constant or
     * throws, so the fallbacks to the playlist, the service and OFF are reached only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            String repeatModeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if(repeatMode == null)
        {
            if(playlist != null)
            {
                repeatMode = playlist.repeatMode;
            } else
            {
                if(audioService != null)
                {
                    repeatMode = audioService.getRepeatMode();
                } else
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode, SEQUENTIAL when none is saved. The fallbacks are reached
     * only when there is no preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            String shuffleModeName = prefs.getString(PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            } else
            {
                if(audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                } else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current index when
     * there is a playlist. Nothing is written before the layout manager exists. A result of -1,
     * meaning no row is fully visible, is stored as 0.
     */
    private void savePreferences()
    {
        if(layoutManager != null)
        {
            int val = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(val == -1) val = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor e = prefs.edit();
                if(e != null)
                {
                    e.putInt(LIST_INDEX, val);
                    if(playlist != null)
                    {
                        e.putString(PLAYER_STATE, playlist.playerState.name());
                        e.putInt(CURRENT_TRACK, playlist.currentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is the same playlist as the one shown here; most control
     * updates depend on this check.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null &&
            playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 on, writing system settings needs a grant that is checked at run time. Before
     * that, this method reports true without any check.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        } else
        {
            return true;
        }
    }

    /**
     * A device without a TelephonyManager counts as having telephony. PHONE_TYPE_NONE marks a
     * device with no phone radio.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view as a busy indicator. When the menu is not built yet,
     * progressWhenReady remembers the request so onCreateOptionsMenu can replay it.
     */
    private void showRefreshMenu()
    {
        boolean pending;
        if(refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else
        {
            pending = true;
        }
        progressWhenReady = pending;
    }

    private void hideRefreshMenu()
    {
        if(refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Syncs the control bar with the service, looking the seek bar up again on every call. While
     * the service plays this playlist, the bar is enabled and given the duration, position and a
     * seek listener, and progress ticks start if it is playing. Otherwise the bar, times and
     * buttons are reset, the title shows no_track and the rows are redrawn.
     */
    private void updateControls()
    {
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if(progressBar != null)
        {
            if(audioService != null && isPlayingThisPlaylist())
            {
                progressBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    progressBar.setMax(audioService.getDuration());
                    // The service title is taken only when nothing useful is shown yet: no title
                    // view, no text, or the no_track text. This keeps a now-playing or error text
                    // that is already on screen.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTitle());
                    }
                    int pos = audioService.getPosition();
                    if(pos != -1)
                    {
                        progressBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else
                    {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // Total time, shown as 0:00 when the duration is -1.
                    pos = audioService.getDuration();
                    if(pos != -1)
                    {
                        setTotalTime(TimeFormat.format(pos));
                    } else
                    {
                        setTotalTime("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else
                {
                    progressBar.setProgress(0);
                }
                progressBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public final void onProgressChanged(
                                    SeekBar s, int pos, boolean fromUser)
                            {
                                // Only drags by the user act. The service seeks only when it plays
                                // this playlist, but the elapsed-time label follows the thumb
                                // either way.
                                if(fromUser && audioService != null)
                                {
                                    if(isPlayingThisPlaylist()) audioService.seekTo(pos);
                                    setCurrentTime(TimeFormat.format(pos));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar s) {}

                            @Override
                            public final void onStopTrackingTouch(SeekBar s) {}
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if(a != null)
                {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the playlist manager through its static slot, then starts the
     * SAVE request for the playlist file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.cyvivan.bolaaremusic.app.Audio598729.PlaylistManager.action.SAVE", null, this,
                Audio598729_PlaylistManager.class);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio598729_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if(blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Does nothing before the current-time label has been found. Once blinking stops, the label is
     * left visible whatever the last tick set.
     */
    private void stopBlinking()
    {
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0) return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills a row's long-press menu. Every item uses the row position as its id and the action as
     * its group, which onContextItemSelected relies on. Invalid rows get no items, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem theItem = playlist.getItem(position);
            if(theItem != null)
            {
                menu.setHeaderTitle(theItem.title);
                menu.add(MENU_GROUP_TRACK_INFO,
                    position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // A null item still gets a header and the sound and share entries, but no track
                // info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneAllowed && hasTelephony())
            {
                menu.add(MENU_GROUP_RINGTONE,
                    position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed)
            {
                menu.add(MENU_GROUP_NOTIFICATION,
                    position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed)
            {
                menu.add(MENU_GROUP_ALARM,
                    position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed)
            {
                menu.add(MENU_GROUP_SHARE,
                    position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio598729_activity_title);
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

    /**
     * Class names of parent activities, read from a resource array.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen. With the right granted and a kind
     * and row pending, the flow moves on to the storage permission; without the right, the pending
     * pair is cleared. Other request codes go only to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_WRITE_SETTINGS)
        {
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles control-bar clicks. Play gives the service this playlist and starts its current
     * track. Next and previous move the service when it plays this playlist, and otherwise only
     * move the local cursor. Shuffle toggles, and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            switch(v.getId())
            {
                case R.id.play:
                    if(audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Starts at the playlist's current index, or at 0 when there is no
                        // playlist.
                        int track = 0;
                        if(playlist != null)
                        {
                            track = playlist.currentIndex();
                        }
                        intent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", track);
                        intent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if(audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if(audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.next:
                    if(isPlayingThisPlaylist())
                    {
                        Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(i);
                    } else
                    if(playlist != null)
                    {
                        // With no playback here, next only moves the playlist cursor and redraws
                        // the rows so the selection moves.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if(a != null)
                        {
                            a.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio598729.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
                case R.id.prev:
                    if(isPlayingThisPlaylist())
                    {
                        Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(i);
                    } else
                    if(playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if(a != null)
                        {
                            a.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio598729.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffle = getShuffleMode();
                    if(shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeat = getRepeatMode();
                    // The cycle runs OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS
                    // back to OFF, each step with a toast.
                    switch(repeat)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // populateContextMenu uses the playlist position as the menu item id and the action as
        // the group.
        int position = item.getItemId();
        // Items without an id are left to the base class.
        if(position == -1) return super.onContextItemSelected(item);
        switch(item.getGroupId())
        {
            case MENU_GROUP_TRACK_INFO:
                if(playlist != null)
                {
                    AudioItem theItem = playlist.getItem(position);
                    if(theItem != null)
                    {
                        theItem.type.isLive();
                        // Only the pending item is set here. Showing the progress dialog runs
                        // onPrepareDialog, which starts the lookup for it.
                        pendingItem = theItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case MENU_GROUP_RINGTONE:
                if(ringtoneAllowed)
                {
                    // The settings-write right is checked first and the storage permission second.
                    // The write-settings route returns through onActivityResult and rejoins the
                    // flow at requestStoragePermission.
                    if(canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_RINGTONE, position);
                    }
                    else
                    {
                        showWriteSettingsDialog(REQUEST_RINGTONE, position);
                    }
                }
                return true;
            case MENU_GROUP_NOTIFICATION:
                if(notificationAllowed)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_NOTIFICATION, position);
                    }
                    else
                    {
                        showWriteSettingsDialog(REQUEST_NOTIFICATION, position);
                    }
                }
                return true;
            case MENU_GROUP_ALARM:
                if(alarmAllowed)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_ALARM, position);
                    }
                    else
                    {
                        showWriteSettingsDialog(REQUEST_ALARM, position);
                    }
                }
                return true;
            case MENU_GROUP_SHARE:
                if(shareAllowed)
                {
                    Intent shareIntent = null;
                    if(playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(position);
                        if(shareItem != null)
                        {
                            // An item that describes to an empty string is shared as the
                            // listening_to text with the app name.
                            String trackDesc = describeItem(shareItem);
                            if(trackDesc.length() == 0)
                            {
                                trackDesc = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                        }
                        else
                        {
                            Toast.makeText(Audio598729.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio598729.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    if(shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if(playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(position);
                    if(downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLive())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes, so it is
                        // not matched with an earlier one built from an equal intent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = downloadItem.title;
                        // The play intent carries the row, the playlist id, the manager's action
                        // prefix, the title, and a pending intent that reloads this playlist file.
                        Intent playIntent = new Intent("com.cyvivan.bolaaremusic.app.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null)
                        {
                            playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio598729_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio598729_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(playPendingIntent != null)
                        {
                            // With the cache service bound, the download is queued on it directly
                            // along with the play PendingIntent. Otherwise the same request goes
                            // out as a DOWNLOAD intent with AUTOPLAY set.
                            if(cacheService != null)
                            {
                                cacheService.enqueueDownload(downloadItem.uri, false, true, playPendingIntent);
                                // break leaves the switch and reaches the shared return true at
                                // the end.
                                break;
                            }
                            Intent serviceIntent = new Intent(
                                    "com.cyvivan.bolaaremusic.app.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI",
                                    downloadItem.uri);
                            serviceIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(serviceIntent);
                            break;
                        }
                        Toast.makeText(Audio598729.this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG)
                                .show();
                        return true;
                    }
                }
                return true;
            case MENU_GROUP_DOWNLOAD:
                if(playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(position);
                    if(downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLive())
                    {
                        // A download without playback. Items that are not cacheable, or are live,
                        // are skipped silently.
                        if(cacheService != null)
                        {
                            cacheService.requestDownload(downloadItem.uri);
                            return true;
                        }
                        Intent serviceIntent = new Intent(
                            "com.cyvivan.bolaaremusic.app.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI",
                                downloadItem.uri);
                        serviceIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it nothing happens.
                if(playlist != null && cacheService != null)
                {
                    AudioItem downloadItem = playlist.getItem(position);
                    if(downloadItem != null)
                    {
                        cacheService.cancelDownload(downloadItem.uri);
                    }
                }
                return true;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                // Play and resume both start the row, then leave the switch to reach the shared
                // return.
                playTrack(position);
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track.
                if(audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case MENU_GROUP_STOP:
                if(audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case MENU_GROUP_RESET:
                // For the current track, the service seeks to 0 and, when the cache service is
                // bound, the stored progress is cleared too. For any other row only the stored
                // progress is cleared, which needs the cache service. The rows are redrawn only
                // when something changed.
                if(audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if(cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if(cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if(changed)
                    {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if(a != null)
                        {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case MENU_GROUP_DELETE_CACHE:
                if(playlist != null)
                {
                    AudioItem cachedItem = playlist.getItem(position);
                    if(cachedItem != null)
                    {
                        // Deletion goes to the bound cache service, or goes out as a DELETE intent
                        // when it is not bound.
                        if(cacheService != null)
                        {
                            cacheService.deleteCache(cachedItem.uri);
                            return true;
                        }
                        Intent serviceIntent = new Intent(
                                "com.cyvivan.bolaaremusic.app.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", cachedItem.uri);
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only by the cases that break out of the switch.
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Sets up the screen and picks where the playlist comes from. The control bar is inflated and
     * wired, state is restored from the bundle and auto-play is decided. The playlist then either
     * comes from the playlist manager or is built from resources right away. Services are bound
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio598729_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id their layout gives them.
            controlsStub.setInflatedId(-1);
            View controls = controlsStub.inflate();
            if(controls == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);
        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) repeatButton.setOnClickListener(this);
        // The layout must contain the recycler, since playTrack, updateControls and the receivers
        // use recyclerView without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameId == -1)
        {
            appNameId = AppInfo.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        if(savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A lookup that is still pending counts as restoring track info, which makes the
            // playlist load below accept no cached age.
            if(pendingItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if(intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play happens only on a fresh launch: a recreation has a bundle, and a launch from
        // the notification must not restart playback. A rotation, for example, leaves this false.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is not already busy with this playlist, the source is chosen now.
        // Otherwise the manager's pending result still arrives by broadcast.
        if(!Audio598729_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio598729_track_types, R.array.Audio598729_track_files);
            if(playlistExpandable)
            {
                // needRefresh keeps the refresh item in the menu for expandable playlists.
                needRefresh = true;
                // Reload at once while track info is being shown; otherwise accept a day-old copy
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A playlist that needs no expanding is built synchronously from the four resource
                // arrays, with the saved modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio598729/playlist_1029295_711371_598729";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio598729_track_files, R.array.Audio598729_track_titles,
                        R.array.Audio598729_track_descriptions,
                        R.array.Audio598729_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start the flags are recomputed; after a recreation they came from the
            // bundle. An expansion in progress shows the busy indicator.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio598729_track_types, R.array.Audio598729_track_files);
                needRefresh = playlistExpandable;
            }
            if(Audio598729_PlaylistManager.isExpanding(this)) showRefreshMenu();
        }

        // The volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }
        // Theme colours are applied first; onToolbarSwatchReady may apply swatch colours later.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs. The info dialog keeps its content view in trackInfoView for
     * onPrepareDialog, and both OK and cancelling clear showingTrackInfo. Cancelling the progress
     * dialog cancels a running lookup and removes the dialog, so the next showDialog builds a new
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface d, int b)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progDlg = new ProgressDialog(this);
                progDlg.setMessage(getString(R.string.getting_track_info));
                progDlg.setIndeterminate(true);
                progDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progDlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the options menu. Share is shown as an action with its icon, or is removed. Refresh
     * stays only when needRefresh is set, and a busy indicator requested earlier is shown now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if(shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) showRefreshMenu();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A running lookup is cancelled, and the pending item is dropped so the lookup is not
        // restarted. The blinker is stopped so it no longer holds the activity.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if(blinker != null)
        {
            blinker.stop();
        }
        pendingItem = null;
        // Only the reference is dropped here; the binding itself was released in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Repeat items act only when there is a playlist. Repeat items that do
     * nothing, both shuffle items and any unknown id fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean returnValue;
        switch(item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG)
                    .show();
                returnValue = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can scroll back to
                // it once the expanded playlist arrives.
                savePreferences();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                returnValue = true;
                break;
            case R.id.repeat_mode_all:
                returnValue = false;
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnValue = true;
                }
                break;
            case R.id.repeat_mode_off:
                returnValue = false;
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnValue = true;
                }
                break;
            case R.id.repeat_mode_single:
                returnValue = false;
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnValue = true;
                }
                break;
            case R.id.share:
                String trackDesc = "";
                // Share prefers what the service is playing: its title unless that is the no_track
                // text, then the current item's URL. Otherwise the playlist's current item is
                // described, and as a last resort the app name is shared.
                if(audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTitle();
                    if(title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        trackDesc = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasUrl())
                    {
                        if(trackDesc.length() > 0) trackDesc += " ";
                        trackDesc += currentItem.uri;
                    }
                } else
                {
                    if(playlist != null && playlist.currentIndex() != -1)
                    {
                        trackDesc = describeItem(playlist.getCurrentItem());
                    }
                }
                if(trackDesc.length() == 0)
                {
                    trackDesc = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                startActivity(shareIntent);
                returnValue = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Returning false lets the base class see the shuffle choice too.
                returnValue = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                returnValue = false;
                break;
            case R.id.stop:
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                returnValue = true;
                break;
            default:
                returnValue = false;
                break;
        }
        if(!returnValue)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The list position and player state are saved on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Prepares a managed dialog before each showing. For track info, the title is set, and each of
     * the artist, album, year, stream and description sections is shown only when its text is
     * non-empty, heading and divider included. For the progress dialog, the lookup for pendingItem
     * starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);
        if(id == DIALOG_TRACK_INFO)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(tv != null)
                {
                    // An empty or null title shows the track_has_no_title text.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View v = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(heading != null) heading.setVisibility(View.VISIBLE);
                    if(v != null) v.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null) heading.setVisibility(View.GONE);
                    if(v != null) v.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                v = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(heading != null) heading.setVisibility(View.VISIBLE);
                    if(v != null) v.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null) heading.setVisibility(View.GONE);
                    if(v != null) v.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                v = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(heading != null) heading.setVisibility(View.VISIBLE);
                    if(v != null) v.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null) heading.setVisibility(View.GONE);
                    if(v != null) v.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                v = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(heading != null) heading.setVisibility(View.VISIBLE);
                    if(v != null) v.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null) heading.setVisibility(View.GONE);
                    if(v != null) v.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                v = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(heading != null) heading.setVisibility(View.VISIBLE);
                    if(v != null) v.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                R.id.scrollview);
                        if(scrollView != null)
                        {
                            // Restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(heading != null) heading.setVisibility(View.GONE);
                    if(v != null) v.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if(id == DIALOG_GETTING_TRACK_INFO)
        {
            // Live items go to a remote lookup unless their uri equals lastBadHtml. Assets are
            // read from the app package, and any other item is read from its uri. Each task's
            // listener ends in showTrackInfo or in the loaded listener.
            final AudioItem item = pendingItem;
            if(item != null)
            {
                if(item.type.isLive())
                {
                    if(isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        RemoteTrackInfoTask.Listener listener = new RemoteTrackInfoTask.Listener()
                        {
                            @Override
                            public void onStreamInfo(StreamInfo result)
                            {
                                showTrackInfo(item, result);
                            }
                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // StreamInfo.empty() takes the plain-title branch of fillTrackInfo, so the
                    // dialog shows just the title and the description.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoListener listener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo result)
                    {
                        new Audio598729TrackInfoLoadedListener(Audio598729.this, item).onTrackInfo(result);
                    }
                };
                if(item.isAsset())
                {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    trackInfoTask = task;
                    try
                    {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // A non-empty folder is put in front of the uri: the folder audio and the
                        // uri a.mp3 give audio/a.mp3. With a null or empty folder, the uri is used
                        // alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws an IOException when the asset is missing or stored
                        // compressed; the handler below then shows the track with empty info.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch(IOException ioe)
                    {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if(handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, the dialog is removed through the handler, after this prepare
            // call has returned.
            if(handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved modes. Any shuffle mode other than
     * SEQUENTIAL checks on, and any repeat mode other than ONE_TRACK or ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null)
            {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                int playlistModeSubItemId = shuffle == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(playlistModeSubItemId);
                if(subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu repeatSubMenu = item.getSubMenu();
            if(repeatSubMenu != null)
            {
                Playlist.RepeatMode repeat = getRepeatMode();
                int repeatSubItemId = R.id.repeat_mode_off;
                switch(repeat)
                {
                    case ONE_TRACK:
                        repeatSubItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatSubItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = repeatSubMenu.findItem(repeatSubItemId);
                if(subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of a storage permission request whose code is the ringtone kind. Only the first
     * result is read, since one permission is requested, and an empty array, given when the
     * request is interrupted, counts as refused. The pending pair is cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case REQUEST_RINGTONE:
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists reload when the activity comes back. EXPANDED status triggers
     * another expansion, and SAVED triggers a load that accepts a copy up to 86400000 ms old,
     * which is 24 × 60 × 60 × 1000, one day.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Audio598729_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Notes that a configuration change is in progress before returning the base class's retained
     * object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and control state that onCreate reads back. The pending item is saved only
     * when set, and the description's scroll offset only while the info dialog is shown with a
     * scroll view; otherwise onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(pendingItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if(trackInfoScrollView != null)
            {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the player with a START intent unless a binding is already requested or held, binds
     * the cache service, registers each of the three local receivers once, then syncs the
     * controls. The player type is read from preferences again each time.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent intent = new Intent("com.cyvivan.bolaaremusic.app.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns true when the binding was accepted, which lets onStop know to unbind
        // even before the connection callback has run.
        if(!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if(audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.cyvivan.bolaaremusic.app.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if(playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.cyvivan.bolaaremusic.app.Audio598729.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.Audio598729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.Audio598729.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.Audio598729.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.Audio598729.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateControls();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The sync task is cancelled, both bindings are released, the three receivers are
     * unregistered, the cached views are dropped and the busy indicator is hidden.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Audio598729_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Guarded because unbindService throws IllegalArgumentException for a connection that is
        // not bound.
        if(cacheBound) unbindService(cacheConnection);
        cacheBound = false;
        if(serviceBound || serviceStarting)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped so the next updateControls and setTrackTitle calls look the views up afresh.
        titleView = null;
        progressBar = null;
        hideRefreshMenu();
    }

    /**
     * -1 means no swatch background. The foreground is passed on to applyThemeColors, where -1
     * likewise selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if(backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.cyvivan.bolaaremusic.app.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. LOADED and EXPANDED replace the playlist with the
     * manager's copy, keep the current shuffle and repeat modes, merge it with the service and
     * refresh the list; LOADED also saves it and refreshes the controls. An expand error hides the
     * busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();
            if("com.cyvivan.bolaaremusic.app.Audio598729.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so it is checked against the old one:
                // true when the service has no playlist or is on this one.
                boolean alreadyPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap and written onto the loaded copy, so the
                // stored preferences win over whatever the file held.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist loaded = Audio598729_PlaylistManager.getLoadedPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    mergeLoadedPlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    savePlaylist();
                    if(alreadyPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if(audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }
            if("com.cyvivan.bolaaremusic.app.Audio598729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist yet, so build it from the resources
                expandPlaylist();
                return;
            }
            if("com.cyvivan.bolaaremusic.app.Audio598729.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean alreadyPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist loaded = Audio598729_PlaylistManager.getLoadedPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    mergeLoadedPlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    if(alreadyPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshMenu();
                return;
            }
            if(!"com.cyvivan.bolaaremusic.app.Audio598729.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cyvivan.bolaaremusic.app.Audio598729.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorStatus = intent.getStringExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.STATUS");
                if(errorStatus != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // constant.
                    PlaylistStatus ps = PlaylistStatus.valueOf(errorStatus);
                    switch(ps)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Lines the loaded playlist up with the service, then hands it over. When the service
         * holds a playlist that does not match but is the same playlist, the service's current
         * index is kept if it still points at the service's current item; otherwise that item is
         * searched for in the loaded copy, first by item and then by uri. For example, a track at
         * index 3 in the service and at 5 in the loaded copy makes 5 current.
         */
        private void mergeLoadedPlaylist(Playlist fromDisk)
        {
            if(audioService != null && fromDisk != null)
            {
                Playlist loadedPlaylist = audioService.getPlaylist();
                if(loadedPlaylist != null)
                {
                    Playlist.checkState();
                    // At both call sites, playlist already refers to fromDisk, so this compares
                    // the service's copy with the loaded one.
                    if(!loadedPlaylist.matches((Object) playlist))
                    {
                        if(!loadedPlaylist.isSamePlaylist(fromDisk))
                        {
                            return;
                        }
                        // Keep the service's current track selected in the loaded playlist
                        int currentIndex = loadedPlaylist.currentIndex();
                        if(currentIndex == -1 || !AudioItem.areSame(
                                loadedPlaylist.getItem(currentIndex),
                                audioService.getCurrentItem()))
                        {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if(currentItem != null)
                            {
                                currentIndex = fromDisk.indexOf(currentItem);
                                if(currentIndex == -1)
                                {
                                    currentIndex = fromDisk.indexOfUri(currentItem.uri);
                                }
                            } else
                            {
                                currentIndex = -1;
                            }
                        }
                        // A track that is not found leaves -1, which isValidIndex rejects, so the
                        // loaded copy keeps its own index.
                        if(fromDisk.isValidIndex(currentIndex))
                        {
                            fromDisk.setCurrentIndex(currentIndex);
                        }
                    }
                    fromDisk.playerState = audioService.getPlayerState();
                }
                audioService.setPlaylist(fromDisk);
                audioService.startIndex = 0;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
        }
    }

    /**
     * Follows the player's broadcasts. State changes switch the buttons, the blinking and the
     * title, then redraw the rows. Position changes move the seek bar, now-playing text changes
     * the title, and errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Ignore broadcasts unless the service is playing the playlist shown here
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) return;
            if("com.cyvivan.bolaaremusic.app.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.STATE");
                intent.getIntExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant, because valueOf throws on null
                // or on an unknown name.
                switch(AudioService.PlayerState.valueOf(state))
                {
                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again.
                        if(progressBar == null)
                        {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title unless it already shows no_track.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if(a != null) a.notifyDataSetChanged();
                return;
            }
            // Ignored while the seek bar is not known; a missing extra reads as 0.
            if("com.cyvivan.bolaaremusic.app.broadcast.POSITION_CHANGED".equals(action))
            {
                if(progressBar != null)
                {
                    int seek = intent.getIntExtra("com.cyvivan.bolaaremusic.app.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seek);
                    setCurrentTime(TimeFormat.format(seek));
                }
                return;
            }
            if("com.cyvivan.bolaaremusic.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Non-empty text is blanked while the player
                // is stopped and the title does not already read no_track, which keeps the stopped
                // title empty.
                if(text != null && text.length() != 0)
                {
                    if(audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                } else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR acts here; a TRACK_CHANGED broadcast changes nothing.
            if(!"com.cyvivan.bolaaremusic.app.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cyvivan.bolaaremusic.app.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.ERROR_MESSAGE");
                if(errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Reconciles each track's cache record with the files on disk and with the player, off the UI
     * thread. owner must be set before execute, since doInBackground reads its playlist and
     * services. The result tells whether any record changed, and onPostExecute then redraws the
     * rows.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object>
    {
        Audio598729 owner;

        @Override
        protected final Object doInBackground(Object... params)
        {
            Playlist playlist = owner.playlist;
            boolean hasChanges = false;
            if(playlist != null && owner.cacheService != null)
            {
                boolean cacheEnabled = NetworkUtils.isStorageAvailable();
                boolean canDownload = NetworkUtils.isDownloadAllowed();
                AudioService service = owner.audioService;
                if(service != null)
                {
                    // When the service plays another playlist, each row is compared with
                    // AudioItem.empty() instead of the service's current item.
                    boolean streamingPlaylist = playlist.isSamePlaylist(service.getPlaylist());
                    AudioItem streamingItem = streamingPlaylist
                            ? service.getCurrentItem()
                            : AudioItem.empty();
                    int n = playlist.size();
                    // The loop stops early once the task is cancelled.
                    for(int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean thisIsStreamingItem = item.isSameAs(streamingItem);
                            if(owner.cacheService.isDownloaded(uri))
                            {
                                CacheItem ci = owner.cacheService.getCacheItem(uri);
                                // A completed download whose file is gone, or whose storage is
                                // unavailable, is marked incomplete. A DOWNLOADED record not yet
                                // marked complete becomes complete when its file exists, and is
                                // reset to NONE otherwise.
                                if(ci.completed)
                                {
                                    if(!(cacheEnabled && owner.isCachedFileValid(ci.fileName)))
                                    {
                                        owner.cacheService.setCompleted(uri, false);
                                        hasChanges = true;
                                    }
                                }
                                else if(ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(cacheEnabled && owner.isCachedFileValid(ci.fileName))
                                    {
                                        owner.cacheService.setCompleted(uri, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // With downloads allowed, a queued track that is cacheable and not
                                // live is requested again. A PLAYING or STREAMING record for a
                                // track the service is not on is set to STOPPED.
                                if(canDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isCacheable() && !item.type.isLive())
                                    {
                                        owner.cacheService.requestDownload(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!streamingPlaylist || !thisIsStreamingItem))
                                {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }
                            // The track the service is on is marked STREAMING or PLAYING while it
                            // plays, or PAUSED while it is paused. A stopped service leaves its
                            // record as it is.
                            if(streamingPlaylist && thisIsStreamingItem)
                            {
                                if(service.isPlaying())
                                {
                                    CacheItem.CacheState nextState = service.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    owner.cacheService.setStatus(uri, nextState);
                                    hasChanges = true;
                                } else if(service.isPaused())
                                {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service, only completion is reconciled; play states are not
                    // touched.
                    int n = playlist.size();
                    for(int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            if(owner.cacheService.isDownloaded(uri))
                            {
                                CacheItem ci = owner.cacheService.getCacheItem(uri);
                                if(ci.completed)
                                {
                                    if(cacheEnabled && owner.isCachedFileValid(ci.fileName))
                                    {
                                        // A valid completed file needs no change and does not
                                        // count toward hasChanges.
                                        continue;
                                    }
                                    owner.cacheService.setCompleted(uri, false);
                                }
                                else
                                {
                                    if(ci.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if(cacheEnabled && owner.isCachedFileValid(ci.fileName))
                                    {
                                        owner.cacheService.setCompleted(uri, true);
                                    } else
                                    {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasChanges = true;
                            }
                        }
                    }
                }
            }
            // Boxed so onPostExecute can unbox it; false when there was no playlist or no cache
            // service.
            return new Boolean(hasChanges);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Redraw the rows if any cache state changed
            Boolean hasChanges = (Boolean)result;
            // Skips the redraw after cancellation, or when the list is gone.
            if(!isCancelled() && hasChanges && owner.recyclerView != null)
            {
                RecyclerView.Adapter a = owner.recyclerView.getAdapter();
                if(a != null) a.notifyDataSetChanged();
            }
        }
    }
}
