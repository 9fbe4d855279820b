/*
 * Runs a playlist screen that lists tracks in a RecyclerView and controls playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track download state. The playlist is
 * either built in onCreate from resource arrays or, when Playlist.isExpandable says so, loaded or
 * expanded by Audio596388_PlaylistManager, which answers with local broadcasts and hands the list
 * back through its static getLastPlaylist slot. Player events arrive as AudioServiceReceiver
 * broadcasts, and the shared fields mPlaylist, mService and the auto-play flags decide which list
 * the service plays. Services are bound and receivers registered in onStart and released in
 * onStop, shuffle and repeat modes live in a named preferences file, and the list position lives
 * in the activity's own preferences. Track-info dialogs and a write-settings then storage
 * permission chain for setting ringtones complete the screen.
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
import android.graphics.Color;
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
 * Serves as the click listener for every control-bar button, and as both listeners of the
 * PlaylistAdapter: refreshList passes this activity for row taps and for context-menu population.
 */
public class Audio596388 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * One static checker shared by every instance; isParentReachable asks it with the "material"
     * tag.
     */
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
    private static boolean sEnabled = true;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates the reachability test to the shared static checker, passing this activity and
        // the fixed "material" tag.
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string-array resource rather than code, so the list can
        // change without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Uses the same title resource that onCreate puts on the toolbar, so analytics and the
        // screen show one name.
        return getString(R.string.Audio596388_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog;
     * showDialog with DIALOG_GETTING_TRACK_INFO starts a lookup that ends by showing
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Permission request codes
    private static final int PERMISSION_RINGTONE = 1;
    /**
     * The three PERMISSION_ codes are both the requestCode passed to requestPermissions and the
     * value kept in mPendingRequestCode, so onRequestPermissionsResult and saveSoundWithPermission
     * map each one to a RingtoneManager type.
     */
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen started from
     * requestWriteSettingsPermission; onActivityResult matches it to resume a pending ringtone
     * save.
     */
    private static final int REQUEST_CHANGE_SETTINGS = 50;

    // Preferences keys
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * The mode keys live in the file returned by getPrefs; the list index, player state and
     * current track keys live in getPreferences, the activity's own private file.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * The track-info strings are written by fillTrackInfo, kept across recreation in the saved
     * bundle and read by onPrepareDialog; a null or empty value hides that section of the dialog.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Set when onCreateDialog inflates the track-info layout; stays null until that dialog is
     * first created, which onPrepareDialog and onSaveInstanceState check for.
     */
    private View mTrackInfoView;

    /**
     * Compared with an item's uri by isNewHtml and written by the remote lookup's error callback;
     * volatile makes that write visible to any thread that later reads it.
     */
    volatile String mHtml;
    /**
     * Saved from the live scroll view only while the info dialog is up, restored by a posted
     * scrollTo in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int mTrackInfoScrollY;
    /**
     * Non-null while a track-info lookup is pending; it is parcelled into the saved bundle, so a
     * recreated activity still treats the lookup as open.
     */
    AudioItem mGettingTrackInfoItem;
    /**
     * Kept so the progress dialog's cancel and onDestroy can cancel the running lookup; cleared as
     * soon as a result is shown.
     */
    TrackInfoTask mTrackInfoTask;
    /**
     * True from the moment showTrackInfo fills the dialog until OK or cancel; onPrepareDialog does
     * nothing while it is false.
     */
    boolean mShowingTrackInfo;

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    /**
     * The activity's list; null until built from resources or delivered by the playlist manager,
     * and it can be swapped for the service's instance in onServiceConnected or for the manager's
     * in PlaylistManagerReceiver.
     */
    private Playlist mPlaylist;
    private AudioCacheApi mPendingLoader;
    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one
     * reconciliation is tracked here.
     */
    private CacheSyncTask mCacheTask;

    /**
     * Last text passed to setTrackTitle; kept across recreation and compared against the no_track
     * string to tell a real title from the idle text.
     */
    private String mStatusText;

    /**
     * Captured in onCreateOptionsMenu only when the refresh item is kept; showRefreshAction and
     * hideRefreshAction expand or collapse it.
     */
    private MenuItem mRefreshMenuItem;
    /**
     * Remembers that refresh progress was requested before the menu existed; onCreateOptionsMenu
     * reads it to show the progress once the item is there.
     */
    private boolean mProgressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set only for expandable
     * playlists.
     */
    private boolean mNeedRefreshAction;
    private boolean mRetainingInstance;

    /**
     * True when the track arrays describe content that the playlist manager must expand, rather
     * than a list built directly from resources.
     */
    private boolean mPlaylistIsExpandable;
    /**
     * One-shot flag: true only on a fresh launch that did not come from the notification, and
     * cleared once refreshList or onServiceConnected has tried to start track 0.
     */
    private boolean mAutoPlay;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; when set it
     * wins over mAutoPlay.
     */
    private int mAutoPlayTrack = -1;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver mReceiver;
    private SetRingtoneReceiver mRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;

    /**
     * Display rotation read in onCreate; stays -1 when no default display is returned.
     */
    private int mRotation = -1;

    /**
     * Service instance taken from the binder in onServiceConnected; null before the first
     * connection and after onDestroy.
     */
    private AudioService mService;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private SeekBar mSeekBar;
    private TextView mCurrentTime;
    private TextView mTotalTimeText;
    private TextView mTrackTitleText;

    /**
     * Passed to AppInfo.getAppName when building fallback share text; onCreate replaces it while
     * it still holds the white default.
     */
    int mAccentColor = Color.WHITE;
    /**
     * Background color of the control bar, set only when onToolbarSwatchReady reports a color
     * other than white.
     */
    private int mToolbarSwatchColor;
    /**
     * Tints for the control bar: primary for the transport buttons, title and times, secondary for
     * the inactive shuffle and repeat indicators. applyToolbarColors recomputes both.
     */
    private int mPrimaryColor = 0xdfffffff;
    private int mSecondaryColor = 0xdfffffff;

    /**
     * Flipped on every tick of mBlinker so the current-time text alternates between visible and
     * invisible.
     */
    private boolean mShowTime;     // used to blink the time display

    private PlayerType mPlayerType = PlayerType.STREAM;

    /**
     * mBindingInProgress is set before bindService so onStart does not bind twice and onStop can
     * unbind a connection that has not connected yet.
     */
    private boolean mServiceBound = false;
    /**
     * Holds bindService's return value at first, so a bind that failed is never unbound in onStop.
     */
    private boolean mCacheBound;
    private AudioCacheService mCacheService;
    private boolean mBindingInProgress = false;

    /**
     * Feature switches: the first four gate context-menu entries and their handlers,
     * mShareMenuEnabled decides whether the toolbar share action stays in the menu.
     */
    private boolean mRingtoneEnabled = true;
    private boolean mNotificationEnabled = true;
    private boolean mAlarmEnabled = true;
    private boolean mShareEnabled = true;
    private boolean mShareMenuEnabled = true;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the current one instead
     * of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Ringtone request carried across the permission dialogs, the write-settings screen and the
     * permission result; -1 in both fields means nothing is pending.
     */
    private int mPendingRequestCode = -1;
    private int mPendingItemIndex = -1;

    /**
     * Created with the activity, so posted runnables run on the thread that built it; track-info
     * callbacks post their dialog changes through it.
     */
    private final Handler mHandler = new Handler();

    /**
     * All three receivers are registered on this local manager, so they only see broadcasts sent
     * through LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager mBroadcastMgr;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The views looked up below must exist once this returns; mRecyclerView is dereferenced
        // with no null check.
        super.onCreate(savedInstanceState);

        mBroadcastMgr = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio596388_activity_title);

        // The control bar is a ViewStub swapped for the music_controls layout;
        // setInflatedId(NO_ID) lets the inflated root keep its own id, which onToolbarSwatchReady
        // relies on when it finds the bar by R.id.music_controls.
        ViewStub controlBar = (ViewStub) findViewById(R.id.music_controls);
        if (controlBar != null)
        {
            controlBar.setLayoutResource(R.layout.music_controls);
            controlBar.setInflatedId(ViewStub.NO_ID);
            if (controlBar.inflate() == null)
            {
                controlBar.setVisibility(View.GONE);
            }
        }
        // Each control is optional: a missing view is skipped rather than failing, and the play
        // and pause buttons are cached for updatePlayPauseButtons.
        if (mPlayButton == null)
        {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null)
        {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null)
        {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null)
        {
            mPauseButton.setOnClickListener(this);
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

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The accent color is replaced only while it still holds the white default.
        if (mAccentColor == Color.WHITE)
        {
            mAccentColor = AppInfo.getAppNameId(this);
        }

        // Becomes true when a recreated activity was showing track info or had a lookup open; it
        // then selects a maximum age of 0 for the playlist load.
        boolean showingInfo;

        if (savedInstanceState != null)
        {
            // A pending lookup also counts as showing info, so the saved item forces showingInfo
            // to true below.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mShowingTrackInfo = showingInfo;
            mHtml = savedInstanceState.getString("LastBad7Html");

            mGettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (mGettingTrackInfoItem != null)
            {
                showingInfo = true;
            }

            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            mStatusText = savedInstanceState.getString("StatusText");

            if (mStatusText != null)
            {
                // Puts the saved title back into the control bar; setTrackTitle also stores it
                // again in mStatusText.
                setTrackTitle(mStatusText);
            }

                // If true then the playlist was being expanded; the refresh
                // action is shown again once the menu is ready.

            mProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingInfo = false;
        }

        // AutoPlayTrack names a track index to start; fromNotification suppresses the default
        // start of track 0.
        Intent intent = getIntent();
        boolean noAuto = false;
        if (intent != null)
        {
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // No auto-play when started from the notification.

            noAuto = intent.getBooleanExtra("fromNotification", false);
        }

        mAutoPlay = false;

        // Auto-play applies only to a fresh start: a rotation brings a saved bundle, so playback
        // is not restarted after it.
        if (savedInstanceState == null && !noAuto)
        {
            mAutoPlay = true;
        }

        // When the manager is not already loading, an expandable list is requested from it and
        // arrives later by broadcast; otherwise the list is built here from resource arrays and
        // shown at once.
        if (!Audio596388_PlaylistManager.isLoading(this))
        {
            mPlaylistIsExpandable = Playlist.isExpandable(
                this, R.array.Audio596388_track_types, R.array.Audio596388_track_files);

            if (mPlaylistIsExpandable)
            {
                mNeedRefreshAction = true;

                // The age goes to the manager as MAX_AGE_MILLISECS; for example a normal start
                // sends 24 * 60 * 60 * 1000 = 86,400,000 ms, while recreating with track info open
                // sends 0.
                long maxAgeMillis;

                if (mShowingTrackInfo || showingInfo)
                {
                    maxAgeMillis = 0;   // immediate
                }
                else
                {
                    maxAgeMillis = 24 * 60 * 60 * 1000L;    // 24 hours
                }
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // The key and playlistId set here match those in expandPlaylist, so a
                // resource-built list and an expanded one carry the same identity.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio596388/playlist_1029295_711371_596388";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                    R.array.Audio596388_track_files,
                    R.array.Audio596388_track_titles,
                    R.array.Audio596388_track_descriptions,
                    R.array.Audio596388_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat modes come from the stored preferences, so the list starts in
                // the modes the user last chose.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                mPlaylist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // A load is already running and its result will arrive by broadcast; without a saved
            // bundle the expandable flag is computed here, otherwise the restored value stands.
            if (savedInstanceState == null)
            {
                mPlaylistIsExpandable = Playlist.isExpandable(
                    this, R.array.Audio596388_track_types, R.array.Audio596388_track_files);
                mNeedRefreshAction = mPlaylistIsExpandable;
            }

            // An expansion in progress shows the refresh progress; if the menu is not built yet,
            // showRefreshAction only records that in mProgressActive.
            if (Audio596388_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

            // Volume control should always be media

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // Banner ads in content view

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

            // Keep track of display rotation

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            mRotation = display.getRotation();
        }

        // Passing white makes applyToolbarColors derive the tints from the toolbar theme until
        // onToolbarSwatchReady supplies real colors.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item is written only when non-null, so a restore reads null and reopens no lookup.
        if (mGettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", mGettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", mHtml);

        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is open;
        // otherwise it is left out and a restore falls back to 0.
        if (mShowingTrackInfo && mTrackInfoView != null)
        {
            View scroller = mTrackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
                mTrackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", mProgressActive);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);

        outState.putString("StatusText", mStatusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
    {
        // White means no swatch color, so the control bar keeps its background; the tint colors
        // are still refreshed from secondaryColor below.
        if (primaryColor != Color.WHITE)
        {
            mToolbarSwatchColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(mToolbarSwatchColor);
            }
        }

            // Secondary color applies to toolbar elements of content view

        applyToolbarColors(secondaryColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the instance as retained for a configuration change; onPause clears the flag
        // again.
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            // The layout is inflated on each creation and kept in mTrackInfoView so
            // onPrepareDialog can fill it; OK and cancel both clear mShowingTrackInfo, so a later
            // save no longer reopens the dialog.
            case DIALOG_TRACK_INFO:

                LayoutInflater inflater = LayoutInflater.from(this);
                mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(mTrackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface di, int which)
                        {
                            mShowingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface di)
                        {
                            mShowingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            // Indeterminate progress shown while a lookup runs; cancelling it cancels the task,
            // forgets the item and removes the managed dialog so the next showDialog builds a
            // fresh one.
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (mTrackInfoTask != null)
                        {
                            mTrackInfoTask.cancel(true);
                            mTrackInfoTask = null;
                            mGettingTrackInfoItem = null;
                            Audio596388.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Nothing is filled unless showTrackInfo marked the dialog as showing and its view
            // exists.
            if (!mShowingTrackInfo || mTrackInfoView == null)
            {
                return;
            }

            TextView textView;
            View headerView;
            View lineView;

            // Title

            textView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                String title;
                // An empty or null title falls back to the track_has_no_title string instead of
                // leaving a blank heading.
                if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0)
                {
                    title = mTrackInfoTitle;
                }
                else
                {
                    title = getString(R.string.track_has_no_title);
                }
                textView.setText(title);
            }

            // Artist

            headerView = mTrackInfoView.findViewById(R.id.artist_heading);
            lineView = mTrackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
            // Each optional section follows one pattern: a non-empty value shows its heading,
            // divider line and text, and an empty or null value hides all three.
            if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0)
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null)
                {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(mTrackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null)
                {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            // Album

            headerView = mTrackInfoView.findViewById(R.id.album_heading);
            lineView = mTrackInfoView.findViewById(R.id.album_line);
            textView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
            if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0)
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null)
                {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(mTrackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null)
                {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            // Year

            headerView = mTrackInfoView.findViewById(R.id.year_heading);
            lineView = mTrackInfoView.findViewById(R.id.year_line);
            textView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
            if (mTrackInfoYear != null && mTrackInfoYear.length() > 0)
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null)
                {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(mTrackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null)
                {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            // Shoutcast status

            headerView = mTrackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = mTrackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
            if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0)
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null)
                {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(mTrackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null)
                {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            // Description

            headerView = mTrackInfoView.findViewById(R.id.description_heading);
            lineView = mTrackInfoView.findViewById(R.id.description_line);
            textView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
            if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0)
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null)
                {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(mTrackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Restore the scroll position once the contents are laid out.

                    final ScrollView scrollView = (ScrollView)
                        mTrackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once would be limited by the old content height.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run() {scrollView.scrollTo(0, mTrackInfoScrollY);}
                        });
                    }
                }
            }
            else
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null)
                {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Preparing the progress dialog is what starts the lookup: live items use the remote
            // task, asset items read the file, other items use StreamInfoTask.
            final AudioItem item = mGettingTrackInfoItem;

            if (item != null)
            {
                if (item.type.isLive())
                {
                    // A remote fetch runs only when isNewHtml reports the uri as new; otherwise
                    // empty stream info is shown straight away.
                    if (isNewHtml(item.uri))
                    {
                        mGettingTrackInfoItem = item;
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(
                            new RemoteTrackInfoTask.ExpansionListener()
                            {
                                @Override
                                public void onStreamInfo(StreamInfo info)
                                {
                                    showTrackInfo(item, info);
                                }

                                // Only error codes -1 and -3 store the html argument in mHtml;
                                // isNewHtml later compares a uri against that stored value.
                                @Override
                                public void onError(String html, int code)
                                {
                                    if (code == -1 || code == -3)
                                    {
                                        mHtml = html;
                                    }
                                }
                            });

                        mTrackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        // The result arrives through onStreamInfo, which calls showTrackInfo;
                        // returning here keeps the empty-info fallback below from running.
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                }
                else
                {
                    mGettingTrackInfoItem = item;

                    // Non-live results go to a TrackInfoResultListener built for this activity and
                    // item; this listener only hands the info on.
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            new TrackInfoResultListener(Audio596388.this, item).onTrackInfo(info);
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        mTrackInfoTask = assetTask;

                        // The asset path is prefixed with the playlist's audio folder when one is
                        // set, e.g. folder "audio" and uri "a.mp3" give "audio/a.mp3". The playlist
                        // may not be loaded yet after recreation, and then no folder is used.
                        String uri = item.uri;
                        String assetPath = (mPlaylist != null) ? mPlaylist.folder : null;
                        if (assetPath != null && !"".equals(assetPath))
                        {
                            uri = assetPath + "/" + uri;
                        }
                        try
                        {
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException ioe)
                        {
                            // When the asset cannot be opened, the lookup state is cleared and the
                            // dialog still appears, filled from the item's own title and
                            // description.
                            ioe.printStackTrace();
                            mTrackInfoTask = null;
                            mGettingTrackInfoItem = null;
                            if (mHandler != null)
                            {
                                mHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Other items pass their uri to StreamInfoTask, which reports back through
                        // the same listener.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        mTrackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no item to look up, the progress dialog removes itself; the removal is
                // posted so it runs after the current prepare call returns.
                if (mHandler != null)
                {
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    private boolean isNewHtml(String currentUri)
    {
        // True only for a non-null uri that differs from mHtml; with mHtml null, any non-null uri
        // counts as new.
        return currentUri != null && !currentUri.equals(mHtml);
    }

    private void fillTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcastInfo;

        // Empty info is detected by identity with the StreamInfo.empty() object; null takes the
        // same branch.
        if (info != null && info != StreamInfo.empty())
        {
            String sep = System.getProperty("line.separator");

            // A non-empty song title is appended after two line separators, e.g. item "Radio" and
            // song "Tune" give "Radio", a blank line, then "Tune".
            if (info.getSongTitle().length() > 0)
            {
                mTrackInfoTitle = item.title + sep + sep + info.getSongTitle();
            }
            else
            {
                mTrackInfoTitle = item.title;
            }

            // The stream status block has five lines: online or offline (online for any nonzero
            // status), current and unique listeners, peak, maximum and bitrate.
            shoutcastInfo = getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + sep;
            shoutcastInfo += getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + sep;
            shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + sep;
            shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + sep;
            shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            mTrackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        mTrackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are cleared, so onPrepareDialog hides those sections for every
        // item shown through this path.
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // The lookup state is cleared on the calling thread; the dialog work is posted to
        // mHandler, which runs on the activity's thread.
        mTrackInfoTask = null;
        mGettingTrackInfoItem = null;

        if (mHandler != null)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    mTrackInfoScrollY = 0;
                    // The flag is set before showDialog so onPrepareDialog does not skip the fill.
                    mShowingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    void stopTrackInfoLookup()
    {
        mTrackInfoTask = null;
        mGettingTrackInfoItem = null;
    }

    void updateTrackInfoViews()
    {
        mTrackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog()
    {
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is read from preferences on every start, but the bind request below
        // sends player type 0.
        mPlayerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor binding; mBindingInProgress blocks a second bind while
        // the first one is still connecting.
        if (!mServiceBound && !mBindingInProgress)
        {
            mBindingInProgress = true;
            Intent playerIntent = new Intent("com.cyvivan.bolaaremusic.app.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, mPlayerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!mCacheBound)
        {
            // Keeps bindService's result, so a failed bind leaves mCacheBound false and onStop
            // skips the unbind.
            mCacheBound = bindService(new Intent(this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered once per start and dropped in onStop; the null check keeps a
        // repeated onStart from registering a second copy.
        if (mReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.cyvivan.bolaaremusic.app.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mReceiver = new AudioServiceReceiver();
            if (mReceiver != null)
            {
                mBroadcastMgr.registerReceiver(mReceiver, intentFilter);
            }
        }

        if (mRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mRingtoneReceiver = new SetRingtoneReceiver();
            if (mRingtoneReceiver != null)
            {
                mBroadcastMgr.registerReceiver(mRingtoneReceiver, intentFilter);
            }
        }

        if (mPlaylistManagerReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.cyvivan.bolaaremusic.app.Audio596388.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.Audio596388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.Audio596388.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.Audio596388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cyvivan.bolaaremusic.app.Audio596388.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null)
            {
                mBroadcastMgr.registerReceiver(mPlaylistManagerReceiver, intentFilter);
            }
        }

        // Shows the idle state until the player connection arrives; onServiceConnected refreshes
        // the controls again.
        refreshPlaybackUi();
    }

    private ServiceConnection mPlayerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder exposes the service through serviceRef; all later calls go through
            // mService directly.
            mService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            mServiceBound = true;
            refreshPlaybackUi();

            // A paused service playing this list makes the time text blink, the same as a Paused
            // broadcast would.
            if (mService != null && isPlayingPlaylist()
                    && mService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                startBlink();
            }

            // If the service already holds a non-empty list that isSamePlaylist ours, the activity
            // adopts the service's instance so both share one index and one state. Otherwise the
            // activity's list is given to the service.
            if (mPlaylist != null && mService != null)
            {
                Playlist servicePlaylist = mService.getPlaylist();

                // A service list that is non-empty but not the same playlist is left as is: the
                // service keeps the other list and this activity does not overwrite it.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (mPlaylist.isSamePlaylist(servicePlaylist))
                    {
                        mPlaylist = servicePlaylist;

                        mService.startIndex = 0;
                        mService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    mService.setPlaylist(mPlaylist);
                    mService.startIndex = 0;
                    mService.setAutoStart(false);
                }

                // An explicit track from the launching intent wins over the default of playing
                // track 0. Both flags are cleared so auto-play happens at most once per launch.
                // As in refreshList, auto-play never interrupts a list that is already playing.
                boolean isSamePlaylist = mPlaylist.isSamePlaylist(mService.getPlaylist());
                // Auto-play starts only while the service is preparing, or while it is paused on a
                // different list; e.g. a service already playing this list is never restarted by
                // opening the screen.
                boolean canAutoPlay = mService.isPreparing() || (mService.isPaused() && !isSamePlaylist);
                if (mAutoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(mAutoPlayTrack);
                    }
                    mAutoPlayTrack = -1;
                    mAutoPlay = false;
                }
                else if (mAutoPlay)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    mAutoPlay = false;
                }
            }
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag changes here; mService keeps its last value until onDestroy
            // clears it.
            mServiceBound = false;
        }
    };

    private ServiceConnection mCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The cache service is told which data file to use and asked to merge this screen's
            // own cache file before the sync task starts.
            mCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            mCacheBound = true;
            mCacheService.switchFile("audio_cache.dat");
            mCacheService.requestMerge("Audio596388_cache.dat");
            // The task is given this activity before execute, because doInBackground reads the
            // playlist and services through that field.
            mCacheTask = new CacheSyncTask();
            mCacheTask.activity = Audio596388.this;
            mCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // A lost cache connection also drops the service reference and the pending loader.
            mCacheBound = false;
            mCacheService = null;
            mPendingLoader = null;
        }
    };

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves list position and player state on every pause, so refreshList can restore the
        // scroll position on return.
        savePlaylistState();
        mRetainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Writes an expandable list back through the manager, but not while a save is already in
        // progress.
        if (mPlaylistIsExpandable && !Audio596388_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (mCacheTask != null)
        {
            // Cancelling stops the sync loop at its next isCancelled check, and onPostExecute then
            // skips the refresh.
            mCacheTask.cancel(true);
            mCacheTask = null;
        }

        if (mCacheBound)
        {
            unbindService(mCacheConnection);
            mCacheBound = false;
        }

        // Unbinding also covers a bind still in progress, because bindService had already
        // registered the connection.
        if (mServiceBound || mBindingInProgress)
        {
            unbindService(mPlayerConnection);
            mServiceBound = false;
            mBindingInProgress = false;
        }

        // Each receiver is unregistered and nulled here, so onStart registers it again.
        if (mReceiver != null)
        {
            mBroadcastMgr.unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        if (mRingtoneReceiver != null)
        {
            mBroadcastMgr.unregisterReceiver(mRingtoneReceiver);
            mRingtoneReceiver = null;
        }

        if (mPlaylistManagerReceiver != null)
        {
            mBroadcastMgr.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped, so they are looked up again; a null
        // mSeekBar also ends the mSeekRunnable loop.
        mTrackTitleText = null;
        mSeekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For an expandable list, the manager's saved status decides the reload: EXPANDED starts a
        // new expansion, SAVED loads the file with a 24-hour maximum age.
        if (mPlaylistIsExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio596388_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Cancels a running info fetch, stops the blinker and clears the pending item before the
     * activity goes away.
     */
    @Override
    protected void onDestroy()
    {
        if (mTrackInfoTask != null)
        {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }

        if (mBlinker != null)
        {
            mBlinker.stop();
        }

        mGettingTrackInfoItem = null;
        mService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private boolean isPlayingPlaylist()
    {
        // True only when both the service and the local list exist and the service's list is the
        // same playlist as this one.
        boolean result = false;
        if (mService != null && mPlaylist != null)
        {
            result = mPlaylist.isSamePlaylist(mService.getPlaylist());
        }
        return result;
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        switch (view.getId())
        {
            // Play hands the local list to the service and starts it at the list's current index,
            // or at 0 when there is no list.
            case R.id.play:
                if (mService == null)
                {
                    return;
                }

                mService.setPlaylist(mPlaylist);
                mService.startIndex = 0;

                Intent intent = new Intent(mService.getPlayAction(), null,
                    this, mService.getClass());
                int position = 0;
                if (mPlaylist != null)
                {
                    position = mPlaylist.currentIndex();
                }
                intent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", position);
                intent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
                startService(intent);

                eventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.pause:
                if (mService == null)
                {
                    return;
                }

                // Pause is sent as a service intent rather than a direct call, so it goes through
                // the service's normal command path.
                startService(new Intent(mService.getPauseAction(), null,
                    this, mService.getClass()));
                break;

            case R.id.stop:
                if (mService != null)
                {
                    startService(new Intent(mService.getStopAction(), null,
                        this, mService.getClass()));
                }
                break;

            // While the service plays this list it moves the track; otherwise only the local index
            // moves and the rows redraw, without starting playback.
            case R.id.prev:
                if (isPlayingPlaylist())
                {
                    startService(new Intent(mService.getPrevAction(), null,
                        this, mService.getClass()));
                }
                else
                {
                    if (mPlaylist != null)
                    {
                        mPlaylist.previous();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingPlaylist())
                {
                    startService(new Intent(mService.getNextAction(), null,
                        this, mService.getClass()));
                }
                else
                {
                    if (mPlaylist != null)
                    {
                        mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between sequential and shuffle based on the stored mode, not on the
                // playlist field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming each new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the write-settings screen, a granted permission resumes the stored
        // ringtone request; a refusal drops it.
        if (requestCode == REQUEST_CHANGE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (mPendingRequestCode != -1 && mPendingItemIndex != -1)
                {
                    saveSoundWithPermission(mPendingRequestCode, mPendingItemIndex);
                }
            }
            else
            {
                mPendingRequestCode = -1;
                mPendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The index comes from the pending field, because the permission result carries only the
        // request code.
        int itemIndex = mPendingItemIndex;
        switch (requestCode)
        {
            case PERMISSION_RINGTONE:
                // A denial or an empty result (as when the request is interrupted) sets nothing;
                // the pending fields are cleared either way below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        mPendingRequestCode = -1;
        mPendingItemIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void setContentView()
    {
        // Overrides the base class's no-argument hook to supply the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    private static String eventName()
    {
        // Lower-cases the fixed "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int index)
    {
        // A negative index from the adapter is ignored, so no play request goes out.
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

        // Context menu item ID = track index

    @Override
    public void populateContextMenu(ContextMenu menu, int index)
    {
        // An invalid index or missing list leaves the menu empty.
        if (mPlaylist == null || !mPlaylist.isValidIndex(index))
        {
            return;
        }

        AudioItem item = mPlaylist.getItem(index);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Group ids encode the action and item ids carry the track index: 6 track info, 1
            // ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected
            // switches on these groups.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony, so a device with PHONE_TYPE_NONE does not
        // offer it.
        if (mRingtoneEnabled && hasTelephony())
        {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (mNotificationEnabled)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (mAlarmEnabled)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (mShareEnabled)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The menu item id is the track index written by populateContextMenu. An id of -1 was
        // not created here and is passed to super.
        int itemIndex = item.getItemId();
        if (itemIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        Intent intent;

        switch (item.getGroupId())
        {
            // Groups 1 to 3 run the same chain: with write-settings access go straight to the
            // storage permission check, otherwise ask for write-settings first and resume in
            // onActivityResult.
            case 1:
                if (mRingtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveSoundWithPermission(PERMISSION_RINGTONE, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_RINGTONE, itemIndex);
                    }
                }
                return true;

            case 2:
                if (mNotificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveSoundWithPermission(PERMISSION_NOTIFICATION, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION, itemIndex);
                    }
                }
                return true;

            case 3:
                if (mAlarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveSoundWithPermission(PERMISSION_ALARM, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_ALARM, itemIndex);
                    }
                }
                return true;

            case 4:
                if (mShareEnabled)
                {
                    intent = null;

                    if (mPlaylist != null)
                    {
                        AudioItem audioItem = mPlaylist.getItem(itemIndex);

                        if (audioItem != null)
                        {
                            // Share text comes from describeTrack; an empty result falls back to
                            // "listening to" with the app name.
                            String message = describeTrack(audioItem);
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, mAccentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                return true;

            // Track info only stores the item and shows the progress dialog; onPrepareDialog then
            // starts the matching lookup.
            case 6:
                if (mPlaylist != null)
                {
                    AudioItem audioItem = mPlaylist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLive();
                        mGettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // Queues a download that also plays: the play intent names the track, list id, manager
            // prefix and title, and carries a PendingIntent to reload the saved playlist file.
            case 11:

                if (mPlaylist != null)
                {
                    AudioItem audioItem = mPlaylist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist playlist = mPlaylist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.cyvivan.bolaaremusic.app.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio596388_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio596388_PlaylistManager.createLoadIntent(this,
                                "Audio596388_playlist.json");
                        playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);

                        if (pendingIntent != null)
                        {
                            // A bound cache service gets the download directly; otherwise the
                            // cache service is started with a DOWNLOAD intent carrying the same
                            // uri, autoplay flag and PendingIntent.
                            if (mCacheService != null)
                            {
                                mCacheService.enqueueDownload(
                                        audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", true);
                                cacheIntent.putExtra(
                                        "com.cyvivan.bolaaremusic.app.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            // Download without playing; live and uncacheable items are skipped, as in the
            // queue-and-play case.
            case 12:

                if (mPlaylist != null)
                {
                    AudioItem audioItem = mPlaylist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                    {
                        if (mCacheService != null)
                        {
                            mCacheService.requestDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;

            // Cancelling needs the bound cache service; without it this does nothing.
            case 13:
            {
                if (mPlaylist != null && mCacheService != null)
                {
                    AudioItem audioItem = mPlaylist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        mCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }

            case 14:
            case 15:
                playTrack(itemIndex);
                eventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop apply only when the service is on this list and the chosen row is its
            // current track; other rows are ignored.
            case 16:
                boolean canStop = false;

                if (mService != null && mPlaylist != null &&
                    mPlaylist.isSamePlaylist(mService.getPlaylist()) && mPlaylist.isCurrentIndex(itemIndex))
                {
                    canStop = true;
                }

                if (canStop)
                {
                    mService.startIndex = 0;
                    mService.setAutoStart(false);
                    intent = new Intent(mService.getPauseAction(), null,
                        this, mService.getClass());
                    startService(intent);
                }
                return true;

            case 17:
                canStop = false;

                if (mService != null && mPlaylist != null &&
                    mPlaylist.isSamePlaylist(mService.getPlaylist()) && mPlaylist.isCurrentIndex(itemIndex))
                {
                    canStop = true;
                }

                if (canStop)
                {
                    mService.startIndex = 0;
                    mService.setAutoStart(false);
                    intent = new Intent(mService.getStopAction(), null,
                        this, mService.getClass());
                    startService(intent);
                }
                return true;

            case 18:
                boolean refresh = false;

                // Restarting the current track seeks to 0 and clears its stored progress; for
                // another row only the stored progress is cleared, and only when the cache service
                // is bound. The rows redraw when either happened.
                if (mService != null && mPlaylist != null)
                {
                    if (mPlaylist.isSamePlaylist(mService.getPlaylist()) && mPlaylist.isCurrentIndex(itemIndex))
                    {
                        mService.startIndex = 0;
                        mService.setAutoStart(false);
                        mService.seekTo(0);
                        if (mCacheService != null)
                        {
                            mCacheService.setProgress(mPlaylist.getUri(itemIndex), 0);
                        }
                        refresh = true;
                    }
                    else
                    {
                        if (mCacheService != null)
                        {
                            mCacheService.setProgress(mPlaylist.getUri(itemIndex), 0);
                            refresh = true;
                        }
                    }

                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deleting the cached copy goes to the bound service, or through a DELETE intent when
            // it is not bound.
            case 19:
                if (mPlaylist != null)
                {
                    AudioItem audioItem = mPlaylist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        if (mCacheService != null)
                        {
                            mCacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (mShareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable lists; a progress request made before the
        // menu existed is shown now.
        if (mNeedRefreshAction)
        {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mProgressActive)
            {
                showRefreshAction();
            }
        }
        else
        {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to a base-class overload with the inflater and menu already prepared.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu subMenu;
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // Checks the radio item that matches the stored shuffle mode each time the menu is
                // shown.
                int shuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(shuffleMode);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // Repeat defaults to the off item; only ONE_TRACK and ALL_TRACKS select another.
                int repeatMode = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case ONE_TRACK:
                        repeatMode = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatMode = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(repeatMode);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The mode is applied and then handled is set false, so the base class also receives
            // the item.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item goes to the base class
                // instead.
                if (mPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (mPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (mPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.refresh:
                // Saves position first, then asks the manager to expand; the result arrives as a
                // PLAYLIST_EXPANDED broadcast.
                savePlaylistState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (mService != null)
                {
                    Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
            {
                String message = "";

                // Sharing prefers the service's track: title "Song" with url "u" gives "listening
                // to Song" followed by " u"; the idle no_track title is left out, and without a
                // service track the local current item is described instead.
                if (mService != null && mService.hasTrack())
                {
                    String title = mService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = mService.getCurrentItem();
                    if (item2 != null && item2.hasUrl())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                }
                else if (mPlaylist != null && mPlaylist.currentIndex() != -1)
                {
                    message = describeTrack(mPlaylist.getCurrentItem());
                }
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, mAccentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }

        return true;
    }

    private void updatePlayPauseButtons(boolean showPauseButton)
    {
        // The pause button shows only when asked for and the service plays this list; in every
        // other case the play button shows, so exactly one of the two is visible.
        if (showPauseButton && isPlayingPlaylist())
        {
            showPauseButton = true;
        }
        else
        {
            showPauseButton = false;
        }

        if (mPlayButton == null)
        {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null)
        {
            if (showPauseButton)
            {
                mPlayButton.setVisibility(View.GONE);
            }
            else
            {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null)
        {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null)
        {
            if (showPauseButton)
            {
                mPauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshPlaybackUi()
    {
        // Everything depends on the seek bar: without one, neither the title nor the buttons are
        // updated here.
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null)
        {
            if (mService != null && isPlayingPlaylist())
            {
                mSeekBar.setEnabled(true);

                if (mService.hasTrack())
                {
                    // The seek bar's range is the track duration, so progress values are positions
                    // in the same unit the service reports.
                    int max = mService.getDuration();
                    mSeekBar.setMax(max);

                    // The service title is pulled only when no title view is cached or the text is
                    // empty or the idle no_track text, so newer broadcast text is not overwritten.
                    if (mTrackTitleText == null || mStatusText == null ||
                            mStatusText.equals(getString(R.string.no_track)))
                    {
                        String title = mService.getTitle();
                        setTrackTitle(title);
                    }

                    String time;
                    int position = mService.getPosition();
                    if (position != -1)
                    {
                        mSeekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    }
                    else
                    {
                        mSeekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    int length = mService.getDuration();
                    if (length != -1)
                    {
                        time = TimeFormat.format(length);
                    }
                    else
                    {
                        time = "0:00";
                    }
                    setTotalTime(time);

                    // Position updates start only while playing; mSeekRunnable reschedules itself
                    // each second from then on.
                    if (mService.isPlaying())
                    {
                        mSeekBar.postDelayed(mSeekRunnable, 1000);
                    }
                }
                else
                {
                    mSeekBar.setProgress(0);
                }

                // A new listener replaces the old one on each refresh; drags seek only while the
                // service plays this list, but the time text follows the thumb either way.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && mService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                mService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                boolean isPlaying = mService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else
            {
                // Idle state: disabled bar at 0, play button, 0:00 times, the no_track title, and
                // the time text held visible.
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();

                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private Runnable mSeekRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The loop ends when the service is gone, the seek bar has been dropped, or playback
            // is no longer running.
            if (mService == null)
            {
                return;
            }

            if (mSeekBar != null)
            {
                int currentMillisecs = mService.getPosition();
                // A position of -1 is shown as 0:00.
                if (currentMillisecs != -1)
                {
                    mSeekBar.setProgress(currentMillisecs);
                    setCurrentTime(TimeFormat.format(currentMillisecs));
                }
                else
                {
                    mSeekBar.setProgress(currentMillisecs);
                    setCurrentTime("0:00");
                }

                if (mService.isPlaying())
                {
                    mSeekBar.postDelayed(mSeekRunnable, 1000);
                }
            }
        }
    };

    private void refreshList()
    {
        if (mRecyclerView == null)
        {
            return;
        }

                // If the adapter doesn't exist, create one.  Otherwise, refresh it.

        if (mRecyclerView.getAdapter() == null)
        {
            mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                mPlaylist, R.layout.audio_list_row_audio596388));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(mPlaylist);
            }
        }

            // Restore the position of the list as the user most recently left it.

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Scrolls back to the first fully visible row stored by savePlaylistState, or to row 0
        // when none was stored.
        if (prefs != null)
        {
            int firstVisibleItem = prefs.getInt(PREF_LIST_INDEX, 0);
            if (mLayoutManager != null)
            {
                mLayoutManager.scrollToPosition(firstVisibleItem);
            }
        }
        // Without a list or service the auto-play flags stay set, so onServiceConnected can act on
        // them later.
        if (mPlaylist == null || mService == null)
        {
            return;
        }
        // Same rule as in onServiceConnected: an explicit track wins, and playback starts only
        // while the service is preparing or paused on a different list.
        if (mAutoPlayTrack >= 0)
        {
            boolean isSamePlaylist = mPlaylist.isSamePlaylist(mService.getPlaylist());

            if (mService.isPreparing() || (mService.isPaused() && !isSamePlaylist))
            {
                playTrack(mAutoPlayTrack);
            }
            mAutoPlayTrack = -1;
        }
        else
        {
            if (!mAutoPlay)
            {
                return;
            }

            boolean isSamePlaylist = mPlaylist.isSamePlaylist(mService.getPlaylist());

            if (mService.isPreparing() || (mService.isPaused() && !isSamePlaylist))
            {
                playTrack(0);
            }
        }
        mAutoPlay = false;
    }

    private boolean isCached(String path)
    {
        // True only with the cache service bound, a non-empty path, and a file present at the path
        // the service maps it to.
        return mCacheService != null && path != null && path.length() > 0
            && new File(mCacheService.getCachePath(path)).exists();
    }

    /**
     * Reconciles cache states with the files on disk and with the current playback in the
     * background; onPostExecute redraws the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Assigned before execute; the background code reads the activity's fields through it.
         */
        Audio596388 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.mPlaylist;
            boolean cacheChanges = false;

            if (playlist != null && activity.mCacheService != null)
            {
                // Both flags are read once per run; a completed entry stays completed only while
                // isStorageAvailable() is true and its file exists.
                boolean wifi = NetworkUtils.isStorageAvailable();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();

                // The service field is read once, as onDestroy may clear it while this runs.
                AudioService audioService = activity.mService;
                if (audioService != null)
                {
                    // The service's current item is compared only when it plays this list;
                    // otherwise the empty item matches no row.
                    boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

                    AudioItem currentItem;

                    if (sameAsService)
                    {
                        currentItem = audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    int count = playlist.size();
                    cacheChanges = false;

                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // items.
                    for (int j = 0; j < count && !isCancelled(); j++)
                    {
                        AudioItem item = playlist.getItem(j);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isSameItem = item.isSameAs(currentItem);

                        if (activity.mCacheService.isDownloaded(uri))
                        {
                            CacheItem cacheItem = activity.mCacheService.getCacheItem(uri);
                            // Completed entries lose that mark when the file is gone or storage is
                            // unavailable; DOWNLOADED entries are promoted to completed when the
                            // file is there, or reset to NONE.
                            if (cacheItem.completed)
                            {
                                if (!(wifi && activity.isCached(cacheItem.fileName)))
                                {
                                    activity.mCacheService.setCompleted(uri, false);
                                    cacheChanges = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (wifi && activity.isCached(cacheItem.fileName))
                                {
                                    activity.mCacheService.setCompleted(uri, true);
                                }
                                else
                                {
                                    activity.mCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                cacheChanges = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A queued item is requested when downloads are allowed; a row marked
                            // PLAYING or STREAMING that is not the service's current track is set
                            // to STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLive())
                                {
                                    activity.mCacheService.requestDownload(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!sameAsService || !isSameItem))
                            {
                                activity.mCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                cacheChanges = true;
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused.
                        if (sameAsService && isSameItem)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    activity.mCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.mCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                cacheChanges = true;
                            }
                            else if (audioService.isPaused())
                            {
                                activity.mCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                cacheChanges = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service, only the file checks run; no playback states are
                    // changed.
                    int count = playlist.size();
                    cacheChanges = false;

                    for (int j = 0; j < count && !isCancelled(); j++)
                    {
                        AudioItem audioItem = playlist.getItem(j);
                        if (audioItem == null)
                        {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (!activity.mCacheService.isDownloaded(uri))
                        {
                            continue;
                        }

                        CacheItem cacheItem = activity.mCacheService.getCacheItem(uri);
                        if (cacheItem.completed)
                        {
                            if (wifi && activity.isCached(cacheItem.fileName))
                            {
                                continue;
                            }
                            activity.mCacheService.setCompleted(uri, false);
                        }
                        else
                        {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                            {
                                continue;
                            }
                            if (wifi && activity.isCached(cacheItem.fileName))
                            {
                                activity.mCacheService.setCompleted(uri, true);
                            }
                            else
                            {
                                activity.mCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        cacheChanges = true;
                    }
                }
            }
            else if (activity.mPlaylist != null)
            {
                AudioCacheService service = activity.mCacheService;
            }

            return new Boolean(cacheChanges);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean changed = (Boolean) obj;
            // Redraws only when a state changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.mRecyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes live in this named file, kept apart from getPreferences.
        SharedPreferences prefs = getSharedPreferences(
            "com.cyvivan.bolaaremusic.app.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // With preferences available, the mode is the stored name or SEQUENTIAL; valueOf
            // throws IllegalArgumentException on an unknown name. The fallbacks below apply only
            // when getSharedPreferences returns null.
            String modeString = prefs.getString(PREF_PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode == null)
        {
            if (mPlaylist != null)
            {
                mode = mPlaylist.shuffleMode;
            }
            else if (mService != null)
            {
                mode = mService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // The same scheme as getShuffleMode, with OFF as the default stored name.
            String modeString = prefs.getString(PREF_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (mode == null)
        {
            if (mPlaylist != null)
            {
                mode = mPlaylist.repeatMode;
            }
            else if (mService != null)
            {
                mode = mService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (mPlaylist != null)
        {
            // Shuffling the local list happens at once; the service's list gets the same mode.
            mPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                mPlaylist.shuffle();
            }
        }
        
        Playlist serviceList = null;

        if (mService != null)
        {
            serviceList = mService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // A service list that matches mPlaylist is not shuffled a second time here.
                if (mPlaylist == null || !serviceList.matches(mPlaylist))
                {
                    serviceList.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the next getShuffleMode call reads the new mode.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (mService != null)
        {
            // The service, the local list, the indicator and the stored preference all receive the
            // new mode.
            mService.setRepeatMode(mode);
        }
        if (mPlaylist != null)
        {
            mPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void updateIndicators()
    {
        // Both indicators are redrawn from the stored modes.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int color;

            // Shuffle uses mPrimaryColor and sequential mSecondaryColor with the plain shuffle
            // icon; the SHUFFLE case keeps whatever icon is set.
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = mSecondaryColor;
                    break;

                case SHUFFLE:
                    color = mPrimaryColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int color;

            // ONE_TRACK shows the repeat-one icon, the others the plain repeat icon. The final
            // setColorFilter replaces any filter set in the switch, so ALL_TRACKS ends tinted with
            // mPrimaryColor.
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = mSecondaryColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = mPrimaryColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    color = mPrimaryColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackTitle(String title)
    {
        // The text is stored even when no title view exists, so refreshPlaybackUi and the
        // receivers can still compare against it.
        mStatusText = title;

        if (mTrackTitleText == null)
        {
            mTrackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (mTrackTitleText != null)
        {
            mTrackTitleText.setText(title);
        }
    }

    private void setCurrentTime(String time)
    {
        // The view is looked up once and cached; a missing view makes the call do nothing.
        if (mCurrentTime == null)
        {
            mCurrentTime = (TextView) findViewById(R.id.time_current);
        }
        if (mCurrentTime != null)
        {
            mCurrentTime.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (mTotalTimeText == null)
        {
            mTotalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (mTotalTimeText != null)
        {
            mTotalTimeText.setText(time);
        }
    }

    private void resetSeekBar()
    {
        if (mSeekBar == null)
        {
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (mSeekBar != null)
        {
            mSeekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink()
    {
        if (mBlinker != null)
        {
            mBlinker.start();
        }
    }

    private void startTimeBlink()
    {
        // Stops the blinking and leaves the time visible, so it cannot be stuck hidden mid-blink;
        // nothing happens before the time view is cached.
        if (mBlinker != null && mCurrentTime != null)
        {
            mBlinker.stop();
            mCurrentTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the time text between visible and invisible; startBlink starts the ticks
     * while paused.
     */
    private Blinker mBlinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (mCurrentTime != null)
            {
                if (mShowTime)
                {
                    mCurrentTime.setVisibility(View.VISIBLE);
                }
                else
                {
                    mCurrentTime.setVisibility(View.INVISIBLE);
                }
                mShowTime = !mShowTime;
            }
        }
    });

    private void playTrack(int position)
    {
        if (mPlaylist != null)
        {
            // The local index moves first, so the highlighted row changes even when no service is
            // available.
            mPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        AudioItem trackItem = null;

        if (adapter != null)
        {
            trackItem = (AudioItem) adapter.getItem(position);
        }

        // Playback needs both the adapter item at that position and a service reference.
        if (trackItem == null || mService == null)
        {
            return;
        }

        mService.setPlaylist(mPlaylist);
        mService.startIndex = 0;
        mService.setAutoStart(false);

        Intent intent = new Intent(mService.getPlayAction(), null,
            this, mService.getClass());
        intent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", position);
        startService(intent);

        // The cached title view is dropped, so the next refresh looks it up and pulls the new
        // title.
        mTrackTitleText = null;

        // Without a bound service, the play intent is also used to bind; onServiceConnected then
        // refreshes the UI.
        if (!mServiceBound)
        {
            mBindingInProgress = true;
            bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        refreshPlaybackUi();
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        // Before Android M no write-settings grant exists, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private void requestWriteSettingsPermission(final int type, final int index)
    {
        // The request is recorded before the dialog, so onActivityResult can resume it after the
        // settings screen.
        mPendingRequestCode = type;
        mPendingItemIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface di, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        mPendingRequestCode = -1;
                        mPendingItemIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings page for this package; the answer comes
                        // back through onActivityResult with REQUEST_CHANGE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                        break;

                    default:
                        mPendingRequestCode = -1;
                        mPendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                mPendingRequestCode = -1;
                mPendingItemIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            listener, onCancelListener);
    }

    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        // One listener serves both buttons; its which argument tells OK from cancel.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    private void saveSoundWithPermission(final int requestCode, final int itemIndex)
    {
        mPendingRequestCode = requestCode;
        mPendingItemIndex = itemIndex;

        // Storage access is needed before SetRingtoneService runs; with it granted, the sound is
        // set at once and the pending fields cleared.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When Android asks for a rationale, a dialog explains first and OK requests the
            // permission; otherwise the request goes straight out with the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface di, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                mPendingRequestCode = -1;
                                mPendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio596388.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    mPendingRequestCode);
                                break;

                            default:
                                mPendingRequestCode = -1;
                                mPendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        mPendingRequestCode = -1;
                        mPendingItemIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, onCancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case PERMISSION_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            mPendingRequestCode = -1;
            mPendingItemIndex = -1;
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // No TelephonyManager counts as telephony; e.g. a device reporting PHONE_TYPE_NONE returns
        // false.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtone(int index, int type)
    {
        String storageState = Environment.getExternalStorageState();

        // The external storage must be mounted; the toast names the sound type through
        // getSoundTypeName.
        if (!Environment.MEDIA_MOUNTED.equals(storageState))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (mPlaylist != null)
        {
            AudioItem item = null;
            if (mPlaylist.isValidIndex(index))
            {
                item = mPlaylist.getItem(index);
            }
            if (item != null)
            {
                // Live streams cannot become a ringtone, notification or alarm sound.
                if (item.type.isLive())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }

                // The item, audio folder and sound type go to SetRingtoneService, which reports
                // back with RINGTONE_SET or ERROR broadcasts.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                intent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void showRefreshAction()
    {
        // With the menu item present, its action view is expanded and the flag cleared; otherwise
        // the flag keeps the request for onCreateOptionsMenu.
        boolean makeActive = true;
        if (mRefreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(mRefreshMenuItem);
            makeActive = false;
        }
        mProgressActive = makeActive;
    }

    private void hideRefreshAction()
    {
        if (mRefreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(mRefreshMenuItem);
        }
        mProgressActive = false;
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.cyvivan.bolaaremusic.app.Audio596388.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio596388_PlaylistManager.class);

        // The builder carries only the key, modes and id; it is stored as the manager's last
        // playlist before the EXPAND request is sent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio596388/playlist_1029295_711371_596388";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio596388_PlaylistManager.setLastPlaylist(builder.build());

        // The manager gets resource ids rather than data, plus the JSON file name and a request to
        // save after expanding.
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596388_track_files);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596388_track_titles);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596388_track_descriptions);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596388_track_types);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio596388_playlist.json");
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The progress stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
        showRefreshAction();
    }

    private void savePlaylistState()
    {
        if (mLayoutManager != null)
        {
            // NO_POSITION, as with an empty list, is stored as row 0.
            int firstVisibleItem = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
            {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, firstVisibleItem);
                    if (mPlaylist != null)
                    {
                        // Player state and current index are stored only when a list exists.
                        editor.putString(PREF_PLAYER_STATE, mPlaylist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, mPlaylist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.cyvivan.bolaaremusic.app.Audio596388.PlaylistManager.action.SAVE", null,
            this, Audio596388_PlaylistManager.class);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio596388_playlist.json");
        // The list reaches the manager through setLastPlaylist, set before the service is started
        // rather than sent in the intent.
        Audio596388_PlaylistManager.setLastPlaylist(mPlaylist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.cyvivan.bolaaremusic.app.Audio596388.PlaylistManager.action.LOAD", null,
            this, Audio596388_PlaylistManager.class);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio596388_playlist.json");
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes
        // PlaylistManagerReceiver start an expansion.
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private String getSoundTypeName(int type)
    {
        int resId = 0;
        // Only the three RingtoneManager types map to names; any other value throws
        // IllegalArgumentException.
        switch (type)
        {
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

        return getString(resId);
    }

    private void showToast(String message)
    {
        // Empty or null messages are ignored; otherwise the shared toast gets the new text and is
        // shown again.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int secondaryColor)
    {
        int primaryColor = secondaryColor;
        int themeResId;

        // White means no color was given: primary is derived from the toolbar theme's foreground;
        // with no theme attribute, mPrimaryColor keeps its previous value.
        if (primaryColor == Color.WHITE)
        {
            themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                primaryColor = ThemeUtils.getThemeForegroundColor(this, themeResId);
                primaryColor = ThemeUtils.getPrimaryColor(primaryColor);
                mPrimaryColor = primaryColor;
            }
        }
        else
        {
            mPrimaryColor = primaryColor;
        }

            // Secondary color applies to toolbar elements of content view

        mSecondaryColor = mPrimaryColor;

        themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            int themeColor = ThemeUtils.getThemeForegroundColor(this, themeResId);
            mSecondaryColor = ThemeUtils.getSecondaryColor(themeColor, mPrimaryColor);
        }

        // Transport buttons, title and times take the primary tint, shuffle and repeat the
        // secondary; updateIndicators later retints the indicators per mode.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(mPrimaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(mPrimaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTxt = (TextView) findViewById(R.id.track_title);

        if (trackTitleTxt != null)
        {
            trackTitleTxt.setTextColor(mPrimaryColor);
        }

        TextView timeCurrentTxt = (TextView) findViewById(R.id.time_current);

        if (timeCurrentTxt != null)
        {
            timeCurrentTxt.setTextColor(mPrimaryColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null)
        {
            prevImage.setColorFilter(mPrimaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null)
        {
            nextImage.setColorFilter(mPrimaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            shuffleImage.setColorFilter(mSecondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            repeatImage.setColorFilter(mSecondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalTxt = (TextView) findViewById(R.id.time_total);
        if (timeTotalTxt != null)
        {
            timeTotalTxt.setTextColor(mPrimaryColor);
        }
    }

    /**
     * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". A remote item adds a
     * space and its uri. A non-empty result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item)
    {
        String message = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                }

                // Present parts are joined with ", " inside parentheses, e.g. album "B" and year
                // "1999" alone give "Song (B, 1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasUrl())
                {
                    message = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    message = title;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                message = item.uri;
            }
        }

        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Handles the manager's replies: a loaded or expanded list replaces mPlaylist and is shown, a
     * missing file starts an expansion, and an error only hides the refresh progress.
     * PLAYLIST_SAVED is registered for but has no branch.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean activePlaylist;

            if ("com.cyvivan.bolaaremusic.app.Audio596388.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before mPlaylist is replaced: true when the service has no list or is
                // on the same playlist as the old one.
                activePlaylist = (mService != null &&
                        (mService.getPlaylist() == null ||
                        mService.getPlaylist().isSamePlaylist(mPlaylist)));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist playlist = Audio596388_PlaylistManager.getLastPlaylist();

                if (playlist != null)
                {
                    mPlaylist = playlist;
                    // The stored modes override those saved with the loaded list.
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    adoptPlaylist(mPlaylist);
                    refreshList();
                    updateIndicators();
                    // The adopted list is saved back through the manager right after loading.
                    savePlaylist();

                    // The service gets the new list only if it had none or was already on this
                    // playlist.
                    if (activePlaylist)
                    {
                        mService.setPlaylist(mPlaylist);
                        mService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    if (mService != null && isPlayingPlaylist()
                            && mService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        startBlink();
                    }
                }
            }
            else
            if ("com.cyvivan.bolaaremusic.app.Audio596388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else
            if ("com.cyvivan.bolaaremusic.app.Audio596388.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                activePlaylist = (mService != null &&
                        (mService.getPlaylist() == null ||
                        mService.getPlaylist().isSamePlaylist(mPlaylist)));

                // Same flow as a load, except nothing is saved here; the expand request already
                // asked for a save.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist playlist = Audio596388_PlaylistManager.getLastPlaylist();

                if (playlist != null)
                {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    adoptPlaylist(mPlaylist);
                    refreshList();
                    updateIndicators();
                    if (activePlaylist)
                    {
                        mService.setPlaylist(mPlaylist);
                        mService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else
            if ("com.cyvivan.bolaaremusic.app.Audio596388.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String info = intent.getStringExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.STATUS");

                if (info != null)
                {
                    // The status extra is an enum name; only ERROR_EXPANDING changes the screen,
                    // by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(info);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void adoptPlaylist(Playlist playlist)
    {
        // Gives a new copy of the list to the service while keeping the track that is playing; a
        // service on another playlist keeps its list.
        if (mService != null && playlist != null)
        {
            Playlist servicePlaylist = mService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // Callers have already set mPlaylist to playlist, so this tests whether the
                // service's list matches the new copy.
                if (!servicePlaylist.matches((Object) mPlaylist))
                {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }

                    // The service list's index is reused when its item is the service's current
                    // item; otherwise the current item is searched in the new copy, first as an
                    // item then by uri. E.g. service index -1 with the track at row 5 of the copy
                    // gives index 5.
                    int currentIndex = servicePlaylist.currentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(
                        servicePlaylist.getItem(currentIndex), mService.getCurrentItem()))
                    {
                        AudioItem item = mService.getCurrentItem();
                        if (item != null)
                        {
                            currentIndex = playlist.indexOf(item);
                            if (currentIndex == -1)
                            {
                                currentIndex = playlist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(currentIndex))
                    {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The copy takes the service's player state, so rows show playing or paused
                // correctly.
                playlist.playerState = mService.getPlayerState();
            }
            mService.setPlaylist(playlist);
            mService.startIndex = 0;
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
    }

    /**
     * Ignores every player broadcast unless the service plays this list, then updates title,
     * buttons, seek bar and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.cyvivan.bolaaremusic.app.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.STATE");
                intent.getIntExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);

                // valueOf throws when the extra is missing or not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state)
                {
                    case Preparing:
                        if (mService != null)
                        {
                            setTrackTitle(mService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (mSeekBar != null)
                        {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the seek bar and shows play; a real title is blanked, and the
                    // idle no_track text is left alone.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        if (mStatusText != null &&
                            !mStatusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing runs a full refresh, which also restarts the once-a-second seek
                    // updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;

                    // Paused shows the play button and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, so the playing row's marker follows the
                // service.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.cyvivan.bolaaremusic.app.broadcast.POSITION_CHANGED".equals(action))
            {
                if (mSeekBar != null)
                {
                    // A missing position extra reads as 0.
                    int currentPosition = intent.getIntExtra("com.cyvivan.bolaaremusic.app.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                }
            }
            else
            if ("com.cyvivan.bolaaremusic.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track text; while stopped with a real title on screen,
                // the title is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (mService != null && mService.getPlayerState() == AudioService.PlayerState.Stopped
                        && mStatusText != null
                        && !mStatusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else
            if (!"com.cyvivan.bolaaremusic.app.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cyvivan.bolaaremusic.app.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
}
