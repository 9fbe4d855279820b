/*
 * Lists one playlist's audio tracks and drives playback, downloads and ringtone setting through
 * services. onStart binds AudioService and AudioCacheService and registers three local receivers,
 * and onStop undoes this, so the service fields are dependable only in between. The playlist is
 * built from resource arrays or requested from Audio598704_PlaylistManager, which loads, expands
 * or saves a JSON file and answers through PlaylistManagerReceiver. Ringtone, notification and
 * alarm actions pass through permission prompts and carry the choice in pendingRequestCode and
 * pendingTrackIndex. Background tasks fetch track info into dialogs 2 and 3, and the saved bundle
 * keeps it across recreation.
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

public class Audio598704 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Holds the track rows. refreshList creates the PlaylistAdapter on first use and later only
     * swaps its playlist. Several handlers call recyclerView.getAdapter() without a null check, so
     * onCreate must have found R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist. It is null until it is built in onCreate or arrives through
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED. When the bound service already holds the same
     * playlist, onServiceConnected replaces it with the service's object so that both share the
     * current track.
     */
    private Playlist playlist;
    /**
     * A value of -1 means not yet set, and onCreate then fills it from AppInfo.getAppNameId. It is
     * also passed to AppInfo.getAppName when the share text has to fall back to the app name.
     */
    int accentColor = -1;
    // Service
    private AudioService audioService;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected and onStop. playTrackAt
     * checks it to decide whether it must bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so that onStart does not bind a second time while the first
     * connection is still on its way. onStop unbinds when either this or serviceBound is set, then
     * clears both.
     */
    private boolean bindingPending = false;
    // Cache
    private AudioCacheService cacheService;
    /**
     * Holds the result of bindService, so a bind that fails is tried again on the next onStart.
     * onServiceConnected also sets it, and onStop and onServiceDisconnected clear it.
     */
    private boolean cacheBound;
    // Notifications.
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    // Track info and refresh state (restored in onCreate())
    boolean showingTrackInfo;
    /**
     * Records a refresh animation that was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is found, and stopRefreshAnimation
     * clears the flag.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for playlists
     * that Playlist.isExpandable reports as expandable, and it survives recreation through the
     * bundle.
     */
    private boolean needRefreshAction;
    /**
     * Gates the manager-based work in onRestart and onStop. Only an expandable playlist is
     * reloaded on restart or saved on stop.
     */
    private boolean playlistIsExpandable;
    private boolean autoPlayPending; // autoPlayTrack != -1 supersedes this.
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is
     * used once, by refreshList or onServiceConnected, whichever first sees both a playlist and a
     * service, and it is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Started on every cache service connection and cancelled in onStop. A cancelled task never
     * refreshes the list.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Null when the menu has not been created yet or the refresh item was removed.
     * startRefreshAnimation treats null as a request to start the animation later.
     */
    private MenuItem refreshMenuItem;
    // Views
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private String statusText;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live item's uri in hasNewHtml. When they are equal, dialog 3 skips the
     * remote query and shows empty stream info. TrackInfoExpansionListener.onError writes it, and
     * onSaveInstanceState saves it under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Last toolbar swatch passed to onToolbarSwatchReady and used as the music controls
     * background. A value of -1 never reaches this field.
     */
    private int toolbarSwatch;
    private int activeColor = 0xdfffffff;   // Color for Play etc icons in the music controls.
    private int inactiveColor = 0xdfffffff; // Color for Shuffle and Repeat icons when off.
    private int lastRotation = -1;

    // Music player controls.
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    // Internal user state.
    private boolean retainingInstance;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingConnection;
    /**
     * Type of the pending set-as action: 1 ringtone, 2 notification, 3 alarm, and -1 for none. The
     * same value serves as the permission request code, so onRequestPermissionsResult can tell the
     * three apart.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row for the pending set-as action, with -1 for none. It is kept through the
     * settings screen and the permission prompts and is reset together with pendingRequestCode
     * once the action runs or the user declines.
     */
    private int pendingTrackIndex = -1;
    /**
     * A single Toast reused by showToast, so a new shuffle or repeat message replaces the one on
     * screen rather than queuing behind it.
     */
    private Toast toast = null;
    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance. isParentReachable asks it about this activity with the "material"
     * argument.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the thread that constructs it, and used to post dialog changes
     * from showTrackInfo and onPrepareDialog so they run after the current call returns.
     */
    private final Handler handler = new Handler();

    /**
     * Gives "audio_event", since "Audio" is lower-cased and "_event" is appended.
     */
    private static String getAnalyticsEventName() { return "Audio".toLowerCase() + "_event"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio598704_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Request code 50 comes from requestWriteSettings. If the user granted the write-settings
     * permission and both pending values are still set, the set-as flow continues into the storage
     * permission check. Otherwise the pending action is dropped. The base class always sees the
     * result as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) { // Returned from the write settings screen
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles every music-control button. Play, pause and stop need a bound service and do nothing
     * without one, while prev and next can still move the local selection. Each branch returns, so
     * only one action runs per click.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService == null) {
                    return;
                }
                // The service gets this playlist before the play intent arrives, so TRACK_INDEX
                // refers to this list and not to whatever the service held before. The index falls
                // back to 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentIndex = playlist != null ? playlist.currentIndex() : 0;
                intent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName(); getActivityTitleForAnalytics();
                return;
            }

            if (id == R.id.pause) {
                if (audioService == null) {
                    return;
                }
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }

            if (id == R.id.stop) {
                if (audioService == null) {
                    return;
                }
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }

            // If the service is playing this playlist, the command goes to the service. Otherwise
            // only the playlist's current index moves and the rows are redrawn, so nothing starts
            // playing.
            if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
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
                    return;
                }
            }

            // Mirrors prev. When the service is on another playlist, advance with MANUAL only
            // changes the local selection.
            if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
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
                    return;
                }
            }

            // Toggles the mode. SEQUENTIAL becomes SHUFFLE, and any other value becomes
            // SEQUENTIAL. setShuffleMode saves the choice and shows the toast.
            if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }

            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Each step saves the new
            // mode and toasts its description.
            if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                return;
            }
        }
    }

    /**
     * Item ids are playlist indices and group ids select the action. populateContextMenu adds groups
     * 1–4 and 6, with the row index as the item id. Groups 1–3 also serve as the type passed to
     * setAsWithPermission and as the permission request code.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A menu item without a row index has nothing to act on, so the base class handles it.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            case 1: // Ringtone
                if (ringtoneEnabled) {
                    // canWriteSettings is always true below API 23. Otherwise requestWriteSettings
                    // first sends the user to the system settings screen, and the flow resumes in
                    // onActivityResult with code 50.
                    if (canWriteSettings()) {
                        setAsWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                return true;

            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                return true;

            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                return true;

            case 4: // Share
                if (shareEnabled) {
                    // The share text comes from buildTrackDescription and falls back to
                    // listening_to with the app name. The intent stays null when the playlist or
                    // item is missing; in that case a toast explains why and the item still counts
                    // as handled.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem itemAudio = playlist.getItem(index);
                        if (itemAudio != null) {
                            //
                            // Text for all actions
                            //
                            String text = buildTrackDescription(itemAudio);
                            if (text.length() == 0) {
                                String appName = AppInfo.getAppName(this, accentColor);
                                text = getString(R.string.listening_to, appName);
                            }
                            //
                            // Intent for share
                            //
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;

            // trackInfoItem has to be set before showDialog(3) because onPrepareDialog reads it to
            // choose and start the lookup task. A missing item leaves the dialog unshown.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem itemAudio = playlist.getItem(index);
                    if (itemAudio != null) {
                        itemAudio.type.isLive();
                        trackInfoItem = itemAudio;
                        showDialog(3);
                    }
                }
                return true;

            // Only cacheable, non-live items are downloaded. The PendingIntent carries a full play
            // request for this row (index, player type 0, playlist id, manager prefix, title, and
            // a PendingIntent that reloads the saved playlist file), so the download can start
            // playback when it finishes. A bound cache service takes it directly; otherwise it
            // goes through the DOWNLOAD action with AUTOPLAY true.
            case 11: // Download
                if (playlist != null) {
                    AudioItem itemAudio = playlist.getItem(index);
                    if (itemAudio != null) {
                        if (itemAudio.isCacheable() && !itemAudio.type.isLive()) {
                            // Each PendingIntent takes a fresh code from RequestCodes.next.
                            // The system reuses a PendingIntent whose request code and intent are
                            // equal, so distinct codes keep the two apart.
                            int nextRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = itemAudio.title;
                            Intent plainIntent = new Intent("com.cyvivan.bolaaremusic.app.audio.action.PLAY", null, this, AudioService.class);
                            plainIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", index);
                            plainIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                plainIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            plainIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_MANAGER_PREFIX"
                                    , Audio598704_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                plainIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.TITLE", title);
                            }
                            Intent playlistLoadIntent = Audio598704_PlaylistManager.createLoadIntent(this, "Audio598704_playlist.json");
                            plainIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                            PendingIntent intent = PendingIntent.getService(this, nextRequestCode, plainIntent, 0);
                            if (intent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(itemAudio.uri, false, true, intent);
                                } else {
                                    Intent cacheIntent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", itemAudio.uri);
                                    cacheIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY_INTENT", intent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName(); getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;

            // Same eligibility as Download, but without the autoplay PendingIntent. The fallback
            // intent sets AUTOPLAY to false.
            case 12: // Enqueue
                if (playlist != null) {
                    AudioItem itemAudio = playlist.getItem(index);
                    if (itemAudio != null) {
                        if (itemAudio.isCacheable() && !itemAudio.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(itemAudio.uri);
                            } else {
                                Intent intent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", itemAudio.uri);
                                intent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                return true;

            // Cancelling needs the bound cache service. There is no intent fallback, so the item
            // is silently consumed while unbound.
            case 13: // Cancel
                if (playlist != null && cacheService != null) {
                    AudioItem itemAudio = playlist.getItem(index);
                    if (itemAudio != null) {
                        cacheService.cancelDownload(itemAudio.uri);
                    }
                }
                return true;

            // Both play and select go through playTrackAt, which marks the row current even when
            // no service is bound.
            case 14: // Play
            case 15: // Select (Play)
                playTrackAt(index);
                getAnalyticsEventName(); getActivityTitleForAnalytics();
                return true;

            // Acts only when the service holds this playlist and the row is the current track. Any
            // other row is consumed without effect.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case 17: // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            // For the current track of this playlist, the service seeks to 0 and the cached
            // progress is zeroed. For any other row only the cached progress is zeroed, which
            // needs the cache service. Rows are redrawn only when something was reset.
            case 18: // Reset
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes through the bound cache service, or through a DELETE intent when it is
            // unbound.
            case 19: // Delete cache
                if (playlist != null) {
                    AudioItem itemAudio = playlist.getItem(index);
                    if (itemAudio != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(itemAudio.uri);
                        } else {
                            Intent intent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", itemAudio.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
        }

        // Group ids that match no case fall through to the base class.
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up views and listeners, restores bundle state, reads the autoplay extras and then
     * obtains the playlist, either at once from resources or through the playlist manager.
     * Services are not bound yet; that happens in onStart, which is why autoplay is deferred.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio598704_activity_title);

        // With the inflated id set to NO_ID, the inflated layout keeps its own id.
        // onToolbarSwatchReady relies on this to find R.id.music_controls as a LinearLayout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Looked up only after the stub is inflated, because the buttons live in the
        // music_controls layout.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // There is no null check here. The layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first onCreate fills the accent value.
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameId(this);
        }

        // The keys read here must match those written in onSaveInstanceState. restoringTrackInfo
        // marks a lookup that was under way when the activity was destroyed.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored status text. setTrackTitle also stores it back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
			}
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, which means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track is meant only for a fresh launch that did not come from the
        // notification. Rotation, which brings a bundle, or a notification tap both leave it
        // false.
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // When the manager is idle, an expandable playlist is loaded through the manager and
        // arrives later by broadcast, while a fixed playlist is built here at once from the
        // resource arrays and shown.
        if (!Audio598704_PlaylistManager.isLoading(this)) {
            boolean hasRemoteVersion = Playlist.isExpandable(this
                    , R.array.Audio598704_track_types, R.array.Audio598704_track_files);
            if (hasRemoteVersion) {
                playlistIsExpandable = true;
                needRefreshAction = true;
                long freshnessDuration;
                // A freshness of zero forces a reload while track info is shown or being restored.
                // Otherwise a saved file younger than one day is accepted.
                if (showingTrackInfo || restoringTrackInfo) {
                    freshnessDuration = 0L;
                } else {
                    freshnessDuration = 86400000L; // one day
                }
                loadPlaylist(freshnessDuration);
            } else {
                // Same key, expand mode and owner class as in expandPlaylist, so a playlist
                // built here and one expanded later are built the same way.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio598704/playlist_1029295_711371_598704";
                builder = builder.fromResources(this
                        ,R.array.Audio598704_track_files, R.array.Audio598704_track_titles
                        , R.array.Audio598704_track_descriptions, R.array.Audio598704_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            //
            // The playlist manager is already busy.
            //
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the expandable flags are worked out
                // again. On recreation they already came from the bundle.
                playlistIsExpandable = Playlist.isExpandable(this
                        , R.array.Audio598704_track_types, R.array.Audio598704_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // If an expand is under way, the refresh indicator spins. When the menu does not exist
            // yet, the animation stays pending.
            if (Audio598704_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // lastRotation is read from the default display here.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take its colors from the toolbar theme. onToolbarSwatchReady
        // repeats the call with a real swatch later.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. Dialog 2 shows the
     * track info that onPrepareDialog fills in. Dialog 3 is the indeterminate wait shown while a
     * lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {

            // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach its
            // text views and scroll view. Both OK and cancel clear showingTrackInfo so the dialog
            // is not restored afterwards.
            case 2: // Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(final DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
					}
				});
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();

            // Cancelling stops the running lookup and removes the dialog, so the next
            // showDialog(3) builds a fresh one. With no task running, cancelling leaves the state
            // untouched.
            case 3: // Remote track info in progress
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
     * Share is pinned to the action bar with its icon when shareMenuEnabled is true and removed
     * otherwise. Refresh stays only for expandable playlists, and an animation requested earlier
     * starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                int iconResId;

                iconResId = R.drawable.ic_share_black_24dp;

                item.setIcon(iconResId);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is set to null when the item is removed, so startRefreshAnimation falls
        // back to the pending flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup and drops the item and the service reference. This is the only place
     * audioService is cleared, since onStop unbinds but keeps the reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for items handled here. Shuffle items leave handled false, so the base class
     * also sees them and its answer is returned. Repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int menuId = item.getItemId();

        switch (menuId) {

            // This always shows no_current_track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position first, then asks the manager to expand, which starts the
            // refresh animation.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getAnalyticsEventName(); getActivityTitleForAnalytics();
                handled = true;
                break;
                
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Prefers the service's title, skipping the no_track placeholder, and appends the item
            // uri after a space. Without a service track it uses the playlist's current item
            // through buildTrackDescription, which already wraps its result in listening_to. An
            // empty result falls back to the app name.
            case R.id.share:
                String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackDescription = audioService.getTitle();
					if (trackDescription != null && trackDescription.length() > 0
                            && !trackDescription.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackDescription);
                    }
	                AudioItem audioItem = audioService.getCurrentItem();
	                if (audioItem != null && audioItem.hasUrl()) {
	                	if (text.length() > 0) {
	                		text += " ";
	                	}
	                	text += audioItem.uri;
					}
				} else if (playlist != null && playlist.currentIndex() != -1) {
                    text = buildTrackDescription(playlist.getCurrentItem());
				}
                if (text.length() == 0) {
                    String appName = AppInfo.getAppName(this, accentColor);
                    text = getString(R.string.listening_to, appName);
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Saves the list position, player state and current track every time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields: each section's heading, divider line and text
     * are shown only when the value is non-empty and hidden otherwise. Dialog 3 starts the lookup
     * that later replaces it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) { // Track info
            // This is skipped when the dialog is not meant to be showing or was never inflated, so
            // stale fields are not drawn.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    // An empty or missing title shows the track_has_no_title text.
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                View vy;
                TextView textView1;
                TextView textView2;
                vy = trackInfoView.findViewById(R.id.artist_heading);
                View vl = trackInfoView.findViewById(R.id.artist_line);
                textView1 = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (vy != null) {
                        vy.setVisibility(View.VISIBLE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (textView1 != null) {
                        textView1.setText(trackInfoArtist);
                        textView1.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (vy != null) {
                        vy.setVisibility(View.GONE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.GONE);
                    }
                    if (textView1 != null) {
                        textView1.setVisibility(View.GONE);
                    }
                }

                vy = trackInfoView.findViewById(R.id.album_heading);
                vl = trackInfoView.findViewById(R.id.album_line);
                textView1 = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (vy != null) {
                        vy.setVisibility(View.VISIBLE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (textView1 != null) {
                        textView1.setText(trackInfoAlbum);
                        textView1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vy != null) {
                        vy.setVisibility(View.GONE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.GONE);
                    }
                    if (textView1 != null) {
                        textView1.setVisibility(View.GONE);
                    }
                }
                vy = trackInfoView.findViewById(R.id.year_heading);
                vl = trackInfoView.findViewById(R.id.year_line);
                textView1 = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (vy != null) {
                        vy.setVisibility(View.VISIBLE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (textView1 != null) {
                        textView1.setText(trackInfoYear);
                        textView1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vy != null) {
                        vy.setVisibility(View.GONE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.GONE);
                    }
                    if (textView1 != null) {
                        textView1.setVisibility(View.GONE);
                    }
                }
                vy = trackInfoView.findViewById(R.id.shoutcast_heading);
                vl = trackInfoView.findViewById(R.id.shoutcast_line);
                textView1 = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (vy != null) {
                        vy.setVisibility(View.VISIBLE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (textView1 != null) {
                        textView1.setText(trackInfoShoutcast);
                        textView1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vy != null) {
                        vy.setVisibility(View.GONE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.GONE);
                    }
                    if (textView1 != null) {
                        textView1.setVisibility(View.GONE);
                    }
                }
                vy = trackInfoView.findViewById(R.id.description_heading);
                vl = trackInfoView.findViewById(R.id.description_line);
                textView2 = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (vy != null) {
                        vy.setVisibility(View.VISIBLE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoDescription);
                        textView2.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the description has been laid
                        // out. An earlier scroll would be clamped to the old content height.
                        final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (vy != null) {
                        vy.setVisibility(View.GONE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) { // Remote track info in progress

            // Without an item there is nothing to look up. The dialog is removed and no_track is
            // toasted on a later pass through the handler.
            if (trackInfoItem != null) {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem.type.isLive()) {
                    //
                    // Live streams only query the server again when the address is not known to be bad.
                    //
                    if (hasNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        // A live stream is queried at its uri. The listener routes the StreamInfo
                        // to showTrackInfo and records error text in lastBadHtml.
                        TrackInfoExpansionListener callback = new TrackInfoExpansionListener(this, audioItem);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                        return;
                    }
                } else {
                    trackInfoItem = audioItem;
                    TrackInfoDialogListener callback = new TrackInfoDialogListener(this, audioItem);
                    // Asset tracks are read through a file descriptor. The path gets the playlist
                    // folder as a prefix when one is set, so folder "music" and uri "a.mp3" open
                    // "music/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String url = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + '/' + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // When the asset cannot be opened, the lookup state is cleared and the
                            // switch from dialog 3 to empty info is posted, so it runs after
                            // onPrepareDialog returns.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(audioItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other non-live tracks are read from their uri by a StreamInfoTask that
                        // uses the same dialog listener.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                    return;
                }

            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio598704.this, R.string.no_track, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches the saved modes each time the menu is about to show,
     * so the checks follow changes made with the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            //
            // Find the submenu and set the check box for the shuffle
            // setting.
            //
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            //
            // Find the submenu and set the check box for the current repeat
            // setting.
            //
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any value not listed below keep the repeat_mode_off entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the set-as types that setAsWithPermission used as request codes. A granted
     * first result starts the matching RingtoneManager type for the pending row, and a denial does
     * nothing. The pending values are cleared for every code, including those passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            case 1: // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Only expandable playlists are refreshed. EXPANDED status expands again, SAVED reloads if the
     * file is younger than one day, and any other status leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio598704_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long freshnessDuration = 86400000L; // one day
                loadPlaylist(freshnessDuration);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
	}

    /**
     * The flag is set here and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate. The scroll offset is read from the live dialog
     * only while it is showing; otherwise the last stored offset is written again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each only when not already
     * done, so a repeated onStart does not register twice. It ends with refreshPlaybackUi, which
     * shows the reset state until onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 0. bindingPending stays set until onStop,
        // which unbinds.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.cyvivan.bolaaremusic.app.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // A failed bind leaves cacheBound false, so the next onStart tries again.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // onStop sets each receiver back to null after unregistering it, which lets the next
        // onStart register a new one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvivan.bolaaremusic.app.broadcast.STATE_CHANGED");
            filter.addAction("com.cyvivan.bolaaremusic.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyvivan.bolaaremusic.app.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyvivan.bolaaremusic.app.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyvivan.bolaaremusic.app.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyvivan.bolaaremusic.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvivan.bolaaremusic.app.Audio598704.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyvivan.bolaaremusic.app.Audio598704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyvivan.bolaaremusic.app.Audio598704.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyvivan.bolaaremusic.app.Audio598704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyvivan.bolaaremusic.app.Audio598704.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs after the receivers are registered, so later state broadcasts update the views it
        // sets.
        refreshPlaybackUi();
	}

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // This check keeps a second save from starting while one is still running.
        if (playlistIsExpandable && !Audio598704_PlaylistManager.isSaving(this)) {
             savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinding covers a bind still in flight, since bindService was already called in that
        // case.
        if (serviceBound || bindingPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing these makes the next setTrackTitle and refreshPlaybackUi look the views up
        // again. progressUpdater stops posting once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        stopRefreshAnimation();
    }

    /**
     * -1 means no toolbar swatch, so the controls keep their background. Colors are applied again
     * with the title swatch either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int titleSwatch) {
        if (toolbarSwatch != -1) {
            this.toolbarSwatch = toolbarSwatch;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarSwatch);
            }
        }
        applyThemeColors(titleSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the long-press menu for a row. An invalid index or a missing playlist leaves the menu
     * empty. Groups 1 to 4 and 6 match the cases in onContextItemSelected, and the row index is
     * the item id.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio.
            // startSetRingtoneService checks the same condition again.
            if (ringtoneEnabled) {
                if (hasCellularNetwork()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indices are ignored, so a click that maps to no row plays nothing.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName(); getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Marks the row current, then has the service play it when a service and an adapter item
     * exist. After onServiceDisconnected, with audioService still set but serviceBound false, it
     * binds again with the same intent and leaves the UI refresh to onServiceConnected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The selection moves even when no service is bound, so the list still shows the
            // chosen row.
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        // The item is looked up through the adapter, so a row the adapter does not know plays
        // nothing.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the view makes refreshPlaybackUi fetch the new track's title from the
            // service.
            trackTitleView = null;
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * With swatch -1, the active color is the primary color of the toolbar theme's foreground;
     * otherwise it is the swatch. The inactive color is derived from the theme and the active
     * color and stays equal to the active color when the theme attribute is missing.
     */
    private void applyThemeColors(int swatch) {
        if (swatch == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeForegroundColor(this, themeId));
            }
        } else {
            activeColor = swatch;
        }
        // This default applies when R.attr.toolbar_theme resolves to 0.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeForegroundColor(this, themeId), activeColor);
        }
        ImageView imageView;
        TextView textView;

        imageView = findViewById(R.id.play);
       if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
       if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
           textView.setTextColor(activeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive color. updateShuffleIndicator and
        // updateRepeatIndicator recolor them once the mode is known.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Title "Song", artist "Ann" and year "1999", with no album, give "Song (Ann, 1999)". A URL,
     * if present, follows after a space. Without a title, only the URL is used. A non-empty
     * result is wrapped in listening_to; an empty name gives "".
     */
    private String buildTrackDescription(AudioItem item) {
        String name = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumPresent = album != null && album.length() > 0;
                boolean artistPresent = artist != null && artist.length() > 0;
                boolean yearPresent = year != null && year.length() > 0;
                String trackDescription = "";
                // Present parts appear in the order album, artist, year, joined by ", ". For
                // example, title "Song" with album "Hits" and year "1999" gives "Song (Hits,
                // 1999)".
                if (albumPresent || artistPresent || yearPresent) {
                    trackDescription = title + " (";
                    if (albumPresent) {
                        trackDescription += album;
                        if (artistPresent) {
                            trackDescription += ", " + artist;
                        }
                        if (yearPresent) {
                            trackDescription += ", " + year;
                        }
                    } else if (artistPresent) {
                        trackDescription += artist;
                        if (yearPresent) {
                            trackDescription += ", " + year;
                        }
                    } else if (yearPresent) {
                        trackDescription += year;
                    }
                    trackDescription = trackDescription + ")";
                } else {
                    trackDescription = trackDescription + title;
                }
                //
                // Append URL
                //
                if (item.hasUrl()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
                //
                // Set Share text
                //
                name = trackDescription;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    name = item.uri;
                }
            }
        }
        return name.length() > 0 ? getString(R.string.listening_to, name) : "";
    }

    /**
     * This reports whether the app may change system settings, which setting a ringtone,
     * notification or alarm sound requires.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true; // allow on older devices.
    }

    /**
     * A missing TelephonyManager counts as having a network. Only PHONE_TYPE_NONE gives false.
     */
    private boolean hasCellularNetwork() {
        boolean result = true;
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * A null uri is never new, so a live item without a uri goes straight to empty info.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * If the menu item exists, its action view expands at once; otherwise the request is stored
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean needDelay = true;
        if (refreshMenuItem != null) {
            needDelay = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressPending = needDelay;
    }

    /**
     * The pending values are stored first because the rationale dialog and
     * onRequestPermissionsResult read them later. Without storage permission it asks, with a
     * rationale first if the system suggests one, and returns. With permission it starts the
     * matching type at once. A type outside 1 to 3 only clears the pending values.
     */
    private void setAsWithPermission(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            //
            // Permission is not granted
            //
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //
                // Explain to the user why the storage permission is needed
                //
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio598704.this
                                     , new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                                                        , pendingRequestCode);
                                return;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                //
                // Request the permission directly.
                //
                ActivityCompat.requestPermissions(this
                     , new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                                        , pendingRequestCode);
            }
            return;
        }

        switch (type) {

            case 1:
                startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid row, not a live
     * stream, and for ringtones a phone radio. Each failure ends with its own toast. getSetAsLabel
     * throws for any type other than the three RingtoneManager types used here.
     */
    private void startSetRingtoneService(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type is refused on devices without a phone radio.
                    // Notification and alarm sounds go ahead.
                    if (!hasCellularNetwork() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Writes to the activity-private preferences, which are separate from the shared file of
     * getPreferences4. commit writes synchronously, so the values are stored before onPause
     * returns.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, so position 0 is
            // stored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Asks the manager to load the saved JSON file if it is younger than freshnessDuration
     * milliseconds. The reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and NOT_LOADED
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long freshnessDuration) {
        Intent intent = new Intent("com.cyvivan.bolaaremusic.app.Audio598704.PlaylistManager.action.LOAD"
                , null, this, Audio598704_PlaylistManager.class);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio598704_playlist.json");
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessDuration);
        startService(intent);
    }

    /**
     * Builds a playlist with the same key, modes and owner id as onCreate but without
     * fromResources, then has the manager expand it from the resource arrays and save the result.
     * The reply comes as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyvivan.bolaaremusic.app.Audio598704.PlaylistManager.action.EXPAND"
                , null, getApplicationContext(), Audio598704_PlaylistManager.class);
        Playlist newPlaylist;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio598704/playlist_1029295_711371_598704";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        newPlaylist = builder.build();
        // The playlist is handed over through a static setter before the service starts, so it is
        // already in place when the EXPAND intent is handled.
        Audio598704_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio598704_track_files);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio598704_track_titles);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio598704_track_descriptions);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio598704_track_types);

        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio598704_playlist.json");
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the adapter and restores the saved scroll position. It then uses the
     * one-shot autoplay request, which needs both a playlist and a service; without them the
     * request stays for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this // context
                    , this // clickListener
                    , this // contextMenuListener
                    , playlist
                    , R.layout.audio_list_row_audio598704
            );
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        //
        // Scroll to previous position
        //
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // listIndex is the first fully visible row that savePreferences stored, defaulting to 0.
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        if (playlist == null || audioService == null) {
            return;
        }
        // An explicit track wins over the first-track autoplay. Either plays only when the service
        // is preparing, or is paused on another playlist, so playback of this playlist is not
        // interrupted.
        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean serviceIsCurrent = playlist.isSamePlaylist(servicePlaylist);
            if (audioService.isPreparing() || (audioService.isPaused() && !serviceIsCurrent)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean serviceIsCurrent = playlist.isSamePlaylist(servicePlaylist);
            if (audioService.isPreparing() || (audioService.isPaused() && !serviceIsCurrent)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        // This line is reached after either branch, so both requests are used at most once.
        autoPlayPending = false;
    }

    /**
     * Reads "REPEAT_MODE" from the shared preferences and parses it with valueOf, defaulting to
     * "OFF". The playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        //
        // Get the saved repeat mode
        //
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        if (mode == null) {
            //
            // No saved mode. Try current playlist
            //
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                //
                // No active playlist. Try having the service return a value
                //
                mode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, under the key "PLAYLIST_MODE" with the default "SEQUENTIAL".
     */
    private Playlist.ShuffleMode getShuffleMode() {
        //
        // Get the saved shuffle mode
        //
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        if (mode == null) {
            //
            // No saved mode. Try current playlist
            //
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                //
                // No active playlist. Try having the service return a value
                //
                mode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

	/**
	 * A named file, unlike getPreferences, so anything opening the same name shares the shuffle
	 * and repeat choices. setRepeatMode and setShuffleMode write it.
	 */
	private SharedPreferences getPreferences4() {
		return getSharedPreferences("com.cyvivan.bolaaremusic.app.AudioActivity", Context.MODE_PRIVATE);
	}

    /**
     * Maps a RingtoneManager type to its display label for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getSetAsLabel(int type) {
        switch (type) {

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Shows live values only while the service plays this playlist; otherwise it resets everything
     * to "0:00" and no_track. Seek bar values are the service's position and duration units,
     * passed unchanged to TimeFormat. A new change listener replaces the previous one on every
     * call.
     */
    private void refreshPlaybackUi() {
        // Looked up again on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, there
                    // is no status, or the status is the no_track placeholder. Text set by
                    // broadcasts, such as an error message, is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    String elapsedText;
					int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        elapsedText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        elapsedText = "0:00";
                    }
                    setCurrentTimeText(elapsedText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Starts the one-second ticker only while playing. progressUpdater then posts
                    // itself again for as long as the service reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A drag seeks the service only while it plays this playlist, but the elapsed
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
						}
                    }
				});

               updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // A seek bar that exists without a service playing this playlist is disabled and
                // reset, and the rows are redrawn to drop any playing marks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
		}
    }

    /**
     * Hands the current playlist to the manager through the static setter, then sends SAVE for the
     * same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cyvivan.bolaaremusic.app.Audio598704.PlaylistManager.action.SAVE"
                , null, this, Audio598704_PlaylistManager.class);
        intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio598704_playlist.json");
        Audio598704_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the service to newPlaylist. When the service holds a copy that does not match the
     * activity's playlist, the current track carries across only if it is the same playlist;
     * otherwise the method returns and the service keeps its own.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            //
            // Update the service's version of the playlist to the new version.
            // Copy current track and state.
            //
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The match is tested against the activity's playlist, which still holds the
                // previous object here.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.currentIndex();
                    // The index is found again when the service has none or its slot no longer
                    // holds the playing item. The item is searched for first, then its uri, so a
                    // track that moved from row 3 to row 5 keeps playing as row 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied even when the playlists match, so the new
                // object reports the same state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // This also runs when the service had no playlist, so the new one is always installed.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only when both sides exist and the service holds the same playlist. Most controls and
     * all AudioServiceReceiver updates depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Stores the pending action, then explains why the settings permission is needed. OK opens
     * this package's write-settings screen with request code 50, and any other outcome clears the
     * pending values.
     */
    private void requestWriteSettings(final int type, int index) {

        pendingRequestCode = type;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        //
        // Show dialog explaining that the app must first be permitted to write settings
        //
        showConfirmDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The ACTION_MANAGE_WRITE_SETTINGS screen returns to onActivityResult,
                        // which checks canWriteSettings again.
                        String action = android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS;
                        Intent settings = new Intent(action);
                        settings.setData(Uri.parse("package:com.cyvivan.bolaaremusic.app"));
                        startActivityForResult(settings, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The view is looked up once and cached. A layout without R.id.time_current makes the call do
     * nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Updates the service, the playlist and the indicator, then saves the mode name under
     * "REPEAT_MODE". Menu callers pass null, so they change the mode without a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Turning shuffle on reshuffles the activity's playlist. The service's playlist gets the mode
     * too and is reshuffled only when it does not match the activity's, or when the activity has
     * no playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When there is no activity playlist, the service's copy is always reshuffled on
            // SHUFFLE.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // Save the shuffle mode.
        //
        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        //
        // Say what just happened
        //
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is stored even when no view exists, so onSaveInstanceState still keeps the latest
     * text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. A cancel by
     * back or an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okCancelClickListener
                                , DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
         .setPositiveButton(android.R.string.ok, okCancelClickListener)
         .setNegativeButton(android.R.string.cancel, okCancelClickListener)
         .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Null or empty messages are ignored. The one Toast has its text replaced and is shown again.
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
     * Clears the lookup state at once, then on the handler's thread swaps dialog 3 for dialog 2
     * filled from the item and the stream info. Artist, album and year are blanked, so only the
     * stream sections and the description show.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Only a non-empty StreamInfo adds details. A song title is appended after two
                    // line separators, so "Radio" with "Tune" reads "Radio", a blank line, then
                    // "Tune".
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String delimit = "";
                        delimit = System.getProperty("line.separator");
                        String description = streamInfo.getSongTitle();
                        if (description.length() > 0) {
                            trackInfoTitle = audioItem.title + delimit + delimit + description;
                        } else {
                           trackInfoTitle = audioItem.title;
                        }
                        // A status of 0 reads as offline and any other value as online. Each
                        // statistic goes on its own line.
                        shoutcast = getString(streamInfo.status == 0 ? R.string.metadata_status_offline
                                : R.string.metadata_status_online)
                                + delimit + getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners)
                                + delimit + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                + delimit + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                + delimit + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Drops the references without cancelling the task.
     */
    void stopTrackInfoLookup() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Only the scroll offset is reset, so the next dialog 2 starts at the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
    }

    /**
     * The blinker may have left the time hidden, so it is made visible again. This runs only when
     * both the timer and the view exist.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also clears the pending flag, so a later onCreateOptionsMenu does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is on and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();
        if (playButton == null ) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null ) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, and ALL_TRACKS the repeat icon in the active color. The final SRC_IN filter applies
     * the chosen color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int iconId;
            int color;
            switch (mode) {

                case OFF:
                    iconId = R.drawable.ic_repeat_black_24dp;
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    iconId = R.drawable.ic_repeat_one_black_24dp;
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    iconId = R.drawable.ic_repeat_black_24dp;
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    iconId = R.drawable.ic_repeat_black_24dp;
                    color = inactiveColor;
                    break;
            }
            indicator.setImageDrawable(getResources().getDrawable(iconId));
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL and unknown modes set the shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {

                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                // SHUFFLE keeps the current drawable and only recolors it.
                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each tick toggles the elapsed-time label between visible and invisible. It starts when
     * playback pauses on this playlist and stops through stopBlinking or onStop.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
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

    /**
     * Connects the activity to the playback service, reconciles the two playlists and then uses
     * any autoplay request that waited for the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes from the binder's serviceRef.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {

                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {

                   if (blinkTimer != null) {
                       blinkTimer.start();
                   }
                }
            }
            // An empty service takes the activity's playlist. For the same playlist, the activity
            // adopts the service's object and the adapter is rebound. A different non-empty
            // playlist stays in the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    //
                    // Keep the service's copy of the playlist, it holds the current track.
                    //
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                //
                // Start a track requested before the service was connected.
                //
                boolean serviceIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as in refreshList, except that both autoplay flags are cleared here
                // whichever branch runs.
                if (autoPlayTrack >= 0) {
                    if (audioService.isPreparing() || (audioService.isPaused() && !serviceIsCurrent)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isPreparing() || (audioService.isPaused() && !serviceIsCurrent)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Indicators are set from the saved modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared. audioService keeps its reference, so playTrackAt binds
		// again on the next play.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
		}
	};

    /**
     * On connection the cache service is pointed at its data files, and a CacheSyncTask starts to
     * align cache states with the files and playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestMerge("Audio598704_cache.dat");
            // The task reads the activity through this field, so it must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio598704.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheService = null;
            pendingConnection = null;
        }
    };

    /**
     * Moves the seek bar and elapsed label once per second. It stops posting when the service is
     * gone, the seek bar has been cleared by onStop, or playback is no longer on.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int trackSecondsElapsed = audioService.getPosition();
                    if (trackSecondsElapsed != -1) {
                        seekBar.setProgress(trackSecondsElapsed);
                        setCurrentTimeText(TimeFormat.format(trackSecondsElapsed));
                    } else {
                        seekBar.setProgress(trackSecondsElapsed);
                        setCurrentTimeText("0:00");
                    }
                    //
                    // Continue posting progress messages
                    //
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs in the background and walks every playlist item. It compares cache records with the
     * files on disk and with what the service is playing, and returns whether anything changed so
     * onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio598704 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean done = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Without a playlist or a bound cache service there is nothing to compare, and the
            // result is false.
            if (playlist != null && activity.cacheService != null) {
                boolean wifi = NetworkUtils.isStorageAvailable();
                boolean mobile = NetworkUtils.isDownloadAllowed();
                boolean modified = false;
                if (audioService != null) {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in as
                    // current, so no row matches it.
                    AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            boolean isDownloaded = activity.cacheService.isDownloaded(path);
                            CacheItem.CacheState state = CacheItem.CacheState.NONE;
                            if (isDownloaded) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                if (cacheItem.completed) {
                                    //
                                    // Persistent media item. Always show current status for these
                                    //
                                    boolean hasFile = false;
                                    // The file check runs only while NetworkUtils.isStorageAvailable() is
                                    // true. Otherwise hasFile stays false, and a persistent item
                                    // is marked not completed.
                                    if (wifi && activity.cacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            String filePath = activity.cacheService.getCachePath(fileName);

                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                hasFile = true;
                                            }
                                        }
                                    }
                                    if (!hasFile) {
                                        activity.cacheService.setCompleted(path, false);
                                        modified = true;
                                    }
                                } else {
                                    // A downloaded but not completed record becomes completed when
                                    // its file exists and is reset to NONE when it does not.
                                    // Either way the list needs a redraw.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasFile = false;
                                        if (wifi && activity.cacheService != null) {
                                            String fileName = cacheItem.fileName;
                                            if (fileName != null && fileName.length() > 0) {
                                                String filePath = activity.cacheService.getCachePath(fileName);

                                                File file = new File(filePath);
                                                if (file.exists()) {
                                                    hasFile = true;
                                                }
                                            }
                                        }
                                        if (hasFile) {
                                            activity.cacheService.setCompleted(path, true);
                                        } else {
                                            activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                                state = cacheItem.state;
                                // Queued downloads restart only when
                                // NetworkUtils.isDownloadAllowed() is true and the item is
                                // cacheable and not live. Playing or streaming marks on rows that
                                // are not current become STOPPED.
                                if (mobile && state == CacheItem.CacheState.QUEUED) {
                                    //
                                    // Restart queued downloads.
                                    //
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                           || state == CacheItem.CacheState.STREAMING) {
                                    //
                                    // Items no longer playing are marked as stopped.
                                    //
                                    if (!playingThis || !isCurrent) {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current item's state follows the service, whether or not it is
                            // cached: STREAMING or PLAYING while playing, PAUSED while paused.
                            if (playingThis && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run. continue skips the
                    // modified flag for completed items whose file exists and for records that are
                    // not DOWNLOADED.
                    int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isDownloaded = activity.cacheService.isDownloaded(path);
                            if (isDownloaded) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                if (cacheItem.completed) {
                                    //
                                    // Persistent media item. Always show current status for these
                                    //
                                    boolean hasFile = false;
                                    if (wifi && activity.cacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            String filePath = activity.cacheService.getCachePath(fileName);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                hasFile = true;
                                            }
                                        }
                                    }
                                    if (!hasFile) {
                                        activity.cacheService.setCompleted(path, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasFile = false;
                                        if (wifi && activity.cacheService != null) {
                                            String fileName = cacheItem.fileName;
                                            if (fileName != null && fileName.length() > 0) {
                                                String filePath = activity.cacheService.getCachePath(fileName);
                                                File file = new File(filePath);
                                                if (file.exists()) {
                                                    hasFile = true;
                                                }
                                            }
                                        }
                                        if (hasFile) {
                                            activity.cacheService.setCompleted(path, true);
                                        } else {
                                            activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
                // true only if at least one record changed.
                done = modified;
            } else if (activity.playlist != null) {
                //
                // Nothing to sync without the cache service.
                //
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(done);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task never redraws. Otherwise the rows are refreshed on the UI thread when
         * any record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean)result;

            if (!isCancelled() && modified && activity.recyclerView != null) {
                //
                // Refresh the list on the UI thread; cancelled tasks never refresh.
                //
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from playback broadcasts, but only while the service holds this
     * playlist; broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.cyvivan.bolaaremusic.app.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.STATE");
                intent.getIntExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to name an AudioService.PlayerState constant.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                    {
                        // onStop may have cleared the field, so the seek bar is looked up again.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is blanked on stop, while the no_track placeholder is left
                        // as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                //
                // Update list to refresh progress
                //
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyvivan.bolaaremusic.app.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int elapsed = intent.getIntExtra("com.cyvivan.bolaaremusic.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(elapsed);
                    setCurrentTimeText(TimeFormat.format(elapsed));
                }
            } else if ("com.cyvivan.bolaaremusic.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While the player is stopped, new text is blanked
                    // if a real title is already showing.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
            } else if ("com.cyvivan.bolaaremusic.app.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cyvivan.bolaaremusic.app.broadcast.ERROR".equals(action)) {
                // The error text replaces the title and is stored as statusText.
                String errorMessage = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the manager's replies. A loaded or expanded playlist replaces the activity's, gets
     * the saved modes and is pushed to the service. NOT_LOADED falls back to expanding, and an
     * expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyvivan.bolaaremusic.app.Audio598704.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist newPlaylist;
                boolean processCurrent = true;
                // && binds tighter than ||, so this reads "no service, or a service holding a
                // different non-null playlist". A service with no playlist still counts as
                // current. The test uses the old playlist, before it is replaced below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    processCurrent = false;
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                newPlaylist = Audio598704_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The saved shuffle and repeat choices override whatever modes the loaded file
                    // held.
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    //
                    // Update the indicators in case modes (shuffle, repeat, etc) are different.
                    //
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The merged playlist, with modes and the service's current index, is written
                    // back to the file.
                    savePlaylist();
                    // audioService is non-null here because processCurrent is false whenever it is
                    // null.
                    if (processCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                   }
                    //
                    // Update buttons etc
                    //
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                           if (blinkTimer != null) {
                               blinkTimer.start();
                           }
                        }
                    }
                }

            } else if ("com.cyvivan.bolaaremusic.app.Audio598704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved file, so the playlist is rebuilt from resources. This also
                // starts the refresh animation.
                expandPlaylist();

            } else if ("com.cyvivan.bolaaremusic.app.Audio598704.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist newPlaylist;
                boolean processCurrent = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    processCurrent = false;
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                newPlaylist = Audio598704_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    //
                    // Update the indicators in case modes (shuffle, repeat, etc) are different.
                    //
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (processCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The expand request asked the manager to save, so no save is sent here. The
                // animation started by expandPlaylist ends whether or not a playlist arrived.
                stopRefreshAnimation();
            } else if ("com.cyvivan.bolaaremusic.app.Audio598704.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.cyvivan.bolaaremusic.app.Audio598704.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf requires the STATUS extra to name a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A static nested class that holds its own owner reference and item. Stream info goes to
     * owner.showTrackInfo, which posts the dialog swap to the owner's handler.
     */
    static final class TrackInfoExpansionListener implements RemoteTrackInfoTask.ExpansionListener
    {
        final Audio598704 owner;
        final AudioItem item;

        TrackInfoExpansionListener(Audio598704 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onStreamInfo(StreamInfo info)
        {
            owner.showTrackInfo(item, info);
        }

        // only error codes -3 and -1 keep the returned text
        @Override
        public final void onError(String html, int msgId) {

            // For -3 and -1, the stored text makes hasNewHtml false for that value. The next
            // dialog 3 request for an item whose uri equals it then shows empty info without a new
            // query.
            switch (msgId) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            }
        }
    }

}
