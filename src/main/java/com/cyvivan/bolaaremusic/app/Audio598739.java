/*
 * Runs one audio playlist screen: a scrolling list of tracks with play, pause, previous, next,
 * shuffle, repeat and seek controls. It binds to a player service and a cache service in onStart
 * and unbinds in onStop, keeping its own Playlist in step with the one the player service holds,
 * and redraws the controls from local broadcasts the player sends. The playlist is either built at
 * once from resource arrays or loaded and expanded by a separate manager service, whose results
 * also come back as local broadcasts. A per-track context menu offers track details, sharing and
 * setting the track as a ringtone, notification or alarm sound once the needed permissions are
 * granted; its selection handler also covers cache downloads and playback commands.
 */
package com.cyvivan.bolaaremusic.app;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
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

import com.cyvivan.bolaaremusic.app.AudioService.PlayerState;
import com.cyvivan.bolaaremusic.app.Playlist.AdvanceReason;
import com.cyvivan.bolaaremusic.app.Playlist.RepeatMode;
import com.cyvivan.bolaaremusic.app.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and for playlist rows. It also fills the
 * per-row context menu, whose group id encodes the action and whose item id carries the row
 * position.
 */
public class Audio598739 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 until onCreate looks up the app name resource; share texts fall back to that app name
     * when a track gives nothing to describe.
     */
    int appTitleId = -1;
    /**
     * Holds a ringtone request across the explanation dialog, the system permission prompt and the
     * write-settings screen. The code (1, 2 or 3) picks ringtone, notification or alarm, and
     * permissionRequestType carries the playlist position despite its name. -1 in both means
     * nothing is pending, and every outcome path resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Created on first use and then reused, so a new message replaces the text of the one Toast
     * instead of building another.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Starting tints for the controls; applyToolbarColors overwrites both in onCreate and again
     * when a toolbar swatch arrives. activeColor tints play, pause, previous, next and the time
     * and title texts, while inactiveColor tints the shuffle and repeat indicators when those
     * modes are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set to true in onServiceConnected and to false on a service disconnect or in onStop; while
     * it is true, playTrack refreshes the UI directly instead of binding again.
     */
    private boolean serviceConnected = false;
    /**
     * Set whenever a bind to the player service is issued and cleared only in onStop, so onStart
     * does not issue a second bind while the first is pending or connected.
     */
    private boolean bindingInProgress = false;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string to decide whether a newer title may
     * overwrite it.
     */
    private String statusText;
    /**
     * These switches gate the context menu entries and the share item of the options menu; none of
     * them is reassigned anywhere in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Created and started each time the cache service connects, and cancelled in onStop.
     */
    private Audio598739.CacheSyncTask cacheSyncTask;
    /**
     * Visibility to apply on the next blinker tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    private int swatchColor;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread; the track info lookup callbacks use it before touching views.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time label between visible and invisible, which makes the time
     * flash while the player is paused; stopBlinking stops it and leaves the label visible.
     */
    private Blinker blinker = new Blinker(
            new Runnable()
            {
                @Override
                public final void run()
                {
                    // Does nothing until the current-time view has been looked up by
                    // setCurrentTime.
                    if (currentTimeView != null)
                    {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );
    /**
     * Updates the seek bar and elapsed-time label from the player position, then re-posts itself
     * one second later for as long as the service reports playing. The loop therefore ends by
     * itself on pause or stop, and refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
                if (seekBar != null)
                {
                    // -1 means the player has no position yet, and the label then shows 0:00.
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormat.format(currentPos));
                    }
                    else
                    {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    /**
     * Once the player service is bound, this reconciles the activity's playlist with the service's
     * playlist and then starts any track that was requested at launch.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef; the result may be null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;
            refreshPlayerUi();
            // Reconnecting to a paused track of this playlist restarts the flashing time label.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == PlayerState.Paused && blinker != null)
                blinker.start();
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null)
                {
                    // A service with an empty playlist takes this activity's playlist, starting at
                    // index 0 without auto-start. A service holding a different, non-empty
                    // playlist matches neither branch and keeps playing it.
                    if (servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // The service already plays this playlist, so the activity adopts the
                        // service's instance and shows it in the list; both then share one object
                        // for the current index and player state.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // A service with no playlist at all also takes this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // Read after the branches above, so it reflects whichever playlist the service
                // holds now.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isPreparing() || (isPaused() &&
                // !isSamePlaylist). A paused service that already holds this playlist is left
                // alone, while a preparing service always allows the pending auto-play.
                boolean canAutoPlay = audioService.isPreparing() || audioService.isPaused() && !isSamePlaylist;
                // A launch-time track index wins over the plain auto-play flag. Each is cleared
                // after one attempt, whether or not it played, so a later reconnect does not
                // replay it; for example autoPlayIndex 2 with canAutoPlay false plays nothing and
                // becomes -1.
                if (autoPlayIndex >= 0)
                {
                    if (canAutoPlay) playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from the saved preferences whether or not a playlist
            // exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceConnected = false;
        }
    };
    /**
     * True when the track arrays need the playlist manager to load or expand them; it is restored
     * from the instance state and checked in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from the notification; the first track is then
     * played once a playlist and the service are both available.
     */
    private boolean autoPlayPending;
    /**
     * Recorded in onCreate only.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1 for none; it is cleared after one
     * attempt.
     */
    private int autoPlayIndex = -1;
    private boolean retainingConfig;
    private Playlist playlist;
    /**
     * Non-null only while the cache service is bound; when it is null, most context menu cache
     * actions fall back to intents sent to the cache service.
     */
    private AudioCacheService cacheService;
    /**
     * Holds what bindService returned in onStart, so a failed bind leaves it false and the next
     * onStart tries again; onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheApi cacheRequest;
    /**
     * On connect, the cache service is pointed at audio_cache.dat and asked to merge
     * Audio598739_cache.dat before the sync task starts checking the cache records of the
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestMerge("Audio598739_cache.dat");
            // The task reaches the activity through its activity field, so the field is set before
            // execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio598739.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // The service reference and the pending cache request belong to the lost
            // connection, so both are dropped.
            cacheBound = false;
            cacheService = null;
            cacheRequest = null;
        }
    };
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu. It is null before the menu is built or after
     * onCreateOptionsMenu removed it, in which case a refresh animation request is remembered in
     * progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Saved in the instance state and replayed by onCreateOptionsMenu, so a refresh started before
     * the menu existed still animates.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * Contents of the track info dialog; they are saved in the instance state so onPrepareDialog
     * can redraw the dialog after the activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Item whose details are being fetched. It is set when dialog 3 is requested, cleared when the
     * lookup ends or fails, and saved as a parcelable so onCreate can tell that a lookup was under
     * way.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; it is cancelled when dialog 3 is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream url compared in differsFromLastBad: a live stream whose url equals it gets empty
     * stream info instead of a remote lookup. This class only restores and saves it.
     */
    volatile String lastBadHtml;
    /**
     * Views cached on first lookup; onStop clears titleView and seekBar so the next use looks them
     * up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about the material
     * theme.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * Builds the share text for an item. For example, title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)", followed by a space and the url when the item has one. Without
     * a title the url alone is used. A non-empty result is wrapped in listening_to.
     */
    private String describeItem(AudioItem item)
    {
        // Stays empty for a null item or for one with neither title nor uri, which the callers
        // treat as nothing to share.
        String itemDesc = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean useArtist = artist != null && artist.length() > 0;
                boolean useAlbum = album != null && album.length() > 0;
                boolean useYear = year != null && year.length() > 0;
                // Fields join with ", " in the order artist, album, year, skipping empty ones; for
                // example title "Song", album "B" and year "2001" without an artist give "Song (B,
                // 2001)".
                if (useArtist || useAlbum || useYear)
                {
                    title = title + " (";
                    if (useArtist)
                    {
                        title = title + artist;
                        if (useAlbum) title = title + ", " + album;
                        if (useYear) title = title + ", " + year;
                    }
                    else if (useAlbum)
                    {
                        title = title + album;
                        if (useYear) title = title + ", " + year;
                    }
                    else if (useYear) title = title + year;
                    title = title + ")";
                }
                // The uri is appended only when hasUrl says so, after a separating space.
                if (item.hasUrl())
                {
                    if (title.length() > 0) title = title + " ";
                    title = title + item.uri;
                }
                itemDesc = title;
            }
            else
            {
                // Without a title, the uri is used on its own when it is non-empty. It is checked
                // by length rather than by hasUrl and has no parenthesised details.
                String url = item.uri;
                if (url != null && url.length() > 0) itemDesc = item.uri;
            }
        }
        return itemDesc.length() > 0 ? getString(R.string.listening_to, itemDesc) : "";
    }

    /**
     * Completes a ringtone request once external storage may be written. The request is stored in
     * the permission fields first, because the dialog callbacks and onRequestPermissionsResult
     * read it from there rather than from parameters. When the permission is already granted,
     * setRingtoneFromTrack runs at once; otherwise the system prompt is shown, preceded by an
     * explanation dialog when Android asks for a rationale.
     */
    private void ensureStoragePermissionThenSet(int requestCode, int pos)
    {
        permissionRequestCode = requestCode;
        permissionRequestType = pos;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result starts the permission flow.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // which is -1 for the positive button and -2 for the negative one. Only OK
                        // continues to the system prompt, passing the stored request code so
                        // onRequestPermissionsResult can map it to a type.
                        switch (which)
                        {
                            case -2:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio598739.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                return;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
            else
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
        else
        {
            // Request codes map to ringtone types 1 to 1, 2 to 2 and 3 to 4, matching getTypeName,
            // which rejects type 3.
            switch (requestCode)
            {
                case 1:
                    setRingtoneFromTrack(pos, 1);
                    break;
                case 2:
                    setRingtoneFromTrack(pos, 2);
                    break;
                case 3:
                    setRingtoneFromTrack(pos, 4);
            }
            // Cleared on the direct path too, so a later onActivityResult does not replay this
            // request.
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, with maxAge passed as a
     * maximum age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver expand the playlist from the
     * resource arrays.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent serviceIntent = new Intent("com.cyvivan.bolaaremusic.app.Audio598739.PlaylistManager.action.LOAD", null, this, Audio598739_PlaylistManager.class);
        serviceIntent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio598739_playlist.json");
        serviceIntent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Shows the details dialog for item. The pending lookup fields are cleared at once on the
     * calling thread. The rest runs on the main thread through handler: the progress dialog is
     * removed, the dialog fields are filled and dialog 2 is shown, with its views filled by
     * onPrepareDialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        pendingItem = null;
        pendingTask = null;
        if (handler != null) handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                removeDialog(3);
                String endl = System.getProperty("line.separator");
                String shoutcast;
                // StreamInfo.empty() is compared by reference, so only that shared instance counts
                // as having no stream data.
                if (info != null && info != StreamInfo.empty())
                {
                    // A known song title goes under the item title after a blank line; for item
                    // "Radio" and song "Tune" the title reads Radio, an empty line, then Tune.
                    if (info.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + endl + endl + info.getSongTitle();
                    else trackInfoTitle = item.title;
                    // One line each for status, current and unique listeners, peak, maximum and
                    // bitrate; a status of 0 shows offline and any other value online.
                    shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl + getString(R.string.metadata_peak_listeners, info.peakListeners) + endl + getString(R.string.metadata_max_listeners, info.maxListeners) + endl + getString(R.string.metadata_bitrate, info.bitrate);
                }
                else
                {
                    shoutcast = "";
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcast;
                // Artist, album and year are blanked, so onPrepareDialog hides those sections for
                // stream lookups.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showingTrackInfo is set before showDialog, because onPrepareDialog fills the
                // views only when it is true.
                showDialog(2);
                differsFromLastBad(item.uri);
            }
        });
    }

    /**
     * Drops the references to the running lookup without cancelling the task.
     */
    void stopTrackInfoLookup()
    {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Makes the next details dialog open scrolled to the top.
     */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog()
    {
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever icon the button already has; the other
     * modes reset the shuffle icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
    }

    /**
     * Applies a shuffle mode to both playlists, redraws the indicator and saves the mode under
     * PLAYLIST_MODE, where getShuffleMode reads it. Turning shuffle on reorders the activity's
     * playlist, and the service's playlist is reordered here only when it does not match the
     * activity's. A toast appears only for a non-empty message, and the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean isNew = playlist == null || !servicePlaylist.matches(playlist);
                if (isNew) servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value at once.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * OFF uses the plain icon with the inactive tint; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            switch (repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, redraws the indicator
     * and saves the mode under REPEAT_MODE for getRepeatMode; the toast rule matches
     * setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause shows only while isStarting is true and the
     * service holds this activity's playlist. The buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isStarting)
    {
        boolean isPlaying = isStarting && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
    }

    /**
     * False for a null url, so an item without a url is shown with empty stream info and no remote
     * lookup.
     */
    private boolean differsFromLastBad(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the request as ensureStoragePermissionThenSet does, then after OK opens the system
     * screen that lets this package change system settings, with request code 50. onActivityResult
     * picks the request up again under code 50 and goes on to the storage check only if the
     * permission is held by then.
     */
    private void requestWriteSettingsPermission(int requestCode, int pos)
    {
        permissionRequestCode = requestCode;
        permissionRequestType = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case -2:
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        return;
                    case -1:
                        Intent requestWriteSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        requestWriteSettingsIntent.setData(Uri.parse("package:com.cyvivan.bolaaremusic.app"));
                        startActivityForResult(requestWriteSettingsIntent, 50);
                        return;
                    default:
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the control tints from the toolbar colors. toolbarColor -1 means none was given, and
     * activeColor then comes from the toolbar theme's foreground, or keeps its current value when
     * the theme attribute is missing. inactiveColor starts equal to activeColor and is replaced by
     * a secondary shade from the theme when one exists.
     */
    private void applyToolbarColors(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0)
            {
                int themeId = ThemeUtils.getThemeForegroundColor(this, styleId);
                activeColor = ThemeUtils.getPrimaryColor(themeId);
            }
        }
        else activeColor = toolbarColor;
        inactiveColor = activeColor;
        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0)
        {
            int themeId = ThemeUtils.getThemeForegroundColor(this, styleId);
            int toolbarAccentColor = ThemeUtils.getSecondaryColor(themeId, activeColor);
            inactiveColor = toolbarAccentColor;
        }
        // Text and transport controls take activeColor, and the shuffle and repeat indicators take
        // inactiveColor until setShuffleMode or setRepeatMode tint them per mode.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView currentTrack = (TextView) findViewById(R.id.track_title);
        if (currentTrack != null) currentTrack.setTextColor(activeColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(activeColor);
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(activeColor);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, pos names an item, the
     * item is not a live stream and, for ringtones only, that the device has telephony; each
     * failed check shows a long toast. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the type, and reports back through the broadcasts SetRingtoneReceiver
     * listens for.
     */
    private void setRingtoneFromTrack(int pos, int type)
    {
        String extState = Environment.getExternalStorageState();
        // mounted is the value of Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(extState))
        {
            String msgFormat = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
            Toast.makeText(this, msgFormat, Toast.LENGTH_LONG).show();
        }
        else if (playlist != null)
        {
            AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
            if (item != null)
            {
                if (item.type.isLive())
                {
                    String msgFormat = getString(R.string.unable_to_set_live_stream, getTypeName(type));
                    Toast.makeText(this, msgFormat, Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && type == 1)
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                else
                {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                }
            }
            else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * Plays the row at pos. The activity's playlist index moves first, while the item comes from
     * the adapter, so pos must index the adapter and the playlist alike. Nothing is sent to the
     * player when the adapter has no item there or no service is bound yet.
     */
    private void playTrack(int pos)
    {
        if (playlist != null) playlist.setCurrentIndex(pos);
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(pos) : null;
        if (item != null && audioService != null)
        {
            // The service is handed this playlist before the play intent, so the index in
            // TRACK_INDEX refers to it.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            String playIntentAction = audioService.getPlayAction();
            Intent playIntent = new Intent(playIntentAction, null, this, audioService.getClass());
            playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", pos);
            startService(playIntent);
            // Dropping the cached title view lets the refreshPlayerUi below, or the one after
            // binding, replace the title with the service's title.
            titleView = null;
            // When not connected, the same play intent is used to bind, and onServiceConnected
            // refreshes the UI once the connection exists.
            if (!serviceConnected)
            {
                bindingInProgress = true;
                bindService(playIntent, audioConnection, Service.BIND_AUTO_CREATE);
            }
            else refreshPlayerUi();

        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * Yields audio_event.
     */
    private static String getEventAction()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the RingtoneManager type numbers to display names: 1 ringtone, 2 notification sound, 4
     * alarm sound; 3 and any other value throw IllegalArgumentException.
     */
    private String getTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is stored before the view lookup, so the text survives in the instance state even
     * when the view is absent.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track arrays and save it
     * afterwards. The manager gets a playlist carrying this activity's key, modes and id through
     * setCurrentPlaylist before the service starts. It reports back with PLAYLIST_EXPANDED or an
     * ERROR broadcast with ERROR_EXPANDING, and both stop the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.cyvivan.bolaaremusic.app.Audio598739.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio598739_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio598739/" + "playlist_1029295_711371_598739";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio598739_PlaylistManager.setCurrentPlaylist(builder.build());
        // Resource ids are sent rather than the array contents.
        serviceIntent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio598739_track_files);
        serviceIntent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio598739_track_titles);
        serviceIntent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio598739_track_descriptions);
        serviceIntent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio598739_track_types);
        serviceIntent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio598739_playlist.json");
        serviceIntent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the first call creates the adapter and later calls swap the
     * adapter's playlist. The list then scrolls to the row savePreferences stored, and a pending
     * auto-play is tried as in onServiceConnected. Without a bound service the auto-play fields
     * stay set, so onServiceConnected can use them later.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null)
            {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio598739);
                recyclerView.setAdapter(playlistAdapter);
            }
            else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
            }
            // listIndex lives in this activity's own preferences, unlike the modes, which use the
            // fixed-name file from getPrefs.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }
            if (playlist != null && audioService != null)
            {
                if (autoPlayIndex >= 0)
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Same condition as canAutoPlay in onServiceConnected: a preparing service, or
                    // a paused one holding another playlist.
                    if (audioService.isPreparing() || audioService.isPaused() && !isSamePlaylist) playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                }
                else if (autoPlayPending)
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isPreparing() || audioService.isPaused() && !isSamePlaylist) playTrack(0);
                }
                else return;
                // Reached after either branch, so both auto-play requests are spent; when neither
                // was pending the method returned above.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes are stored in this fixed-name file rather than in the per-activity
     * preferences.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.cyvivan.bolaaremusic.app.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, with OFF when none is stored. valueOf never returns null and
     * throws on an unknown name, so the fallbacks below run only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        if (repeatMode == null)
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = RepeatMode.OFF;
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
     * playlist's player state and current index. Nothing is saved before the layout manager
     * exists.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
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

    /**
     * True only when the service is bound and holds this activity's playlist; the controls and the
     * broadcast receiver act on the service only in that case.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API level 23 the check is skipped and this returns true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Assumes telephony unless a TelephonyManager reports PHONE_TYPE_NONE; a missing manager
     * counts as telephony.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = false;
        return hasTelephony;
    }

    /**
     * progressPending becomes true exactly when the menu item is not there yet; otherwise the
     * action view is expanded now and progressPending is false. For example, a call from onCreate
     * before the menu exists only records the request, and onCreateOptionsMenu calls this again.
     */
    private void startRefreshAnimation()
    {
        if (!(progressPending = refreshMenuItem == null))
            MenuItemCompat.expandActionView(refreshMenuItem);
    }

    /**
     * Also clears any request still waiting for the menu.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * Redraws the player area. When the service holds this playlist, the seek bar is enabled and
     * sized to the track, the title and times are filled, and the one-second updater restarts
     * while playing; otherwise the bar is disabled and everything reads 0:00 and no_track. The
     * seek bar is looked up on every call because onStop clears it.
     */
    private void refreshPlayerUi()
    {
        if ((seekBar = (SeekBar) findViewById(R.id.seekbar)) != null)
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when no title view is cached
                    // (as after onStop or playTrack), nothing was shown yet, or the no_track text
                    // is showing; a now-playing text set by a broadcast is otherwise kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTitle());
                    // -1 from getPosition or getDuration is shown as 0:00.
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormat.format(currentPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) setTotalTime(TimeFormat.format(totalTime));
                    else setTotalTime("0:00");
                    // Started here and from the Playing state broadcast; it stops re-posting once
                    // playback stops.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
                else seekBar.setProgress(0);
                // A new listener is set on each refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek, and only while the service holds this
                        // playlist; the time label follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The adapter is told its data changed, so the rows are rebound.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
    }

    /**
     * Asks the playlist manager to write this playlist to the JSON file; the playlist goes through
     * the static setCurrentPlaylist before the service starts.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.cyvivan.bolaaremusic.app.Audio598739.PlaylistManager.action.SAVE", null, this, Audio598739_PlaylistManager.class);
        serviceIntent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio598739_playlist.json");
        Audio598739_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * The label is made visible after stopping, so it is left visible even if the blink stopped on
     * a hidden phase.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            getEventAction();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id selects the action and the item id carries the row position, which
     * onContextItemSelected reads back. Track info (group 6) appears only for a non-null item, and
     * the ringtone entry also needs telephony. Groups 11 to 19 are handled in
     * onContextItemSelected but are not added here.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio598739_activity_title);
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
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now held and a request is stored, the
     * storage check follows; otherwise the stored request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionRequestType != -1)
                    ensureStoragePermissionThenSet(permissionRequestCode, permissionRequestType);
            }
            else
            {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop go to the service as intents
     * when a service reference exists. Previous and next go to the service only while it holds
     * this playlist; otherwise they just move the activity's playlist index and redraw the list,
     * playing nothing.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Handing over the playlist first makes the service play this list even if it
                    // held another one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, so a track chosen with previous or next
                    // while the service was elsewhere starts here; 0 is used when there is no
                    // playlist.
                    playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode rather than the
                // playlist's field.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
            }
        }
    }

    /**
     * Dispatches a row's context menu choice by group id, with the row position as item id. Every
     * recognised group ends by returning true, even when it found nothing to do; only unknown
     * groups and item id -1 reach the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            Intent shareIntent;
            switch (item.getGroupId())
            {
                // Groups 1 to 3 set a ringtone, notification or alarm sound. Without
                // write-settings permission the settings screen is requested first, and the
                // storage permission check follows in either case.
                case 1:
                    if (ringtoneEnabled)
                        if (canWriteSettings()) ensureStoragePermissionThenSet(1, itemId);
                        else requestWriteSettingsPermission(1, itemId);
                    break;
                case 2:
                    if (notificationEnabled)
                        if (canWriteSettings()) ensureStoragePermissionThenSet(2, itemId);
                        else requestWriteSettingsPermission(2, itemId);
                    break;
                case 3:
                    if (alarmEnabled)
                        if (canWriteSettings()) ensureStoragePermissionThenSet(3, itemId);
                        else requestWriteSettingsPermission(3, itemId);
                    break;
                // Shares describeItem's text for the row through a plain-text SEND intent; a
                // missing playlist or item shows a toast instead.
                case 4:
                    if (shareEnabled)
                    {
                        shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                String shareMessage = describeItem(audioItem);
                                // describeItem returns an empty string for an item with
                                // neither title nor url, and the app title is shared instead.
                                if (shareMessage.length() == 0)
                                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleId));
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                            }
                            else
                            {
                                int errorMessage = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            int errorMessage = R.string.error_no_playlist;
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // Group 11 downloads a cacheable, non-live track and plays it when done. The play
                // request is wrapped in a PendingIntent carrying the track index, the playlist id,
                // the manager's name prefix, the title and a further PendingIntent that reloads
                // the playlist file.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                        {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(); PendingIntents whose intents differ only in
                            // extras are shared when their request codes match, which would mix up
                            // their extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String audioTitle = audioItem.title;
                            String playIntentAction = "com.cyvivan.bolaaremusic.app.audio.action.PLAY";
                            Intent playIntent = new Intent(playIntentAction, null, this, AudioService.class);
                            playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                String playlistId = currentPlaylist.id;
                                playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_ID", playlistId);
                            }
                            String prefix = Audio598739_PlaylistManager.getNamePrefix();
                            playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            if (audioTitle != null && !audioTitle.isEmpty())
                                playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.TITLE", audioTitle);
                            Intent loadIntent = Audio598739_PlaylistManager.createLoadIntent(this, "Audio598739_playlist.json");
                            int pendingLoadRequestCode = RequestCodes.next();
                            PendingIntent pendingLoad = PendingIntent.getService(this, pendingLoadRequestCode, loadIntent, 0);
                            playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlay != null)
                            {
                                // With the cache service bound the download is queued directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY set carries the same
                                // pending play request.
                                if (cacheService != null) cacheService.enqueueDownload(audioItem.uri, false, true, pendingPlay);
                                else
                                {
                                    Intent downloadServiceIntent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadServiceIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", audioItem.uri);
                                    downloadServiceIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", true);
                                    downloadServiceIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(downloadServiceIntent);
                                }
                                getEventAction();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                // Group 12 downloads without playing, through the bound service or a DOWNLOAD
                // intent with AUTOPLAY false.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                        {
                            if (cacheService != null) cacheService.requestDownload(audioItem.uri);
                            else
                            {
                                shareIntent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                shareIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", audioItem.uri);
                                shareIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", false);
                                startService(shareIntent);
                            }
                            return true;
                        }
                    }
                    break;
                // Group 13 cancels a download and needs the bound cache service; without it
                // nothing happens.
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause (16) and stop (17) apply only when the row is the current track of the
                // playlist the service holds.
                case 16:
                    if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        String finalAction = audioService.getPauseAction();
                        shareIntent = new Intent(finalAction, null, this, audioService.getClass());
                        startService(shareIntent);
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        String finalAction = audioService.getStopAction();
                        shareIntent = new Intent(finalAction, null, this, audioService.getClass());
                        startService(shareIntent);
                        return true;
                    }
                    break;
                // Group 18 restarts a track: the current one is sought to 0 and its cached
                // progress reset. For another row only the cached progress is reset, and only when
                // the cache service is bound.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (playing)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) cacheService.setProgress(playlist.getUri(itemId), 0);

                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            playing = true;
                        }
                        if (playing)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file, directly or through a DELETE intent.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            if (cacheService != null) cacheService.deleteCache(audioItem.uri);
                            else
                            {
                                shareIntent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                shareIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", audioItem.uri);
                                startService(shareIntent);
                            }
                            return true;
                        }
                    }
                    break;
                // Group 6 remembers the item and shows the progress dialog; onPrepareDialog for
                // dialog 3 then starts the lookup.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            audioItem.type.isLive();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            } // ends switch (item.getGroupId())
            return true;
        } // ends if (itemId != -1)
        return super.onContextItemSelected(item);
    } // ends method

    /**
     * Sets up the controls and the list, restores the dialog and title state, records launch
     * auto-play requests and obtains a playlist. An expandable playlist is loaded or expanded by
     * the manager service, while any other is built from the resource arrays at once. Binding to
     * the services happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio598739_activity_title);
        // The control bar is inflated into its stub; if inflation yields no view, the stub is
        // hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) viewStub.setVisibility(View.GONE);
        }
        // Buttons missing from the layout are skipped.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up once per instance.
        if (appTitleId == -1) appTitleId = AppInfo.getAppNameId(this);
        // True when the track info dialog was showing or still being fetched
        boolean restoringTrackInfo = false;
        if (bundle != null)
        {
            // Keys must match those written in onSaveInstanceState.
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            // A saved pending item means a lookup was under way; restoringTrackInfo can then make
            // the load below ask for a maximum age of 0.
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // The restored title is shown before any service exists.
            statusText = bundle.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // Both extras come from the launching intent, which may be a notification tap.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // For example, a first launch from the launcher gives true, while a rotation (bundle
        // present) or a notification launch gives false.
        autoPlayPending = bundle == null && !fromNotification;
        // Unless the manager is already loading or expanding, a bundled playlist is loaded or
        // expanded by it in the background. Any other playlist is built synchronously from the arrays.
        if (!Audio598739_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio598739_track_types, R.array.Audio598739_track_files);
            if (playlistExpandable)
            {
                // Expandable playlists get the refresh menu item.
                refreshNeeded = true;
                // 86400000 ms is one day; 0 is asked for instead while the details dialog is
                // showing or being fetched.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio598739/" + "playlist_1029295_711371_598739";
                // fromResources returns the builder that is kept for the remaining settings.
                builder = builder.fromResources(this, R.array.Audio598739_track_files, R.array.Audio598739_track_titles, R.array.Audio598739_track_descriptions, R.array.Audio598739_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                // The list is drawn now; the service may not be bound yet, so auto-play waits for
                // onServiceConnected.
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is busy and will broadcast its result; expandability is recomputed only
            // on a fresh start, since a restored bundle already holds it.
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio598739_track_types, R.array.Audio598739_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The refresh animation resumes if the manager is expanding.
            if (Audio598739_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }
        // Volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 means no toolbar color yet, so the colors come from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows the track details and dialog 3 is the indeterminate progress shown during a
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Closing clears the flag that onPrepareDialog and onSaveInstanceState
                        // check.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops a running lookup and removes the dialog; without a
                        // running task nothing happens.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows share as an action when enabled, and keeps the refresh item only for playlists that
     * need refreshing; a refresh requested before the menu existed starts animating here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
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
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        if (blinker != null) blinker.stop();
        pendingItem = null;
        // Unbinding is done in onStop, so only the reference is dropped here.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items left unhandled go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Answers with the no_current_track toast in every case.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // The list position is saved before expanding.
                savePreferences();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            // The repeat items change nothing without a playlist, and then go to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The share text prefers the service's current title plus the current item's url, then
            // describeItem of the playlist's current item, then the app name. For example, title
            // "Song" and url "u" give listening_to filled with "Song", then a space and "u".
            case R.id.share:
                handled = true;
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String currentTitle = audioService.getTitle();
                    // A title equal to the no_track text is not shared.
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
                        shareMessage = getString(R.string.listening_to, currentTitle);
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl())
                    {
                        if (shareMessage.length() > 0) shareMessage = shareMessage + " ";
                        shareMessage = shareMessage + item2.uri;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1)
                    shareMessage = describeItem(playlist.getCurrentItem());
                if (shareMessage.length() == 0)
                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleId));
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                startActivity(shareIntent);
                break;
            // The shuffle items leave handled false, so they also go to the base class.
            case R.id.shuffle_mode_off:
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item)) return true;
            else return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and playlist state are saved whenever the screen leaves the
        // foreground.
        savePreferences();
        retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the stored fields, or starts the lookup for dialog 3; this runs before
     * each show, so each showDialog(3) starts a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Each section (artist, album, year, stream data, description) shows its heading,
            // separator line and text only when its field is non-empty; otherwise all three are
            // GONE.
            if (showingTrackInfo && trackInfoView != null)
            {
                // A missing title shows the track_has_no_title text.
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                    if (descLine != null) descLine.setVisibility(View.VISIBLE);
                    if (descText != null)
                    {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the text
                        // has been laid out.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                            scroll.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (descHeading != null) descHeading.setVisibility(View.GONE);
                    if (descLine != null) descLine.setVisibility(View.GONE);
                    if (descText != null) descText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // With no pending item the progress dialog is just removed.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                String uri = item.uri;
                // Live streams go to the remote lookup unless their url is null or equals
                // lastBadHtml, in which case empty stream info is shown at once; other items are
                // read as assets or by uri.
                boolean isStream = item.type.isLive();
                if (isStream)
                    if (differsFromLastBad(uri))
                    {
                        pendingItem = item;
                        RemoteTrackInfoTask.Listener callback = new RemoteTrackInfoTask.Listener()
                        {
                            @Override
                            public final void onStreamInfo(final StreamInfo info)
                            {
                                // Results reach the views only through runnables posted to
                                // handler; a null result just removes the progress dialog.
                                pendingTask = null;
                                if (info != null)
                                {
                                    if (handler != null)
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public final void run()
                                            {
                                                showTrackInfo(item, info);
                                            }
                                        });
                                }
                                else
                                {
                                    pendingItem = null;
                                    if (handler != null)
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public final void run()
                                            {
                                                removeDialog(3);
                                            }
                                        });
                                }
                            }
                        };
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        pendingTask = remoteTask;
                        remoteTask.execute(uri);
                    }
                    else showTrackInfo(item, StreamInfo.empty());
                else
                {
                    pendingItem = item;
                    TrackInfoListener trackInfoCallback = new TrackInfoListener()
                    {
                        @Override
                        public final void onTrackInfo(final TrackInfo trackInfo)
                        {
                            pendingTask = null;
                            if (trackInfo != null)
                            {
                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            // Non-stream details are shown by
                                            // Audio598739TrackInfoLoadedListener rather than by
                                            // showTrackInfo.
                                            new Audio598739TrackInfoLoadedListener(Audio598739.this, item).onTrackInfo(trackInfo);
                                        }
                                    });
                            }
                            else
                            {
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                            }
                        }
                    };
                    if (item.isAsset())
                    {
                        // Asset items are opened from the app's assets, under the playlist folder
                        // when one is set; for folder music and uri a.mp3 the asset is
                        // music/a.mp3.
                        AssetTrackInfoTask task = new AssetTrackInfoTask(trackInfoCallback);
                        pendingTask = task;
                        try
                        {
                            String asset = uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName))
                                asset = folderName + "/" + uri;
                            AssetFileDescriptor afd = getAssets().openFd(asset);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the lookup ends like a null result.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                        }
                    }
                    else
                    {
                        // Other items are looked up by uri with StreamInfoTask.
                        StreamInfoTask streamTask = new StreamInfoTask(trackInfoCallback);
                        pendingTask = streamTask;
                        streamTask.execute(uri);
                    }
                }
            }
            else if (handler != null)
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
        }
    }

    /**
     * Each time the menu is shown, the shuffle and repeat sub-menu entries matching the saved
     * modes are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null)
            {
                ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem;
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                else menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                int menuItemID = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        menuItemID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemID = R.id.repeat_mode_all;
                }
                MenuItem menuItem = subMenu.findItem(menuItemID);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps request codes to ringtone types as ensureStoragePermissionThenSet does, and acts only
     * when the first result is 0 (granted); an empty result array, as for an interrupted prompt,
     * does nothing. The stored request is cleared for any code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtoneFromTrack(permissionRequestType, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtoneFromTrack(permissionRequestType, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtoneFromTrack(permissionRequestType, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * Only expandable playlists react: the manager's stored status chooses between expanding again
     * (EXPANDED) and loading the saved file with a one-day maximum age (SAVED), and other statuses
     * do nothing. AdManager.resume is called only for expandable playlists.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Audio598739_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is read from the live view
     * and written only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // pendingItem is written only when non-null, so onCreate's null check tells whether a
        // lookup was running.
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services unless already bound, registers the three local
     * receivers once, and redraws the player area; onStop undoes each of these.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // bindingInProgress blocks a second bind while the first is pending; onServiceConnected
        // completes it.
        if (!serviceConnected && !bindingInProgress)
        {
            bindingInProgress = true;
            String action = "com.cyvivan.bolaaremusic.app.audio.action.START";
            Intent intent = new Intent(action, null, this, AudioService.class);
            intent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Service.BIND_AUTO_CREATE);
        }
        // cacheBound records whether bindService succeeded, so a failed bind is retried at the
        // next onStart.
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Service.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = null;
            String action = "com.cyvivan.bolaaremusic.app.broadcast.STATE_CHANGED";
            filter = new IntentFilter(action);
            action = "com.cyvivan.bolaaremusic.app.broadcast.NOW_PLAYING_TEXT_CHANGED";
            filter.addAction(action);
            action = "com.cyvivan.bolaaremusic.app.broadcast.POSITION_CHANGED";
            filter.addAction(action);
            action = "com.cyvivan.bolaaremusic.app.broadcast.TRACK_CHANGED";
            filter.addAction(action);
            action = "com.cyvivan.bolaaremusic.app.broadcast.ERROR";
            filter.addAction(action);
            // The filters carry the DEFAULT category; a broadcast carrying any other category
            // would not match.
            String category = "android.intent.category.DEFAULT";
            filter.addCategory(category);
            audioServiceReceiver = new AudioServiceReceiver();
            // Registered with the local broadcast manager, so only broadcasts sent through it
            // inside this process arrive.
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = null;
            String action = "com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_SET";
            filter = new IntentFilter(action);
            action = "com.cyvivan.bolaaremusic.app.SetRingtoneService.ERROR";
            filter.addAction(action);
            String category = "android.intent.category.DEFAULT";
            filter.addCategory(category);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = null;
            String action = "com.cyvivan.bolaaremusic.app.Audio598739.PlaylistManager.broadcast.PLAYLIST_LOADED";
            filter = new IntentFilter(action);
            action = "com.cyvivan.bolaaremusic.app.Audio598739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            filter.addAction(action);
            action = "com.cyvivan.bolaaremusic.app.Audio598739.PlaylistManager.broadcast.PLAYLIST_SAVED";
            filter.addAction(action);
            action = "com.cyvivan.bolaaremusic.app.Audio598739.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            filter.addAction(action);
            action = "com.cyvivan.bolaaremusic.app.Audio598739.PlaylistManager.broadcast.ERROR";
            filter.addAction(action);
            String category = "android.intent.category.DEFAULT";
            filter.addCategory(category);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Drawn with whatever service reference is held now; onServiceConnected draws again once
        // bound.
        refreshPlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved only when the manager is neither saving nor expanding
        // already.
        if (playlistExpandable) if (!Audio598739_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // cacheBound is cleared even when no bind was held, so the next onStart binds again.
        if (cacheBound) unbindService(cacheConnection);
        cacheBound = false;
        // A connected or still pending bind is unbound, and both flags are reset, so the next
        // onStart binds again.
        if (serviceConnected || bindingInProgress)
        {
            unbindService(audioConnection);
            serviceConnected = false;
            bindingInProgress = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped, so refreshPlayerUi and setTrackTitle look them up again
        // after a restart.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * vibrantColor -1 means no swatch color, and the control bar then keeps its background.
     * textColor goes to applyToolbarColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor)
    {
        if (vibrantColor != -1)
        {
            swatchColor = vibrantColor;
            LinearLayout controlSet = (LinearLayout) findViewById(R.id.music_controls);
            if (controlSet != null) controlSet.setBackgroundColor(swatchColor);
        }
        applyToolbarColors(textColor);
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

    /**
     * Checks the cache record of every playlist item against the files on disk and, when the
     * player service is known, against what it is playing. doInBackground runs on a background
     * thread and onPostExecute on the main thread, which redraws the list if any record changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; the cache connection does this.
         */
        Audio598739 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            AudioItem item;
            boolean isSamePlaylist;
            String uri;
            AudioItem currentItem;
            boolean dirty;
            boolean sameItem;
            Boolean result = new Boolean(false);
            // The playlist and the player service are read once, so size and items come from one
            // list even if the main thread replaces the playlist or clears the service meanwhile.
            Playlist playlist = activity.playlist;
            AudioService service = activity.audioService;
            if (playlist != null && activity.cacheService != null)
            {
                // onWifi comes from isStorageAvailable and gates the file checks. When it is false
                // no file is looked at and exists stays false, so every downloaded, completed
                // record is marked incomplete and every downloaded DOWNLOADED record is reset to
                // NONE.
                boolean onWifi = NetworkUtils.isStorageAvailable();
                // online allows queued downloads to be requested.
                boolean online = NetworkUtils.isDownloadAllowed();
                if (service != null)
                {
                    // When the service plays another playlist, currentItem is the
                    // AudioItem.empty() placeholder instead of the service's item.
                    isSamePlaylist = playlist.isSamePlaylist(service.getPlaylist());
                    currentItem = isSamePlaylist ? service.getCurrentItem() : AudioItem.empty();
                    dirty = false;
                    int count = playlist.size();
                    int i = 0;
                    // The cancelled check runs before each item, so the cancel in onStop ends the
                    // scan early.
                    while (i < count && !isCancelled())
                    {
                        if ((item = playlist.getItem(i)) != null)
                        {
                            uri = item.uri;
                            sameItem = item.isSameAs(currentItem);
                            // Only records the cache service reports as downloaded are checked
                            // against the disk and for the state changes below.
                            if (activity.cacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A completed record whose file is missing is marked incomplete.
                                if (cacheItem.completed)
                                {
                                    File cacheFile = null;
                                    boolean exists = false;
                                    if (onWifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String cachePath = activity.cacheService.getCachePath(cacheItem.fileName);
                                        cacheFile = new File(cachePath);
                                        exists = cacheFile.exists();
                                    }
                                    if (!exists)
                                    {
                                        activity.cacheService.setCompleted(uri, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED record not yet marked complete becomes complete
                                    // when its file exists and NONE when it does not; both count
                                    // as a change.
                                    File cacheFile = null;
                                    boolean exists = false;
                                    if (onWifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String cachePath = activity.cacheService.getCachePath(cacheItem.fileName);
                                        cacheFile = new File(cachePath);
                                        exists = cacheFile.exists();
                                    }
                                    if (!exists)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        dirty = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setCompleted(uri, true);
                                        dirty = true;
                                    }
                                }
                                // A queued item is requested for download when online and it is
                                // cacheable and not live; a PLAYING or STREAMING record that is
                                // not the service's current item of this playlist becomes STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (online && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLive())
                                    {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    if (!isSamePlaylist || !sameItem)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, unchanged otherwise. This runs
                            // whether or not the item is downloaded.
                            if (isSamePlaylist && sameItem)
                            {
                                if (service.isPlaying())
                                {
                                    if (service.isStreaming()) activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    dirty = true;
                                }
                                else if (service.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                        i += 1;
                    }
                    // True when any record was changed.
                    result = new Boolean(dirty);
                }
                else
                {
                    // Without the service only the disk checks run.
                    dirty = false;
                    int count = playlist.size();
                    int i = 0;
                    while (i < count && !isCancelled())
                    {
                        if ((item = playlist.getItem(i)) != null)
                        {
                            uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri))
                            {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.completed)
                                {
                                    File cacheFile = null;
                                    boolean exists = false;
                                    if (onWifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String cachePath = activity.cacheService.getCachePath(cacheItem.fileName);
                                        cacheFile = new File(cachePath);
                                        exists = cacheFile.exists();
                                    }
                                    if (!exists)
                                    {
                                        activity.cacheService.setCompleted(uri, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    File cacheFile = null;
                                    boolean exists = false;
                                    if (onWifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String cachePath = activity.cacheService.getCachePath(cacheItem.fileName);
                                        cacheFile = new File(cachePath);
                                        exists = cacheFile.exists();
                                    }
                                    if (!exists)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        dirty = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setCompleted(uri, true);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                        i += 1;
                    }
                    result = new Boolean(dirty);
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }
            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // No redraw after cancellation or when nothing changed.
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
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

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both install the manager's
     * playlist with the saved modes, align its current index with the track the service is
     * playing, and redraw the list; LOADED also saves the playlist and refreshes the player area.
     * NOT_LOADED starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cyvivan.bolaaremusic.app.Audio598739.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or holds the old one.
                boolean wasPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes override whatever the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static holder; null means there is
                // nothing to install.
                Playlist loadedPlaylist = Audio598739_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Playlist currentPlaylist = playlist;
                    // Leaves the service alone when it plays another playlist
                    syncService:
                    if (audioService != null && currentPlaylist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null)
                        {
                            Playlist.checkState();
                            if (!servicePlaylist.matches(playlist))
                            {
                                if (!servicePlaylist.isSamePlaylist(currentPlaylist)) break syncService;
                                // The service's index is used as it is when it still points at the
                                // item being played.
                                int index = servicePlaylist.currentIndex();
                                // Otherwise the playing item is searched for in the new list, by
                                // item and then by uri. For example, if the service plays X and X
                                // sits at 5 in the new list, index 5 is used; if X is not found,
                                // -1 fails isValidIndex and the index stays as it was.
                                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                                {
                                    AudioItem audioItem = audioService.getCurrentItem();
                                    if (audioItem != null)
                                    {
                                        index = currentPlaylist.indexOf(audioItem);
                                        if (index == -1) index = currentPlaylist.indexOfUri(audioItem.uri);
                                    }
                                    else index = -1;
                                }
                                if (currentPlaylist.isValidIndex(index)) currentPlaylist.setCurrentIndex(index);
                            }
                            // The new playlist takes the service's player state whether or not the
                            // index changed.
                            currentPlaylist.playerState = audioService.getPlayerState();
                        }
                        // Reached unless the break above skipped the block, so the service then
                        // holds the new instance.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back through the manager.
                    savePlaylist();
                    if (wasPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // Restarts the flashing time if the service is paused on this playlist.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == PlayerState.Paused && blinker != null)
                        blinker.start();
                }
            }
            else if ("com.cyvivan.bolaaremusic.app.Audio598739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.cyvivan.bolaaremusic.app.Audio598739.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same installation as for LOADED, without saving, refreshing the player area or
                // restarting the blinker.
                boolean wasPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio598739_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Playlist currentPlaylist = playlist;
                    // Leaves the service alone when it plays another playlist
                    syncService:
                    if (audioService != null && currentPlaylist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null)
                        {
                            Playlist.checkState();
                            if (!servicePlaylist.matches(playlist))
                            {
                                if (!servicePlaylist.isSamePlaylist(currentPlaylist)) break syncService;
                                int index = servicePlaylist.currentIndex();
                                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                                {
                                    AudioItem audioItem = audioService.getCurrentItem();
                                    if (audioItem != null)
                                    {
                                        index = currentPlaylist.indexOf(audioItem);
                                        if (index == -1)
                                            index = currentPlaylist.indexOfUri(audioItem.uri);
                                    }
                                    else index = -1;
                                }
                                if (currentPlaylist.isValidIndex(index)) currentPlaylist.setCurrentIndex(index);
                            }
                            currentPlaylist.playerState = audioService.getPlayerState();
                        }
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped even when no playlist was handed over.
                stopRefreshAnimation();
            }
            else if ("com.cyvivan.bolaaremusic.app.Audio598739.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("com.cyvivan.bolaaremusic.app.Audio598739.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus, and valueOf throws on any other name;
                // only ERROR_EXPANDING has an effect.
                String statusString = intent.getStringExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else "com.cyvivan.bolaaremusic.app.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Follows the player's broadcasts, all ignored unless the service holds this activity's
     * playlist. STATE_CHANGED redraws the buttons, time, title and blinking for each state and
     * then rebinds the list rows; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED
     * and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String extraText;
            String action = intent.getAction();
            if (isPlayingPlaylist())
                if ("com.cyvivan.bolaaremusic.app.broadcast.STATE_CHANGED".equals(action))
                {
                    extraText = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.STATE");
                    intent.getIntExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the STATE extra is missing or names no PlayerState.
                    PlayerState state = PlayerState.valueOf(extraText);
                    switch (state)
                    {
                        // Preparing shows the pause button and resets the position and time before
                        // playback starts.
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getTitle());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        // Playing redraws the whole player area, which also restarts the progress
                        // loop.
                        case Playing:
                            refreshPlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused makes the elapsed time flash.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) blinker.start();
                            break;
                        // Stopped resets the position and time; a shown title is blanked, while
                        // the no_track text is kept.
                        case Stopped:
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else if ("com.cyvivan.bolaaremusic.app.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.cyvivan.bolaaremusic.app.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                }
                else if ("com.cyvivan.bolaaremusic.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    extraText = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. While the player is stopped and a real title
                    // is showing, any new text is replaced by an empty title; for example "Song"
                    // arriving after a stop while "Old" is shown yields an empty title.
                    if (extraText == null || extraText.length() == 0)
                        extraText = getString(R.string.no_track);
                    else if (audioService != null && audioService.getPlayerState() == PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        extraText = "";
                    setTrackTitle(extraText);
                }
                else if ("com.cyvivan.bolaaremusic.app.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.cyvivan.bolaaremusic.app.broadcast.ERROR".equals(action))
                {
                    // Errors without a message leave the title unchanged.
                    extraText = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.ERROR_MESSAGE");
                    if (extraText != null) setTrackTitle(extraText);
                }
        }
    }
}
