/*
 * Runs one audio playlist screen. It gets a playlist, shows it in a RecyclerView, and controls
 * playback through a bound AudioService while a bound AudioCacheService tracks downloads. A
 * playlist is either built at once from resource arrays or, when expandable, requested from a
 * separate playlist manager service, which loads, expands and saves it and reports back by local
 * broadcast to PlaylistManagerReceiver. Player state reaches the toolbar controls through
 * AudioServiceReceiver, the seek bar poller and the blinker, while user actions leave as intents
 * to the services. Bindings and receivers are set up in onStart and torn down in onStop, and
 * instance state and preferences carry dialog text, list position and shuffle and repeat modes
 * across recreation.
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
 * Acts as the click listener for its own control buttons and as both row listeners of its adapter,
 * so every tap, long press and menu choice is handled by a method of this one activity.
 */
public class Audio596427 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable delegates to it with the key "material".
     */
    private static ParentChecker activityFeatures = new ParentChecker();

    // Music controls (toolbar):
    private int toolbarColor;
    /**
     * Obtained in onCreate; all three receivers below are registered with it, so they hear only
     * broadcasts sent within this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True from a successful bindService in onStart until onStop unbinds or the service
     * disconnects; it keeps onStart from binding the cache service twice.
     */
    private boolean cacheBound;
    /**
     * Started by cacheConnection each time the cache service connects, and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    // remember values for track info dialog
    int trackInfoScrollY;
    /**
     * These strings hold the text of the track info dialog between filling it and recreating the
     * activity; onSaveInstanceState writes them and onCreate reads them back. A null or empty
     * value hides that row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * A multi-line summary of stream status, listeners and bitrate, built by showTrackInfo for
     * live items; the file metadata path sets it to an empty string.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    // last text shown as the track title
    private String statusText;
    // track info dialog
    AudioItem gettingTrackInfoItem = null;
    /**
     * Task fetching track details for gettingTrackInfoItem. It is set when dialog 3 starts a
     * lookup and cleared when the lookup reports, when the user cancels dialog 3, or in onDestroy.
     * gettingTrackInfoItem itself is saved across rotation, so after recreation dialog 3 starts
     * the fetch again.
     */
    TrackInfoTask metadataTask = null;
    /**
     * Compared by isNewHtml with a live item's uri; while the two are equal, dialog 3 shows the
     * item without fetching its status page. Saved to and restored from the instance bundle.
     */
    volatile String lastFetchedHtml = null;

    // List:
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification. The first of
     * onServiceConnected and updatePlaylistView to see both a playlist and a service may start
     * track 0, and then clears it.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only while needRefresh keeps the refresh item in the menu; it is null otherwise, and
     * spinner requests are then remembered in refreshSpinning.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner start that arrived before the menu existed. onCreateOptionsMenu replays it, and
     * startRefreshSpinner clears it once the item's action view is expanded. It is also saved
     * across recreation.
     */
    private boolean refreshSpinning;
    /**
     * True for expandable playlists, which keep the refresh item in the options menu.
     */
    private boolean needRefresh;

    /**
     * True while dialog 2 should be visible. Its OK and cancel handlers clear it, and
     * onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;

    // Player:
	private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy; most controls send
     * nothing while it is null.
     */
    private AudioService audioService;
    /**
     * Null until cacheConnection connects. While it is null, the download and delete actions fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi cacheServiceHandle;

    // music controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null in onStop and in playTrackAt, so that setTrackTitle looks the view up again.
     */
    private TextView trackTitleView;
    /**
     * Only one of play and pause is visible at a time; updatePlayPauseButtons swaps them and looks
     * them up again if they are null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Settings:
    int shareSourceId = -1;
    /**
     * A sound request waiting on a permission: 1 for ringtone, 2 for notification sound, 3 for
     * alarm sound. -1 in both fields means nothing is pending. Every grant, refusal and cancel
     * path resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused, so each new message replaces the text of the
     * same Toast.
     */
    private Toast toast = null;
    /**
     * Starting value only; onCreate calls applyThemeColors, which replaces it with a color taken
     * from the toolbar theme or from the swatch.
     */
    private int tintColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * These flags decide which context menu entries populateContextMenu adds and which of them
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share action is shown in the toolbar or removed from the options menu.
     */
    private boolean shareMenuEnabled = true;

    // Blinking support
    private boolean timeVisible = false;
    /**
     * Created on the thread that builds the activity. Track info results and dialog removals are
     * posted to it so that they run after the current callback returns.
     */
    private final Handler handler = new Handler();

    // device rotation
    private int lastRotation = -1;

    /**
     * Builds the screen in a fixed order: inflate the controls, wire the buttons and list, restore
     * saved dialog and menu state, read the launch extras, then obtain a playlist. The restore has
     * to come before the playlist step, because justThereRotated and showingTrackInfo choose the
     * maximum file age passed to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio596427_activity_title);
        // The controls layout is inflated in place of the stub. NO_ID keeps the inflated root's
        // own id, and findViewById below then finds play, pause, prev and next inside it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View mediaControlsView = stub.inflate();
            if (mediaControlsView == null)
                stub.setVisibility(View.GONE);
        }

        // A button missing from the layout is skipped, so listeners are attached only to controls
        // that exist.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // Rows are laid out vertically and the list's size does not depend on its contents. The
        // adapter is attached later by updatePlaylistView, once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no share source is chosen yet, so the app name resource id is taken from
        // AppInfo.
        if (shareSourceId == -1) {
            shareSourceId = AppInfo.getAppNameId(this);
        }

        boolean justThereRotated = false;
        // A non-null bundle means the activity is being recreated. The dialog texts, status line
        // and menu flags come back, and a saved gettingTrackInfoItem marks a lookup that was
        // interrupted.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                justThereRotated = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the previous toolbar title back straight away instead of waiting for the
            // service.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        // AutoPlayTrack names a track to start once the service is bound, with -1 meaning none;
        // fromNotification marks a launch from the playback notification.
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Track 0 is played automatically only on a fresh launch. After recreation or a
        // notification tap, whatever the service is doing is left alone.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // A new request goes to the playlist manager only when it is idle. While it is still
        // loading or expanding, the else branch waits for its broadcast instead.
        if (!Audio596427_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio596427_track_types, R.array.Audio596427_track_files);
            if (playlistExpandable) {
                // Start playlist loading process.  When the playlist is loaded or expanded,
                // the playlist manager broadcasts it and the list is set up then.
                needRefresh = true;
                // A cold start accepts a saved playlist file up to 86,400,000 ms (24 × 60 × 60 ×
                // 1000) old. A rotation during a track info lookup, or while the dialog is
                // showing, passes 0 as the maximum age instead.
                if (!justThereRotated && !showingTrackInfo) {
                    // accept a saved playlist file up to one day old
                    loadPlaylist(86400000L);
                }
                else {
                    loadPlaylist(0L);
                }
            }
            else {
                // A non-expandable playlist is built at once from the four resource arrays with
                // the saved shuffle and repeat modes, and shown immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio596427/" + "playlist_1029295_711371_596427";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(
                    this,
                    R.array.Audio596427_track_files,
                    R.array.Audio596427_track_titles,
                    R.array.Audio596427_track_descriptions,
                    R.array.Audio596427_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.playlistId = this.getClass().getName();
                playlist = tracksBuilder.build();
                updatePlaylistView();
            }
        }
        else {
            // After recreation the two flags already came from the bundle, so only a fresh start
            // works them out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio596427_track_types, R.array.Audio596427_track_files);
                needRefresh = playlistExpandable;
            }
            // the playlist manager service continues loading or expanding,
            // and the broadcast receiver updates the activity when it is done.
            if (Audio596427_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // need to set the theme colors
        applyThemeColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Supplies audio_main, which holds the music_controls stub, the recycler and the content ad
     * layout used in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the two managed dialogs: 2 shows track details, and 3 is a cancelable spinner shown
     * while details are fetched. Their content is filled in onPrepareDialog each time they are
     * shown, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch (id) {
            case 2:
                // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach
                // its rows and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(Audio596427.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and back-cancel both clear the flag, so the dialog is not
                                // reopened from saved state after a later recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                // Canceling the spinner cancels the running task, forgets the item and drops the
                // dialog with removeDialog, so the next showDialog(3) builds a fresh one through
                // onCreateDialog.
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            // stop whatever we were doing if user clicks progress dialog to cancel
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = d;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it copies the trackInfo fields into
     * the rows. For dialog 3 it starts the lookup for gettingTrackInfoItem: a remote status fetch
     * for live items, a file descriptor read for packaged assets, or a stream read otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // track info

            if (!showingTrackInfo)
                return;

            if (trackInfoView == null)
                return;

            // A null or empty title shows the track_has_no_title placeholder instead.
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

            // Each optional field follows the same rule. A non-empty value shows its heading,
            // divider line and text; a null or empty value sets all three to GONE, so no empty gap
            // remains.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable, after the dialog
                    // has laid out its new text. Before layout there is no content height to
                    // scroll into.
                    ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        final ScrollView scrollView1 = scrollView;
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView1.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
        else if (id == 3) {
            // get track info

            if (gettingTrackInfoItem != null) {

                // Copied into a final local so that the callbacks below keep the item after
                // gettingTrackInfoItem is cleared.
                final AudioItem audioItem = gettingTrackInfoItem;
                // Live items get listener and bitrate details from their status page through
                // RemoteTrackInfoTask. The return at the end of this block keeps them off the file
                // metadata path.
                if (audioItem.type.isLive()) {
                    // streams: only fetch the status page when it is a new one
                    if (isNewHtml(audioItem.uri)) {
                        gettingTrackInfoItem = audioItem;
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new RemoteTrackInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfo(audioItem, info);
                            }
                        });
                        metadataTask = task;
                        task.execute(audioItem.uri);
                    }
                    else {
                        // Same uri as lastFetchedHtml: the item is shown from playlist data alone,
                        // with an empty StreamInfo.
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                    return;
                }

                gettingTrackInfoItem = audioItem;
                // Shared by the asset and stream tasks. It clears the lookup state, uses the
                // playlist title when the metadata has no title, blanks the stream summary, and
                // replaces dialog 3 with dialog 2. A null info leaves album, artist and year null,
                // which hides those rows.
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                        metadataTask = null;
                        gettingTrackInfoItem = null;
                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        removeDialog(3);
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Packaged assets are opened as a file descriptor here, before the task runs, so a
                // missing asset fails at once with IOException.
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                    metadataTask = task;
                    try {
                        String uri = audioItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // The folder "tracks" with the uri "song.mp3" opens "tracks/song.mp3"; a
                        // null or empty folder leaves the uri as it is.
                        if (folder != null && !"".equals(folder)) {
                            // The URL for an asset is relative to the assets folder
                            uri = folder + "/" + uri;
                        }
                        task.execute(getAssets().openFd(uri));
                    } catch (IOException e) {
                        // On failure the lookup state is cleared and the item is shown from
                        // playlist data through the handler, so the dialog swap happens after
                        // onPrepareDialog returns.
                        e.printStackTrace();
                        metadataTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // show what the playlist knows about the track
                                    showTrackInfo(audioItem, StreamInfo.empty());
                                }
                            });
                        }
                    }
                }
                else {
                    StreamInfoTask task = new StreamInfoTask(callback);
                    metadataTask = task;
                    task.execute(audioItem.uri);
                }
            }
            else {
                // With no item to fetch, the spinner removes itself in a posted runnable rather
                // than inside its own prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Inflates the options menu, then trims it: share is shown as a toolbar action or removed, and
     * refresh is kept only when needRefresh is set. A spinner request made before the menu existed
     * is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here, so startRefreshSpinner can animate it only after this
        // point.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpinner();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again into the same layout that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels an unfinished track info task and stops the blinker so that neither outlives the
     * activity, then drops the lookup item and the service reference.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        if (blinker != null) {
            blinker.stop();
        }

        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground, then
     * clears configChanging.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Runs when the screen returns after being stopped. An expandable playlist is refreshed
     * according to the manager's last recorded status: expanded again if it was expanded, reloaded
     * from a file up to one day old if it was saved. Any other status sends nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {

            // reload ad if activity is restarted
            AdManager.resume();

            // If the playlist was expanded, expand it again; if it was saved,
            // load it from file as long as it is not older than one day.
            PlaylistStatus status = Audio596427_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes every value that onCreate restores, under the same keys. The scroll offset is read
     * only while dialog 2 is showing; otherwise no offset is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only a pending lookup is saved, and onCreate treats its presence as a rotation in the
        // middle of a fetch.
        if (gettingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastFetchedHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // the track info dialog state is restored in onCreate
    }

    /**
     * Binds both services and registers the three receivers. Each step is guarded, so a second
     * onStart before onStop adds nothing. The controls are then redrawn from what is known so far.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service when the activity starts
        if (!serviceBound && !serviceBinding) {
            // serviceBinding covers the gap between bindService and onServiceConnected, so a
            // second onStart in that window does not bind again.
            serviceBinding = true;
            // The START action with BIND_AUTO_CREATE creates the service if needed;
            // onServiceConnected then receives it through its ServiceBinder.
            Intent bindIntent = new Intent("com.cyvivan.bolaaremusic.app.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // bindService reports whether the binding was made, so a failed bind leaves cacheBound
        // false and the next onStart tries again.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Player broadcasts: state change, now playing text, position, track change and error.
        if (audioReceiver == null) {
            // Create a new receiver
            IntentFilter filter = new IntentFilter("com.cyvivan.bolaaremusic.app.broadcast.STATE_CHANGED");
            filter.addAction("com.cyvivan.bolaaremusic.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyvivan.bolaaremusic.app.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyvivan.bolaaremusic.app.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyvivan.bolaaremusic.app.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // SetRingtoneService reports success or failure with these two actions.
        if (ringtoneReceiver == null) {
            // Create a new receiver
            IntentFilter filter = new IntentFilter("com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyvivan.bolaaremusic.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            // Create a new receiver
            IntentFilter filter = new IntentFilter("com.cyvivan.bolaaremusic.app.Audio596427.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyvivan.bolaaremusic.app.Audio596427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyvivan.bolaaremusic.app.Audio596427.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyvivan.bolaaremusic.app.Audio596427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyvivan.bolaaremusic.app.Audio596427.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is not bound yet, the controls show the no-track state until
        // onServiceConnected calls this again.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: it saves an expandable playlist, cancels the cache sync, unbinds both
     * services and unregisters every receiver. Cached views are dropped and the spinner is
     * stopped, so the next onStart begins from a clean state.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding, so no second save is queued
        // behind one already under way.
        if (playlistExpandable && !Audio596427_PlaylistManager.isSavingOrExpanding(this)) {

            // save the playlist to file so it can be used again quickly
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbinding also while serviceBinding is true releases a binding that is still waiting for
        // its connection.
        if (serviceBound || serviceBinding) {
            // Unbind when activity stops (but don't stop the service itself)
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

        // Set to null so that the next updatePlaybackUi and setTrackTitle look both views up
        // again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
        // does not call super.onUserLeaveHint()
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives colors picked for the toolbar. A color other than -1 paints the control bar.
     * indicatorColor is passed on to applyThemeColors, where -1 means the tint is taken from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int indicatorColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(indicatorColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596427_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return activityFeatures.isReachable(this, "material");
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
     * A row tap plays that row through playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            // list can be empty
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes position the playlist's current index, hands the whole playlist to the service and
     * asks it to play that index. If the service is not bound, the same play intent is also used
     * to bind, and onServiceConnected then redraws the controls; otherwise they are redrawn at
     * once.
     */
    private void playTrackAt(int position) {

        // position is an index into the list of items that are currently displayed
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // get the item at the position and send it to the audio service to begin playing
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter, so position must be an adapter position. With no
        // adapter, item or service, nothing is sent.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            // set the playlist so the track will be found
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The action and class both come from the service instance, so the intent is delivered
            // to that same service class.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", position);
            startService(intent);

            // look the title view up again
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // manually update it now
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry stores its action in the group id and the
     * row position in the item id, and onContextItemSelected decodes both. Long-pressing row 4 on
     * a phone adds the ringtone entry as group 1, item 4. An invalid position gets no entries.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the item exists; the sound and share
                // entries depend only on the enabled flags.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone needs a phone radio; notification and alarm sounds do not.
            if (ringtoneEnabled && isPhoneCapable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the playlist position. Unknown groups,
     * and items whose id is -1, go to the superclass. Every recognised group returns true, even
     * when its guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Remembers the item and shows the spinner dialog, whose onPrepareDialog starts
                // the lookup.
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // For all three sound kinds, the system write-settings grant is checked first.
                // Without it the user is asked, and the request waits in the pending fields.
                case 1:
                    // ringtone
                    if (ringtoneEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings)
                            setSoundWithPermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    // notification sound
                    if (notificationEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings)
                            setSoundWithPermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    // alarm sound
                    if (alarmEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings)
                            setSoundWithPermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;
                // Share uses describeListening. An item with neither title nor uri yields an empty
                // string, which is replaced by the listening_to text with the app name.
                case 4:
                    // share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = describeListening(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                // The play intent is wrapped in a PendingIntent with its own request code and
                // passed to the cache service with a pinned download. It carries the track index,
                // playlist id, manager prefix, title, and a second PendingIntent asking the
                // playlist manager to load Audio596427_playlist.json.
                case 11:
                    // download, pin and play when the download is done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            int requestCode = RequestCodes.next();
                            Playlist pl = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.cyvivan.bolaaremusic.app.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_MANAGER_PREFIX", Audio596427_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio596427_PlaylistManager.createLoadIntent(this, "Audio596427_playlist.json");
                            playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // Without a PendingIntent the user gets an error toast and no download
                            // is queued.
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service queues the download directly. Otherwise the
                            // same request goes out as a DOWNLOAD intent with AUTOPLAY set to
                            // true.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true/*pinned*/, pendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", true);
                                intent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // A plain download applies the same cacheable and not-live check, but without
                // autoplay.
                case 12:
                    // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unpinning acts only through a bound cache service; there is no intent fallback
                // for it.
                case 13:
                    // unpin
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // play
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; otherwise nothing is sent.
                case 16:
                    // pause
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    } break;
                case 17:
                    // stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    } break;
                // Rewind seeks the current track to 0 and resets its stored progress. For any
                // other row it only resets the stored progress, which needs the cache service.
                // Rows are rebound only when something changed.
                case 18:
                    // rewind
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            update = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                update = true;
                            }
                        }
                        if (update) {
                            // need to force the recycler view to rebind its items, not just redraw them
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } break;
                // Deletes the cached file, either directly or, when unbound, through a DELETE
                // intent to AudioCacheService.
                case 19:
                    // delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes. A saved repeat mode of ALL_TRACKS checks repeat_mode_all; any mode not listed keeps
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Handles the toolbar and overflow actions; anything not handled here is offered to the
	 * superclass, and its result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {

            // Refresh saves the list position first, then asks the manager to expand the playlist
            // again. The PLAYLIST_EXPANDED broadcast later delivers the new list and stops the
            // spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    null
                );
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    null
                );
                break;
            // A repeat change is taken only while a playlist exists; without one the item goes on
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        null
                    );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        null
                    );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        null
                    );
                    handled = true;
                }
                break;
            // The share text prefers what the service is playing: a service title T with url U
            // gives listening_to(T), a space, then U. A title that is empty or equal to no_track
            // is skipped. Without a service track, the local current item is described. If the
            // text is still empty, the app name is used.
            case R.id.share:
                {
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String trackTitle = audioService.getTitle();
                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.hasUrl()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.currentIndex() != -1){
                        text = describeListening(playlist.getCurrentItem());
                    }
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(shareIntent);
                    handled = true;
                }
                break;
            // Stop is reported as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
	}

    /**
     * Handles the control bar. Play and pause always go to the service. Prev and next go to it
     * only when it plays this playlist; otherwise they move the local current index and rebind the
     * rows without playing anything. The two indicators switch modes and show a toast.
     */
    @Override
    public void onClick(View v) {
		if (v != null) {

			switch (v.getId()) {

                case R.id.play:
                    // Play hands over the local playlist and starts its current index, or 0 when
                    // there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                        intent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();

                        // need to force the recycler view to rebind its items, not just redraw them
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // need to force the recycler view to rebind its items, not just redraw them
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
				// to SEQUENTIAL.
				case R.id.indicator_shuffle:
                    // toggle shuffle and show a message
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
					break;
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF, with a toast for
				// each.
				case R.id.indicator_repeat:
                    // cycle through repeat modes and show a message
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;
                    }
					break;
			}
		}
	}

	// Service connection and lifecycle:

    private boolean configChanging;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop. serviceBinding marks a
	 * bindService call whose connection has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Runs each time the player binding completes. It redraws the controls, restarts the
		// blinker for a paused track of this playlist, and then settles which Playlist instance
		// both sides use: an empty service gets ours, and a service already playing the same
		// playlist makes this activity take the service's instance. Finally any requested
		// auto-play runs and the indicators are redrawn.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // if the service has no playlist, apply our playlist to it
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // the service plays our playlist, so use its instance from now on
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    // make sure the recycler view is using the service's playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Computed after the adoption above. canAutoPlay reads as isPreparing() ||
                // (isPaused() && !remembered), because && binds tighter. A service paused on
                // another playlist gives true; one paused on this playlist, playing, or stopped
                // gives false.
                boolean remembered = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isPreparing() || audioService.isPaused() && !remembered;
                // An explicit AutoPlayTrack index takes priority over the default track 0. Either
                // request is used up here, whether or not it could run.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

		// Only the bound flag is cleared; audioService keeps its last value.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
    /**
     * Track index from the AutoPlayTrack extra, -1 when none. It is used up by onServiceConnected
     * or updatePlaylistView, whichever first sees both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * On connect, the cache service is pointed at audio_cache.dat and asked to merge
     * Audio596427_cache.dat, and a CacheSyncTask checks the list's cache records in the
     * background. A new task starts on every connect, and onStop cancels the latest one.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestMerge("Audio596427_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio596427.this;
            cacheSyncTask.execute();
        }

        // Drops the service references, so download actions fall back to intents.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
            cacheServiceHandle = null;
        }
    };

    // Methods:

    private boolean isPlayingCurrentPlaylist() {
        // True only when both sides exist and the service's playlist is the same playlist as ours;
        // it does not check that anything is actually playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From Android 6.0 (API 23), changing system sounds needs the user's write-settings grant;
     * earlier versions need no check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Treats the device as a phone unless telephony reports PHONE_TYPE_NONE, so with no
     * TelephonyManager at all it still answers true.
     */
    private boolean isPhoneCapable() {
        boolean capable = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            capable = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return capable;
    }

    /**
     * Pause is shown only when playing is true and the service plays this playlist; otherwise play
     * is shown. Buttons are looked up again if they are null and skipped if they are absent.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // show pause if the service is playing this activity's playlist
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expands the refresh item's action view. If the menu has not been built yet, the request is
     * stored in refreshSpinning, and onCreateOptionsMenu calls this again.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    /**
     * Collapses the action view if the item exists, and always clears a deferred start.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Applies the mode to the service and the local playlist, whichever exist, redraws the
     * indicator, and stores the mode name under REPEAT_MODE so that getRepeatMode returns it
     * later. A null or empty toast shows nothing, which is what the menu items pass.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // remember the mode in the preferences
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_MODE, repeatMode.name());
                // commit writes synchronously, so the value is stored before this method returns.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the mode on the local playlist, shuffling it when the mode is SHUFFLE, then on the
     * service's playlist, which is shuffled only if it does not already match the local one. The
     * indicator and the PLAYLIST_MODE preference are updated afterwards.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When matches reports that the service list already matches the local one,
                // for instance when both are the one instance shuffled just above, it is not
                // shuffled a second time.
                if ((playlist != null ? !servicePlaylist.matches(playlist) : true)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // remember the mode in the preferences
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }


    /**
     * SEQUENTIAL and any other unlisted mode get the shuffle icon in indicatorColor; SHUFFLE keeps
     * the current drawable and tints it with tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in indicatorColor, ONE_TRACK the repeat-one icon in
     * tintColor, and ALL_TRACKS the plain icon in tintColor, so only the color tells OFF from
     * ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A null uri never counts as new. With lastFetchedHtml null, every non-null uri counts as new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastFetchedHtml);
    }

    /**
     * A null or empty message is ignored.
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

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a cancel by
     * back press or outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds the track info text for an item from its playlist data and optional stream
     * statistics. Then, on the handler, it removes the spinner and shows dialog 2. The lookup
     * state is cleared at once, before the posted work runs.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {

        gettingTrackInfoItem = null;
        metadataTask = null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);

                        // A null info, or the very instance returned by StreamInfo.empty(), gives
                        // only the item title and no statistics row.
                        if (info == null || info == StreamInfo.empty()) {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        else {
                            // The item title "Station A" with the song "Song B" becomes "Station
                            // A", two line separators, then "Song B". The statistics row stacks
                            // status, current and unique listeners, peak, maximum and bitrate, one
                            // per line.
                            String delim = System.getProperty("line.separator");
                            if (info.getSongTitle().length() > 0)
                                trackInfoTitle = item.title + delim + delim + info.getSongTitle();
                            else
                                trackInfoTitle = item.title;
                            String shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delim +
                                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delim +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners) + delim +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) + delim +
                                    getString(R.string.metadata_bitrate, info.bitrate);
                            trackInfoShoutcast = shoutcast;
                        }
                        // Artist, album and year are always blanked on this path, so those rows
                        // are hidden.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);

                        isNewHtml(item.uri);
                    }
                }
            );
        }
    }

    /**
     * Forgets the lookup without cancelling the task or removing dialog 3.
     */
    void stopTrackInfoLookup() {
        metadataTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * Only resets the saved scroll offset to the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
    }

    /**
     * Builds share text for one item. With a title, it gives the title followed by artist, album
     * and year, joined by ", " in parentheses when any of them is non-empty, then a space and the
     * uri if hasUrl. Without a title it gives just the uri. The local named shoutcast holds
     * audioItem.year. A non-empty result is wrapped in the listening_to string.
     */
    private String describeListening(AudioItem audioItem) {

        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String shoutcast = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                // With all three fields: "Song (A, B, 2001)". Artist only: "Song (A)". Album and
                // year only: "Song (B, 2001)". None of them: just "Song".
                if (hasArtist || hasAlbum || hasShoutcast) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasShoutcast) {
                            text += ", " + shoutcast;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            text += album;
                            if (hasShoutcast) {
                                text += ", " + shoutcast;
                            }
                        }
                        else {
                            if (hasShoutcast) {
                                text += shoutcast;
                            }
                        }
                    }
                    text += ")";
                }
                else {
                    text = title;
                }
                // The uri follows after one space whenever the item has a url, so "Song (A)"
                // becomes "Song (A)", a space, then the uri.
                if (audioItem.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else {
                // An untitled item gives only its uri, or an empty string when the uri is empty,
                // which makes the callers substitute the app-name text.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to format string.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Hands one item to SetRingtoneService with the playlist folder and the RingtoneManager type.
     * It refuses with a toast when external storage is not mounted, there is no playlist, the
     * index is invalid, the item is a live stream, or a ringtone is requested on a device without
     * a phone radio.
     */
    private void setAsSound(int position, int soundType) {

        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED means external storage is present and writable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (audioItem != null) {
                    // a live stream cannot be set as a sound
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // a device without phone capability cannot use a ringtone
                    if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // no external storage available
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second permission gate after write-settings: storage write access. The request codes double
     * as sound kinds: 1 ringtone, 2 notification, 3 alarm. If the permission is already held, the
     * sound is set at once and the pending fields are cleared. Otherwise a request or an
     * explanation dialog is shown, and onRequestPermissionsResult completes the job.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        boolean granted = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the user first sees
            // file_save_permission_request, and only OK goes on to the real permission request
            // with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                granted = false;
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // positive button is "Yes"
                                        ActivityCompat.requestPermissions(Audio596427.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // negative button is "No"
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // app continues when/if the permission handler calls for the ringtone to be set
                granted = false;
            }
        }
        // granted is still true only when the permission was already held; any other code leaves
        // the sound unset but still clears the pending fields.
        if (granted) {
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Completes a storage request for codes 1 to 3 using pendingTrackIndex. An empty result array,
     * as for an interrupted request, or a denial does nothing. Other codes go to the superclass.
     * The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, so set the ringtone
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, so set the notification sound
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, so set the alarm sound
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request 50 is the return from the write-settings screen, and only canWriteSettings decides
     * the outcome, not resultCode. If the grant is now present and a request is pending, this
     * re-enters setSoundWithPermission for the storage check; without the grant the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request, then asks the user. OK opens the system write-settings screen for this
     * package with request code 50; No and cancel drop the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // positive button is "Yes"
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: uri opens the settings page for this one app rather
                                // than the general list.
                                intent.setData(Uri.parse("package:com.cyvivan.bolaaremusic.app"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // negative button is "No"
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Records the first fully visible row (0 if none is), and the playlist's player state and
     * current index, in this activity's own preferences; updatePlaylistView scrolls back to
     * listIndex. Nothing is saved before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Get the user's preferences.
     * @return shared preferences
     */
    private SharedPreferences getAppPreferences() {
        // Opens one preferences file under the PODCAST_PREFERENCES name. The list position uses
        // getPreferences instead, which is private to this activity class.
        return getSharedPreferences(PODCAST_PREFERENCES, Context.MODE_PRIVATE);
    }

    private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PODCAST_PREFERENCES = "com.cyvivan.bolaaremusic.app.AudioActivity";

    /**
     * Reads the saved mode name, with OFF as the default. valueOf throws IllegalArgumentException
     * for a stored name that is not a RepeatMode constant. The playlist, then the service, then
     * OFF are consulted only when no preferences object came back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Given -1, tintColor is taken from the toolbar theme's foreground primary color; if the theme
     * attribute is missing, the old tintColor stays. Any other value is used as the tint directly.
     * indicatorColor starts as tintColor and becomes the theme's secondary color against it when
     * the attribute exists. Play, pause, prev, next, the title and both times then take tintColor,
     * and the two indicators take indicatorColor.
     */
    private void applyThemeColors(int tmp) {
        if (tmp == -1) {
            int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                tmp = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeForegroundColor(this, id));
                tintColor = tmp;
            }
        }
        else {
            tintColor = tmp;
        }
        indicatorColor = tintColor;
        int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeForegroundColor(this, id), tintColor);
        }

        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(tintColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }

        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(tintColor);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getSoundTypeName(int soundType) {
        int id = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * Asks the playlist manager to read Audio596427_playlist.json if it is no older than
     * maxAgeMillis. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and on the
     * latter the receiver starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.cyvivan.bolaaremusic.app.Audio596427.PlaylistManager.action.LOAD", null, this, Audio596427_PlaylistManager.class);
        loadIntent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio596427_playlist.json");
        // the maximum age a saved playlist file may have to be used
        loadIntent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Builds a playlist with the same key, id and saved modes and hands it to the manager as its
     * current playlist. It then asks the manager to expand the four resource arrays and save the
     * result to the JSON file. The spinner starts here and stops on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.cyvivan.bolaaremusic.app.Audio596427.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio596427_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio596427/" + "playlist_1029295_711371_596427";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        builder.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        builder.repeatMode = repeatMode;
        builder.playlistId = this.getClass().getName();
        // The playlist travels to the manager through a static setter on its class, not inside the
        // intent, so setCurrentPlaylist has to be called before startService.
        Playlist pl = builder.build();

        // set the current playlist for the playlist manager
        Audio596427_PlaylistManager.setCurrentPlaylist(pl);

        expandIntent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596427_track_files);
        expandIntent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596427_track_titles);
        expandIntent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596427_track_descriptions);
        expandIntent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596427_track_types);
        expandIntent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio596427_playlist.json");
        expandIntent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start playlist expanding process.  When playlist is expanded successfully,
        // the playlist manager broadcasts it and the list can be initialized
        // at that time.
        startService(expandIntent);

        startRefreshSpinner();
    }

    /**
     * Uses the same static handoff as expandPlaylist: the manager saves the playlist set as
     * current, which here is this activity's list and may be null.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.cyvivan.bolaaremusic.app.Audio596427.PlaylistManager.action.SAVE", null, this, Audio596427_PlaylistManager.class);
        saveIntent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio596427_playlist.json");
        // set the current playlist for the playlist manager
        Audio596427_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Attaches an adapter on first use, or otherwise gives the existing one the new playlist, then
     * scrolls to the saved listIndex and runs any pending auto-play if the service is already
     * bound. It uses the same canAutoPlay rule as onServiceConnected. With no index and
     * autoPlayPending false it returns early.
     */
    private void updatePlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times, as the Context and as the implementation of both
            // adapter listener interfaces, so taps reach onItemClick and long presses reach
            // populateContextMenu.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio596427));
        }
        else {
            // need to update it manually
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean remembered = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !remembered) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                boolean remembered = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !remembered) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Prepares a freshly loaded or expanded list before the service takes it. If the service's
     * list differs from ours and is the same playlist as newPlaylist, newPlaylist's current index
     * is moved to the service's current track. Whenever the service has a list, newPlaylist takes
     * its player state. A service list for a different playlist returns early, so the service
     * keeps that list.
     */
    private void reconcileWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.checkState();

                if (playlist == null || !servicePlaylist.matches(playlist)) {
                    // only a playlist for the same series is adopted by the service
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // select the track the service is on in the new list
                    int index = servicePlaylist.currentIndex();
                    // The service list's own index is kept only if its item is the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // by item, then by uri. If the index was -1 while the service still reports a
                    // current item at position 5 of newPlaylist, 5 becomes current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Also reached when the service had no playlist, which then simply receives
            // newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stores the text in statusText, which is saved across recreation and compared with no_track
     * elsewhere, then shows it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    // Blinking support:
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick flips the elapsed-time view between visible and invisible, so the time of a
        // paused track blinks; nothing changes before the view has been looked up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Stops the blinker and forces the time view visible, so it never stays hidden halfway through
     * a blink.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Progress support:
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position once and posts itself again 1000 ms later while the service
        // reports playing, so it stops on its own when playback ends. A position of -1 shows 0:00.
        @Override
        public void run() {

            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                // playing this track, update the elapsed time
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Redraws the control bar from the service. When the service plays this playlist, the seek bar
     * is enabled and, if a track is loaded, receives duration, position, times and title, and the
     * poller is scheduled; the seek listener is installed again and the play and pause buttons are
     * updated. Otherwise everything returns to the no-track state and the rows are rebound.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the line only when no view or text is known yet
                    // or the line shows no_track, so a status or error message already on screen
                    // stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        // playing this track, update the elapsed time
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormat.format(duration));
                    else
                        setTotalTime("0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the poller also reach this
                        // listener, but with fromUser false.
                        if (fromUser && audioService != null) {
                            // only seek if it is the current playlist
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // refresh the list rows
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads the action of each ringtone result; neither branch changes any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.cyvivan.bolaaremusic.app.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Copies player broadcasts onto the controls, but only while the service plays this activity's
     * playlist; broadcasts about any other list are dropped before the action is examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.cyvivan.bolaaremusic.app.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.STATE");
                intent.getIntExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
                // The state name has to match an AudioService.PlayerState constant, or valueOf
                // throws.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                // Preparing shows the new title and the pause button and resets the time. Playing
                // does a full redraw, which restarts the poller. Paused starts the blink. Stopped
                // resets the seek bar and time and blanks the title, unless it already shows
                // no_track. Every state then rebinds the rows.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // need to force the recycler view to rebind its items, not just redraw them
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.cyvivan.bolaaremusic.app.broadcast.POSITION_CHANGED".equals(action)) {
                // A position broadcast without the extra counts as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.cyvivan.bolaaremusic.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.cyvivan.bolaaremusic.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string. A non-empty text arriving
                // while the player is Stopped becomes "", unless no_track is already shown.
                String nowPlayingText = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    // clear the text when stopped, unless the no track message is shown
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.cyvivan.bolaaremusic.app.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.cyvivan.bolaaremusic.app.broadcast.ERROR".equals(action)) {
                // An error replaces the title line with its message; a missing message leaves the
                // line as it is.
                String message = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the local playlist, as
     * the comments inside describe. A failed load falls back to expansion, and the end or failure
     * of an expansion stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Load result: putAway is computed against the old playlist before it is replaced, and
            // the loaded list is reconciled with the service before the replacement too. The modes
            // are read from the preferences and applied to the loaded list. Then the list is shown,
            // saved and, if putAway, handed to the service.
            if ("com.cyvivan.bolaaremusic.app.Audio596427.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlist was just loaded from file
                boolean putAway = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // keep the current modes for the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The new list is read from the manager's static current playlist, not from the
                // broadcast; a null list leaves everything as it was.
                Playlist pl = Audio596427_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // This must run before updatePlaylistView and before the service receives the
                    // list, so the current track and player state are already carried over when
                    // the rows bind. It runs while playlist still holds the old list.
                    reconcileWithService(pl);
                    // we will continue editing the playlist that was loaded
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylistView();

                    // Must update the indicators, since playlist now has different settings
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is written back to the file straight away.
                    savePlaylistToFile();

                    // putAway was decided against the old list: it is true when the service had no
                    // list or was playing the one being replaced. A service busy with another
                    // screen's playlist keeps that list.
                    if (putAway) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Redrawn after the swap, so the controls read the new list.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.cyvivan.bolaaremusic.app.Audio596427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist was not loaded from file, so expand existing playlist.
                expandPlaylist();
            }
            else if ("com.cyvivan.bolaaremusic.app.Audio596427.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the load branch, except that nothing is saved here, because the
                // expand request itself asked for SAVE_AFTER_EXPANDING.
                boolean putAway = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // keep the current modes for the expanded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio596427_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // As in the load branch, this runs while playlist still holds the old list.
                    reconcileWithService(pl);
                    // we will continue editing the playlist that was expanded
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylistView();

                    // Must update the indicators, since playlist now has different settings
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (putAway) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stopped even when the manager returned no list.
                stopRefreshSpinner();
            }
            else if ("com.cyvivan.bolaaremusic.app.Audio596427.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.cyvivan.bolaaremusic.app.Audio596427.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name has to match a PlaylistStatus constant; a missing extra is
                // ignored.
                String statusString = intent.getStringExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // expanding failed
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Syncs the download cache state of the playlist's items with the files on disk
     * and with what the audio service is doing.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute. The task reads the activity's playlist, player
         * service and cache service from its background thread.
         */
        Audio596427 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Walks each item of the playlist once, stopping early when cancelled, and corrects the
         * cache record of each downloaded item. With a bound player it also resets PLAYING or
         * STREAMING marks on rows that are no longer current, and marks the current row as
         * streaming, playing or paused. It returns whether any record changed, as a Boolean.
         */
        @Override
        protected Object doInBackground(Object[] playlists) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.cacheService != null) {

                // wifi holds isStorageAvailable and online holds isDownloadAllowed. When wifi is
                // false, no file is checked below and exists stays false.
                boolean wifi = NetworkUtils.isStorageAvailable();
                boolean online = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), so no row counts
                    // as the current track.
                    AudioItem currentItem = isPlaylist? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isTrack = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A completed record whose file is missing, or was not checked,
                                // loses its completed flag; a fileName of "" also leaves exists
                                // false.
                                if (cacheItem.completed) {
                                    // if marked as completed, make sure the file is actually there
                                    boolean exists = false;
                                    if (wifi && activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getCachePath(cacheItem.fileName));
                                            exists = file.exists();
                                        }
                                    }
                                    if (!exists) {
                                        activity.cacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // only look at items marked as downloaded
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // make sure the file is actually there
                                        boolean exists = false;
                                        // A DOWNLOADED record that is not completed becomes
                                        // completed if its file exists and NONE if it does not; in
                                        // both cases the row counts as changed.
                                        if (wifi && activity.cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.cacheService.getCachePath(cacheItem.fileName));
                                                exists = file.exists();
                                            }
                                        }
                                        if (!exists) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        else
                                            activity.cacheService.setCompleted(uri, true);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item is requested again only when downloads are allowed
                                // and the item is cacheable and not live.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        activity.cacheService.requestDownload(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // service's current track is reset to STOPPED.
                                    if (!isPlaylist || !isTrack) {
                                        // no longer playing, place it back to stopped
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // show the state of the current track
                            if (isPlaylist && isTrack) {
                                CacheItem.CacheState state = null;
                                // Playing takes priority over paused; a current track that is
                                // neither keeps its record as it is.
                                if (audioService.isPlaying()) {
                                    state = audioService.isStreaming()?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setStatus(uri, state);
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    activity.cacheService.setStatus(uri, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the file checks run, and play marks are left
                    // untouched.
                    int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.completed) {
                                    // if marked as completed, make sure the file is actually there
                                    boolean exists = false;
                                    if (wifi && activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getCachePath(cacheItem.fileName));
                                            exists = file.exists();
                                        }
                                    }
                                    if (!exists) {
                                        activity.cacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // only look at items marked as downloaded
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // make sure the file is actually there
                                        boolean exists = false;
                                        if (wifi && activity.cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.cacheService.getCachePath(cacheItem.fileName));
                                                exists = file.exists();
                                            }
                                        }
                                        if (!exists) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        else
                                            activity.cacheService.setCompleted(uri, true);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            return new Boolean(changed);
        }

        /**
         * Back on the main thread: a cancelled task does nothing; otherwise a change rebinds every
         * row.
         */
        @Override
        protected void onPostExecute(Object changedObj) {
            if (isCancelled())
                return;
            boolean changed = ((Boolean)changedObj).booleanValue();
            if (changed) {
                if (activity.recyclerView != null) {
                    // need to force the recycler view to rebind its items, not just redraw them
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Closes the lookup spinner and shows unable_to_get_track_info. Both calls touch the UI, so it
     * has to run on the main thread.
     */
    static final class TrackInfoErrorTask implements Runnable {
        private final Audio596427 activity;

        TrackInfoErrorTask(final Audio596427 audio596427) {
            activity = audio596427;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
        }
    }
}
