/*
 * Runs a playlist screen: it shows the tracks in a RecyclerView, drives playback through a bound
 * AudioService and keeps per-track cache records current through a bound AudioCacheService. The
 * playlist comes from one of two places. A non-expandable list is built straight from resource
 * arrays in onCreate. An expandable list is loaded or expanded by the Audio596414_PlaylistManager
 * service, which hands it back through a static shared slot and announces it with local broadcasts
 * that PlaylistManagerReceiver handles. AudioServiceReceiver turns player broadcasts into seek
 * bar, time, title and button updates. The playlist, audioService and audioCacheService fields are
 * shared by every callback, so most methods null-check them. onCreate must run before onStart,
 * because onStart registers receivers on the broadcastManager created there; onStop undoes each
 * bind and registration made in onStart.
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

public class Audio596414 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Minus one means unset; onCreate fills it from AppInfo.getAppNameId, and the value is later
	 * passed to AppInfo.getAppName to build the fallback share text.
	 */
	int defaultColor = -1;

	private static boolean defaultEnabled = true;

	/**
	 * One static checker is shared by every instance and is consulted only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Compared with the no_track string to decide whether the title must be rewritten, and saved
	 * under "StatusText" so a recreated activity can show it again.
	 */
	private String statusText; // last text shown in the track title view

	private int toolbarColor;

	/**
	 * Minus one means no request is waiting. Otherwise this holds the context menu group (1
	 * ringtone, 2 notification, 3 alarm) while a permission dialog or the system settings screen
	 * is open; it is not the sound type passed to setAsSound.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * Row index that goes with pendingRingtoneType; both are reset to minus one together on every
	 * outcome.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Colour for play, pause, prev, next and the time and title text; applyColors recomputes it
	 * from the toolbar theme or the swatch colour.
	 */
	private int activeIconColor = 0xDFFFFFFF;

	/**
	 * Colour for shuffle and repeat when their mode is off; applyColors sets it from the theme's
	 * secondary colour.
	 */
	private int inactiveIconColor = 0xDFFFFFFF;

	private AudioService audioService;

	/**
	 * Set only in onServiceConnected and cleared by onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;

	/**
	 * Stops onStart and playTrack from issuing a second bindService while one is still connecting;
	 * onStop clears it together with serviceBound.
	 */
	private boolean bindingInProgress = false;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioCacheService audioCacheService;

	private boolean cacheServiceBound;

	/**
	 * Holds the return value of bindService, so a bind that the system refused leaves it false and
	 * onStart tries again next time.
	 */
	private boolean cacheServiceBindPending;

	/**
	 * These four flags gate the ringtone, notification, alarm and share entries, both when the
	 * context menu is built and when an entry is chosen.
	 */
	private boolean ringtoneAllowed = true;

	private boolean notificationAllowed = true;

	private boolean alarmAllowed = true;

	private boolean shareAllowed = true;

	private boolean shareShown = true;

	private LocalBroadcastManager broadcastManager;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * A new task is started each time the cache service connects; onStop cancels it and drops the
	 * reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Toggled by the blinker on each tick, so the current time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so posted runnables run on the thread that built it; the track
	 * info callbacks use it to reach the UI.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * The dialog's inflated view, kept so onPrepareDialog can fill it and onSaveInstanceState can
	 * read its scroll position.
	 */
	View trackInfoView;
	/**
	 * The trackInfo fields below hold the info dialog's content; they are saved in
	 * onSaveInstanceState, restored in onCreate and read by onPrepareDialog for dialog 2.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being looked up while progress dialog 3 is up; when it is present in
	 * saved state, onCreate treats the info dialog as showing.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewHtml with an item's uri and saved under "LastBad7Html".
	 */
	volatile String lastHtml;

	/**
	 * True from showTrackInfo until the info dialog's OK or cancel handler clears it.
	 */
	boolean showingTrackInfo;

	/**
	 * Set from Playlist.isExpandable; it decides whether onCreate asks the manager to load or
	 * builds from resources, and it gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; the first place that can
	 * act on it (onServiceConnected or refreshPlaylistView) clears it.
	 */
	private boolean autoPlayPending;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private int lastRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; minus one means none.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * Non-null only while the options menu exists and keeps its refresh entry; the progress
	 * helpers expand or collapse it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can replay
	 * it; it is saved across recreation.
	 */
	private boolean refreshProgressShown;

	/**
	 * True only for expandable playlists; onCreateOptionsMenu removes the refresh entry when it is
	 * false.
	 */
	private boolean needRefreshAction;

	/**
	 * Replaced wholesale whenever a load or expand broadcast delivers a new list, so any code
	 * holding the old object sees stale data.
	 */
	private Playlist playlist;

	private AudioCacheApi trackInfoCallback;

	/**
	 * Connects the activity to AudioService and reconciles the activity's playlist with the one
	 * the service already holds.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The checks below allow this reference to come back null.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// The controls are refreshed first so that the seek bar and buttons match whatever the
			// service is doing before any auto-play starts.
			refreshControls();
			// A service already paused on this playlist resumes the blinking time display, as the
			// Paused broadcast would.
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					// When the service already holds the same playlist, its object is adopted so
					// that the activity, the adapter and the service all work on one instance.
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;

						// The start index and auto-start flag are reset before the service holds
						// this list, so nothing plays until an explicit play intent arrives.
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// A service with no tracks is simply given the activity's list.
					audioService.setPlaylist(playlist);

					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// A track index from the launching intent wins over the generic auto-play of track
				// 0. Both flags are cleared so that a later rebind does not play again. When the
				// playlist is not loaded yet, refreshPlaylistView makes this decision instead. As
				// there, a track plays only when the service is stopped, or paused on another list.
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistPlaying);
				if (pendingAutoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(pendingAutoPlayTrack);
					}
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			// The icons are redrawn from the stored preferences now that the service, one of the
			// fallbacks in getShuffleMode and getRepeatMode, is known.
			updateShuffleIcon(getShuffleMode());

			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connects AudioCacheService, points it at its data file and starts a background pass that
	 * reconciles cache records with the playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;

			// The shared file is selected first, then the merge of this screen's own cache file is
			// requested, in that order.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.requestMerge("Audio596414_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			// host is set before execute because doInBackground reads every field through it.
			cacheSyncTask.host = Audio596414.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// trackInfoCallback is dropped with the service reference; nothing else clears it.
			audioCacheService = null;
			trackInfoCallback = null;
		}
	};

	/**
	 * Each tick flips the current time view; it runs while playback is paused, and stopBlinking
	 * halts it and forces the view visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second. It reschedules itself only while the service
	 * reports playing, so a pause or stop ends the loop until refreshControls posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of minus one means none is known, so the text falls back to
					// "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}
			}
		}
	};

	/**
	 * Builds share text from an item. A non-empty title is followed by the non-empty album, artist
	 * and year in brackets, then a space and the uri when hasUrl holds. For example, title "Song",
	 * no album, artist "Band" and year "1999" give "Song (Band, 1999)". With an empty title only
	 * the uri is used; with neither, the result is empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";

		if (audioItem != null) {
			String text = audioItem.title;
			if (text != null && text.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					text = text + " (";
					if (hasAlbum) {
						text = text + album;
						if (hasArtist) {
							text = text + ", " + artist;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasArtist) {
						text = text + artist;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text = text + year;
					}
					text = text + ")";
				}

				nowPlaying = text;
				// The uri is added only on the titled path; the untitled path already uses the uri
				// alone.
				if (audioItem.hasUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + audioItem.uri;
				}
			} else {
				String src = audioItem.uri;
				if (src != null && src.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}

		// A non-empty result is wrapped in the listening_to text.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Takes the context menu group (1 to 3) and a row index. When storage permission is missing,
	 * it either explains first or asks at once. The group number doubles as the permission request
	 * code, so onRequestPermissionsResult can tell which sound was meant. With the permission
	 * already held, the group is mapped to a sound type and setAsSound runs straight away.
	 */
	private void requestRingtonePermission(final int ringtoneType, int itemIndex) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio596414.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
									break;
								default:
									// Declining, or any button other than OK, forgets the pending
									// request.
									pendingRingtoneType = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneType);
			}
		} else {
			// Group 3 (alarm) maps to sound type 4, because setAsSound and getSoundTypeName accept
			// only 1, 2 and 4.
			switch (ringtoneType) {
			case 1:
				setAsSound(itemIndex, 1);
				break;
			case 2:
				setAsSound(itemIndex, 2);
				break;
			case 3:
				setAsSound(itemIndex, 4);
				break;
			}
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the stored playlist file; maxAge is sent as the maximum age
	 * in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.cyvivan.bolaaremusic.app.Audio596414.PlaylistManager.action.LOAD", null, this,
				Audio596414_PlaylistManager.class);
		intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio596414_playlist.json");
		intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Called from the lookup callbacks when info has been gathered for a live item; the work is
	 * posted to uiHandler. The task fields are cleared first, so a late callback or the progress
	 * dialog's cancel handler finds nothing left to cancel.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					// Removes the progress dialog before the info dialog is shown.
					removeDialog(3);

					// StreamInfo.empty() is compared by reference, so only that exact instance
					// counts as having no stream data.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String separator = System.getProperty("line.separator");
						boolean isOnline = streamInfo.status != 0;

						String streamTitle = streamInfo.getSongTitle();
						if (streamTitle.length() > 0) {
							// The stream's song title goes below the item title after a blank
							// line; for example, "Radio X" and "Tune" give "Radio X", an empty
							// line, then "Tune".
							trackInfoTitle = audioItem.title + separator + separator + streamTitle;
						} else {
							trackInfoTitle = audioItem.title;
						}
						trackInfoShoutcast = "";
						// One line each for status, current and unique listeners, peak, maximum
						// and bitrate, joined by the platform line separator, with none after the
						// last.
						trackInfoShoutcast += getString(isOnline ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ separator;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
								streamInfo.uniqueListeners) + separator;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";

					trackInfoAlbum = "";

					trackInfoYear = "";

					trackInfoDescription = audioItem.description;

					// A fresh dialog starts scrolled to the top; a restored one gets its offset
					// from the saved state instead.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) leads to onCreateDialog the first time and to onPrepareDialog
					// every time, which copies these fields into the view.
					showDialog(2);

					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	void stopTrackInfoLookup() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Only the scroll offset is reset; the text fields are left alone.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog() {
	}

	/**
	 * True for any non-null url other than the last recorded one, and false for a null url.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastHtml);
	}

	/**
	 * The sound type here is 1, 2 or 4. The checks run in order: external storage mounted, a
	 * playlist present, a valid index, not a live stream, and telephony present when the type is
	 * 1. Only when all pass does SetRingtoneService get the item, the playlist folder and the
	 * type.
	 */
	private void setAsSound(int index, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem itemFile = null;
			if (playlist.isValidIndex(index)) {
				itemFile = playlist.getItem(index);
			}
			if (itemFile != null) {
				if (itemFile.type.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

				// Type 1 is the ringtone, which needs a phone; notification and alarm sounds skip
				// this check.
				if (!hasTelephony() && ringtoneType == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent serviceIntent = new Intent(this, SetRingtoneService.class);
				serviceIntent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.AUDIO_ITEM", itemFile);
				serviceIntent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				serviceIntent.putExtra("com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

				startService(serviceIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A value of minus one means the colour is taken from the toolbar theme's foreground through
	 * getPrimaryColor. If the theme attribute is absent, activeIconColor keeps its previous value.
	 * inactiveIconColor starts equal to the active colour and is replaced by the theme's secondary
	 * colour when the attribute exists. Transport icons and time and title text get the active
	 * colour; shuffle and repeat get the inactive one.
	 */
	private void applyColors(int activeColor) {
		int color;

		// If color is not set, get default color
		if (activeColor == -1) {
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getThemeForegroundColor(this, resId);

				color = ThemeUtils.getPrimaryColor(color);
				activeIconColor = color;
			}
		} else {
			activeIconColor = activeColor;
		}
		inactiveIconColor = activeIconColor;
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			color = ThemeUtils.getThemeForegroundColor(this, resId);

			color = ThemeUtils.getSecondaryColor(color, activeIconColor);
			inactiveIconColor = color;
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeIconColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeIconColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeIconColor);
		}
	}

	/**
	 * Sends the mode to the service and the local playlist, redraws the icon and stores the mode
	 * name under "REPEAT_MODE" with commit, which writes before returning. The toast appears only
	 * for the icon button path, which passes text; menu choices pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show toast text, provided it has been set
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Below API 23 there is no runtime check, so the result is always true.
	 */
	private boolean canWriteSystemSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Remembers the pending choice and, after confirmation, opens the system screen for writing
	 * settings with request code 50. onActivityResult picks the choice up from there.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, int itemIndex) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The data uri names this app's package, so the settings screen opens on its
					// own entry.
					intent.setData(Uri.parse("package:com.cyvivan.bolaaremusic.app"));
					startActivityForResult(intent, 50);
					break;

				default:
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the which argument; a back
	 * press or outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * One Toast instance is reused, so quick toggles replace its text instead of stacking
	 * messages; null or empty text shows nothing.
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
	 * The view is looked up lazily, because onStop clears some view fields and layouts may not yet
	 * be inflated.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps sound types 1, 2 and 4 to names for messages; any other value throws
	 * IllegalArgumentException, so callers must pass the mapped type and not the menu group.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case 1:
			return getString(R.string.ringtone);
		case 2:
			return getString(R.string.notification_sound);
		case 4:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Records the text even when the view cannot be found, so saved state and later comparisons
	 * still see it.
	 */
	private void setTrackTitle(String title) {
		//remember most recent value
		statusText= title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * When the menu is not built yet, only the request is recorded; onCreateOptionsMenu calls this
	 * again once refreshMenuItem exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressShown = false;
		} else {
			refreshProgressShown = true;
		}
	}

	/**
	 * Always clears the pending flag, even when there is no menu item to collapse.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressShown = false;
	}

	/**
	 * Rebuilds the playlist from resources. A template with this screen's key, modes and id is
	 * placed in the manager's shared slot, and the manager is told which resource arrays to expand
	 * and to save the file afterwards. Progress shows until a PLAYLIST_EXPANDED or ERROR broadcast
	 * hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.cyvivan.bolaaremusic.app.Audio596414.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio596414_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The same key is used in onCreate's resource build, so lists from either path are the
		// same playlist.
		builder.key = "Audio596414/playlist_1029295_711371_596414";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio596414_PlaylistManager.setSharedPlaylist(builder.build());
		intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596414_track_files);
		intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596414_track_titles);
		intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio596414_track_descriptions);
		intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio596414_track_types);
		intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio596414_playlist.json");
		intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Attaches the playlist to the RecyclerView and restores the scroll position saved by
	 * savePlaybackState. It then settles any pending auto-play. When the playlist or service is
	 * still missing, both flags stay set so onServiceConnected can act later.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// Refresh playlist display and position
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596414);
			// The adapter is created only once; later calls swap the list into the existing
			// adapter so row views are reused.
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences settings = getPreferences(0);
		if (settings != null) {
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// A track plays only when the service is stopped, or paused on another list; a
				// list already playing or paused here is left untouched.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
					playTrack(0);
				}
			} else {
				// Nothing was pending, so the flag reset below is skipped.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Selects a row and asks the service to play it. The index is set on the playlist even when no
	 * item can be fetched. Play starts only when the adapter yields an item and the service is
	 * known, and the service gets the playlist before the play intent so the TRACK_INDEX extra
	 * refers to it.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		RecyclerView recyclerView = this.recyclerView;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(index);
		}

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", index);
			startService(intent);

			// refreshControls rewrites the title only when this view field is null or the status
			// is no_track, so clearing it makes the new track's title appear.
			trackTitleView = null;
			if (!serviceBound) {
				bindingInProgress = true;
				// When not yet bound, the same play intent is used to bind; onServiceConnected
				// then calls refreshControls.
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshControls();
			}
		}
	}

	/**
	 * Looks the seek bar up again on every call, because onStop nulls it. With the service playing
	 * this playlist, it copies duration, position, title and play state into the views. Otherwise
	 * it disables the seek bar, zeroes the times, shows no_track and stops blinking.
	 */
	private void refreshControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {

				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// A title other than no_track that is already on screen is kept, so a text
					// from NOW_PLAYING_TEXT_CHANGED is not overwritten.
					if (trackTitleView != null && statusText!=null && !statusText.equals(getString(R.string.no_track))) {
						//do nothing, its already set
					} else {
						setTrackTitle(audioService.getTitle());
					}

					int position = audioService.getPosition();
					String currentTimeText;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTimeText = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);

					String totalTimeText;
					int duration = audioService.getDuration();
					if (duration != -1) {
						totalTimeText = TimeFormat.format(duration);
					} else {
						totalTimeText = "0:00";
					}
					setTotalTimeText(totalTimeText);

					// Polling starts only while playing; progressUpdater keeps itself going from
					// there.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is installed again on every refresh. It reacts only to user drags:
				// the service seeks only when this playlist is playing, while the time text always
				// follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
						// Nothing required
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
						// Nothing required
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int pro, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(pro);
							}
							setCurrentTimeText(TimeFormat.format(pro));
						}
					}
				});

				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayButtons(false);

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
	 * Exactly one of play and pause is visible. Pause shows only when started is true and the
	 * service is on this playlist; for example, the Preparing broadcast passes true so pause
	 * appears before audio starts.
	 */
	private void updatePlayButtons(boolean started) {
		boolean playerRunning = started && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playerRunning) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playerRunning) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The manager reads the list from its static shared slot, so the slot must be set before the
	 * service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.cyvivan.bolaaremusic.app.Audio596414.PlaylistManager.action.SAVE", null, this,
				Audio596414_PlaylistManager.class);
		intent.putExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.FILENAME", "Audio596414_playlist.json");
		Audio596414_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A named preferences file, separate from getPreferences(0), which is private to this
	 * activity; the repeat and shuffle modes live here, while listIndex and playback state go in
	 * the activity's own preferences.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.cyvivan.bolaaremusic.app.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible
	 * (RecyclerView.NO_POSITION), together with the playlist's player state and current track.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences settings = getPreferences(0);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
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

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			// valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
			// constant; the default string means a missing key gives OFF.
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		// Reached only when the preferences object is null, since valueOf never returns null.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			// Same scheme as getRepeatMode, under "PLAYLIST_MODE" with SEQUENTIAL as the default.
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private boolean hasTelephony() {

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Returns true when no TelephonyManager is available or the phone type is anything but
		// PHONE_TYPE_NONE.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The playlist test that most UI updates hinge on: both objects must exist and isSamePlaylist
	 * must accept the service's list.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			// The view is forced visible so the time is not left hidden halfway through a blink.
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// In the shown callers, the playlist field already holds newPlaylist when this
				// runs, so a service list that matches it needs no index mapping.
				Playlist.checkState();
				if (!serviceList.matches((Object)playlist)) {
					// A service holding a different playlist keeps it untouched.
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is reused when it still points at its current item.
					// Otherwise the current item is searched in the new list by identity and then
					// by uri. For example, if the service reports index -1 but is playing the item
					// whose uri the new list holds at position 4, the new list is set to 4.
					int serviceIndex = serviceList.currentIndex();
					if (serviceIndex == -1
							|| !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							serviceIndex = newPlaylist.indexOf(serviceItem);
							if (serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					// An index that cannot be found (minus one) or is out of range leaves the new
					// list's selection alone.
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// The new list takes the service's player state so its rows draw the right play or
				// pause state.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// The service gets the new object even when it held no list before.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reconciles cache records with the playlist off the UI thread and returns whether anything
	 * changed, so onPostExecute redraws the list only when needed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio596414 host;

		@Override
		protected final Object doInBackground(Object[] parameters) {
			boolean changed = false;
			// The list is read once, as a load or expand broadcast may replace host.playlist.
			Playlist playlist = host.playlist;

			if (playlist != null && host.audioCacheService != null) {
				// The first flag gates every file-existence check, and the second gates new
				// download requests.
				boolean downloadOnMobile = NetworkUtils.isStorageAvailable();
				boolean downloadOnWifi = NetworkUtils.isDownloadAllowed();
				AudioService service = host.audioService;
				if (service != null) {
					boolean playerActive = playlist.isSamePlaylist(service.getPlaylist());
					// AudioItem.empty() stands for no current track when another playlist is
					// playing, so no row counts as current.
					AudioItem serviceItem = playerActive ? service.getCurrentItem() : AudioItem.empty();
					for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String cacheId = audioItem.uri;
							boolean currentTrack = audioItem.isSameAs(serviceItem);
							if (host.audioCacheService.isDownloaded(cacheId)) {
								CacheItem cacheItem = host.audioCacheService.getCacheItem(cacheId);

								// Sync downloaded status
								if (cacheItem.completed) {
									// A completed record with no usable file, or with the first
									// flag false, is marked not completed.
									boolean serviceFileExists =
											downloadOnMobile && host.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0 &&
											new File(host.audioCacheService.getCachePath(cacheItem.fileName)).exists();
									if (!serviceFileExists) {
										host.audioCacheService.setCompleted(cacheId, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED record becomes completed when its file exists
									// and drops back to NONE when it does not; either way the row
									// must be redrawn.
									boolean serviceFileExists =
											downloadOnMobile && host.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0 &&
											new File(host.audioCacheService.getCachePath(cacheItem.fileName)).exists();

									if (serviceFileExists) {
										host.audioCacheService.setCompleted(cacheId, true);
									} else {
										host.audioCacheService.setStatus(cacheId, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are sent to download only when the second flag
								// allows it and the item is cacheable and not live.
								if (downloadOnWifi && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLive()) {
										host.audioCacheService.requestDownload(audioItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Make sure queued and playing items are
									// properly reflected
									if (!playerActive || !currentTrack) {
										host.audioCacheService.setStatus(cacheId, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Make sure current playing track is properly reflected
							if (playerActive && currentTrack) {
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										host.audioCacheService
												.setStatus(cacheId, CacheItem.CacheState.STREAMING);
									} else {
										host.audioCacheService.setStatus(cacheId, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (service.isPaused()) {
									host.audioCacheService.setStatus(cacheId, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String cacheId = audioItem.uri;
							if (host.audioCacheService.isDownloaded(cacheId)) {
								CacheItem cacheItem = host.audioCacheService.getCacheItem(cacheId);

								// Sync downloaded status
								if (cacheItem.completed) {
									boolean serviceFileExists =
											downloadOnMobile && host.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0 &&
											new File(host.audioCacheService.getCachePath(cacheItem.fileName)).exists();
									if (!serviceFileExists) {
										host.audioCacheService.setCompleted(cacheId, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean serviceFileExists =
											downloadOnMobile && host.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0 &&
											new File(host.audioCacheService.getCachePath(cacheItem.fileName)).exists();

									if (serviceFileExists) {
										host.audioCacheService.setCompleted(cacheId, true);
									} else {
										host.audioCacheService.setStatus(cacheId, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (host.playlist != null) {
				AudioCacheService audioCacheService = host.audioCacheService;
			}
			// The result is boxed for AsyncTask's Object signature; onPostExecute unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// A cancelled task or a destroyed list view skips the redraw.
			if (!isCancelled() && changed && host.recyclerView != null) {
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Turns the player's local broadcasts into control updates; every broadcast is ignored while
	 * the service is on another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.cyvivan.bolaaremusic.app.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.STATE");
				intent.getIntExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlayerState.valueOf(playerState)) {
				// Preparing shows pause at once and zeroes the seek bar, so the controls react
				// before audio starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTitle());
					}

					updatePlayButtons(true);

					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// refreshControls picks up the new duration and starts the position polling.
				case Playing:
					refreshControls();

					updatePlayButtons(true);

					stopBlinking();
					break;
				// Pause swaps the buttons and starts the blinking time display.
				case Paused:
					updatePlayButtons(false);

					if (blinker != null) {
						blinker.start();
					}
					break;
				// The seek bar may have been cleared by onStop, so it is looked up again before it
				// is reset.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					updatePlayButtons(false);
					stopBlinking();
					// A title other than no_track is blanked, so a stopped player does not keep
					// showing the last track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Rows are redrawn after any state change so their play markers follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.cyvivan.bolaaremusic.app.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.cyvivan.bolaaremusic.app.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.cyvivan.bolaaremusic.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; non-empty text arriving after the player has stopped
				// is blanked when a real title is still showing.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
					//received broadcast with track name but we already stopped playing?
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.cyvivan.bolaaremusic.app.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.cyvivan.bolaaremusic.app.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the track title; a null one leaves the title
				// alone.
				String errorMessage = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cyvivan.bolaaremusic.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.cyvivan.bolaaremusic.app.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	/**
	 * Handles manager results. A loaded or expanded list replaces the playlist and has the stored
	 * modes applied. It is synced to the service, shown in the list and drawn in the icons. A list
	 * that could not be loaded leads to an expand from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.cyvivan.bolaaremusic.app.Audio596414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playlistPlaying = !(audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist));
				// The stored preferences override the modes saved in the playlist file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio596414_PlaylistManager.getSharedPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());

					updateRepeatIcon(getRepeatMode());

					// The loaded list is written back with the preference modes applied.
					savePlaylist();

					if (playlistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshControls();
					// A service already paused on this list restarts the blinking time display.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.cyvivan.bolaaremusic.app.Audio596414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored file yields a rebuild from resources, whose result arrives as
				// PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.cyvivan.bolaaremusic.app.Audio596414.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistPlaying = !(audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio596414_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());

					updateRepeatIcon(getRepeatMode());

					if (playlistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh progress is hidden whether or not the manager returned a playlist.
				hideRefreshProgress();
			} else if ("com.cyvivan.bolaaremusic.app.Audio596414.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.cyvivan.bolaaremusic.app.Audio596414.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.cyvivan.bolaaremusic.app.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Of the error statuses, only a failed expand has visible progress to hide;
					// valueOf throws for a status name that is not a constant.
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Minus one means no profile colour, so the control bar keeps its background. The title colour
	 * becomes the active icon colour, and minus one there sends applyColors back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int profileColor, int titleTextColor) {
		if (profileColor != -1) {
			toolbarColor = profileColor;
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(titleTextColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio596414_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		// Passes the string "material" to the shared parent checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		// This is not a detail activity
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Binds the player and cache services when neither bound nor connecting, registers the three
	 * local receivers once each, and refreshes the controls. Receivers are registered with the
	 * manager created in onCreate, and onStop undoes each of these steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Read the selected player type from preferences
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent("com.cyvivan.bolaaremusic.app.audio.action.START", null, this, AudioService.class);
			// The player type extra is sent as 0, the same value the other play intents in this
			// screen send.
			intent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceBindPending) {
			cacheServiceBindPending = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The null checks keep a receiver from being registered twice; onStop nulls each one after
		// unregistering it.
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
			IntentFilter filter = new IntentFilter("com.cyvivan.bolaaremusic.app.Audio596414.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cyvivan.bolaaremusic.app.Audio596414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cyvivan.bolaaremusic.app.Audio596414.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cyvivan.bolaaremusic.app.Audio596414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cyvivan.bolaaremusic.app.Audio596414.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Called even before the service connects; with no service it shows the idle state.
		refreshControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The list is saved only when it comes from the manager and the manager is not busy with
		// it.
		if (playlistExpandable && !Audio596414_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still connecting is undone too; both flags are reset so onStart binds again.
		if (serviceBound || bindingInProgress) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		if (cacheServiceBound || cacheServiceBindPending) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindPending = false;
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

		// View fields are dropped so the next lookups re-find the views; the setters look them up
		// lazily.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh item and clears the pending flag, so a reshown menu starts without
		// progress.
		hideRefreshProgress();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the request sent by requestWriteSettingsPermission. If writing is now
		// allowed, the stored choice continues through requestRingtonePermission, which may still
		// ask for storage access; if not, the choice is dropped.
		if (requestCode == 50) {
			if (canWriteSystemSettings()) {
				if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
					requestRingtonePermission(pendingRingtoneType, pendingItemIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the context menu group (1 to 3) passed by requestRingtonePermission;
		// group 3 becomes sound type 4. The pending fields are cleared afterwards for every
		// request code, including those passed to super.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come first, since onStart and onStop use this manager to register and unregister
		// the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio596414_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = AppInfo.getAppNameId(this);
		}

		// If re-establishing a previous state
		boolean wasShowingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			wasShowingTrackInfo = showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// An item still waiting for info means the lookup was running, so the dialog counts as
			// showing.
			if (pendingTrackItem != null) {
				wasShowingTrackInfo = true;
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

				setTrackTitle(statusText);
			}
			refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play applies only to a fresh launch; a recreated activity or one opened from the
		// notification leaves the player as it is.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is already loading (for example after a rotation), no new load starts;
		// its broadcast will deliver the list, and the saved flags are kept.
		if (!Audio596414_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio596414_track_types, R.array.Audio596414_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 86400000 ms, or 24 hours. It is 0 when the info dialog was
				// showing or loading.
				loadPlaylist((!showingTrackInfo && !wasShowingTrackInfo) ? 86400000L : 0L);
			} else {
				// A non-expandable list is built from the four resource arrays right away and
				// shown without going through the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio596414/playlist_1029295_711371_596414";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio596414_track_files,
						R.array.Audio596414_track_titles,
						R.array.Audio596414_track_descriptions,
						R.array.Audio596414_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.playlistId = getClass().getName();
				playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		} else {
			// A fresh launch during a running load still needs to know whether the list is
			// expandable, to decide whether a refresh entry appears.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio596414_track_types, R.array.Audio596414_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expand already in progress shows its progress now; showRefreshProgress defers it
			// until the menu exists.
			if (Audio596414_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

		// Save system rotation
		WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Theme colours are applied until onToolbarSwatchReady supplies a swatch colour.
		applyColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view and saved only while the info dialog
		// is open.
		if (showingTrackInfo && trackInfoView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Cancelling the info task, stopping the blinker and dropping the service reference keeps late
	 * callbacks from reaching a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		if (blinker != null) {
			blinker.stop();
		}

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The scroll position and playback state are saved on every pause, so they survive even when
	 * the activity is not stopped.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-backed lists are refreshed on return. A status of EXPANDED triggers a new
		// expand, and SAVED triggers a load with the 24-hour max age; any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio596414_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched. The info
	 * view is kept in trackInfoView for onPrepareDialog and for saving scroll state. Closing
	 * dialog 2 either way clears showingTrackInfo, so it is not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running lookup and clears its fields, so
			// the lookup's callback finds trackInfoTask null and does nothing.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Dialog 2 is refilled on each show: the title falls back to track_has_no_title, and each of
	 * the artist, album, year, stream and description sections is hidden with its heading and rule
	 * when its text is null or empty. Preparing dialog 3 starts the info lookup for
	 * pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View ruleView = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				ruleView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				ruleView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				ruleView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the description has been laid
							// out; set directly, the offset could be lost on a view that is not
							// yet measured.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			// Live items use RemoteTrackInfoTask, but only when isNewHtml accepts their uri;
			// otherwise they get the empty info at once. Other items read info from the bundled
			// asset or from the stream. Each callback acts only while trackInfoTask is still set,
			// so a cancelled lookup is ignored.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLive()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.Listener() {
							@Override
							public final void onStreamInfo(StreamInfo streamInfo) {
								if (trackInfoTask != null) {
									removeDialog(3);
									trackInfoTask = null;
									pendingTrackItem = null;
									showTrackInfo(item, streamInfo);
								}
							}
						});
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(TrackInfo trackInfo) {
							if (trackInfoTask != null) {
								removeDialog(3);

								trackInfoTask = null;
								pendingTrackItem = null;

								// Non-live results go to Audio596414TrackInfoLoadedListener along
								// with the item.
								new Audio596414TrackInfoLoadedListener(Audio596414.this, item).onTrackInfo(trackInfo);
							}
						}
					};

					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						try {
							String from = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Asset paths are relative to the playlist folder. For example, folder
							// "music" and uri "a.mp3" open "music/a.mp3". A playlist still loading
							// after recreation gives no folder.
							if (folder != null && !"".equals(folder)) {
								from = folder + "/" + from;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(from) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										Audio596414.this.removeDialog(3);
										String errorMessage = Audio596414.this.getString(R.string.error_could_not_get_selected_item);
										Toast.makeText(Audio596414.this, errorMessage, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
				}
			} else if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						String errorMessage = Audio596414.this.getString(R.string.error_could_not_get_selected_item);
						Toast.makeText(Audio596414.this, errorMessage, Toast.LENGTH_LONG).show();
					}
				});
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share entry is pinned to the action bar with its own icon, or removed from the menu
		// entirely.
		if (shareShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {

				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh entry exists only for expandable lists; a progress request made before the
		// menu existed is replayed now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressShown) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked shuffle and repeat entries are taken from the stored preferences each time
		// the menu opens.
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				subMenuItem = subMenu
						.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				subMenuItem = subMenu.findItem(itemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
		// The shuffle entries leave consumed false, so super.onOptionsItemSelected also sees them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		// The repeat entries do nothing without a playlist and then fall through to super.
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.refresh:
			// The scroll state is saved before the list is rebuilt, and refreshPlaylistView
			// scrolls back to it.
			savePlaybackState();
			expandPlaylist();

			consumed = true;
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.goto_current_track:
			consumed = true;
			// This entry only shows the no_current_track message.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			consumed = true;
			break;
		case R.id.share:
			String shareText = "";
			// With a track loaded, the text is the service title in listening_to plus the item's
			// url. Otherwise the playlist's current item goes through buildNowPlayingText. If both
			// are empty, the app name is shared instead.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getTitle();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, nowPlaying);
					shareText = nowPlaying;
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasUrl()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else if (playlist != null) {
				int trackIndex = playlist.currentIndex();
				if (trackIndex != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);

			consumed = true;
			break;
		}
		if (!consumed) {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed ? true : false;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The play button hands the current playlist to the service and plays its
					// current index, or 0 with no playlist.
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
				// When this playlist is not the one playing, prev and next only move the local
				// selection and redraw the rows, without starting playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView recyclerView = this.recyclerView;
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView recyclerView = this.recyclerView;
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast each
				// time.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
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
			}
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes from the adapter are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id the row index; onContextItemSelected decodes
	 * both. Groups are 1 ringtone, 2 notification, 3 alarm, 4 share and 6 track info. Info is
	 * offered only when the row has an item, and ringtone only with telephony.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Menu item ids carry the row index; an id of minus one goes straight to super.
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			boolean reportEvent = false;
			switch (groupId) {
			case 1:
				if (ringtoneAllowed) {
					// Writing system settings is checked first and storage permission second, so a
					// sound is set only after both are granted.
					if (canWriteSystemSettings()) {
						requestRingtonePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSystemSettings()) {
						requestRingtonePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSystemSettings()) {
						requestRingtonePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						String shareText;
						if (audioItem != null) {
							// Per-row share text; an empty build falls back to the app name, as in
							// the options menu.
							shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										AppInfo.getAppName(this, defaultColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLive();
						// The item is stored before showDialog(3), because onPrepareDialog reads
						// pendingTrackItem to start the lookup.
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					// Downloads a cacheable, non-live track and plays it when done. The play
					// intent carries the row index, playlist id, manager prefix, title and a
					// PendingIntent that loads this playlist file, so the service can play it
					// without this activity. Each PendingIntent takes its own code from
					// RequestCodes.next(), so the play and load intents are not merged.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
						int requestId = RequestCodes.next();

						String trackName = audioItem.title;
						Intent playIntent = new Intent("com.cyvivan.bolaaremusic.app.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_MANAGER_PREFIX",
								Audio596414_PlaylistManager.getActionPrefix());
						if (trackName != null && !trackName.isEmpty()) {
							playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.TITLE", trackName);
						}
						String filename = "Audio596414_playlist.json";

						Intent loadIntent = Audio596414_PlaylistManager.createLoadIntent(this, filename);
						playIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

						if (pendingIntent != null) {
							// A bound cache service takes the request directly; otherwise a
							// DOWNLOAD intent starts it with autoplay and the pending play intent.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							reportEvent = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Downloads without playing, through the bound service or a DOWNLOAD intent
					// with autoplay false.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.requestDownload(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(index);
				reportEvent = true;
				break;
			case 16:
				// Pause, and stop below, act only when the row is the current track of the
				// playlist the service is playing.
				if (audioService != null && playlist != null) {
					boolean playThis = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(index)) {
							playThis = true;
						}
					}
					if (playThis) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean playThis = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(index)) {
							playThis = true;
						}
					}
					if (playThis) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 18:
				// On the playing current track, progress resets both in the player by seeking to 0
				// and in the cache record; on any other row only the cache record resets, and only
				// with the cache service bound.
				if (audioService != null && playlist != null) {
					boolean directUpdate = true;
					boolean updated = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							updated = true;
							directUpdate = false;
						}
					}
					if (directUpdate && audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// The cached file is deleted through the bound service or a DELETE intent.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.cyvivan.bolaaremusic.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			if (reportEvent) {
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
	 * active colour, and ALL_TRACKS the plain icon in the active colour; any other value falls
	 * back to the plain icon in the inactive colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveIconColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeIconColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeIconColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local list and the service's list, redraws the icon and stores the
	 * name under "PLAYLIST_MODE". The service's list is shuffled on its own only when it does not
	 * match the local list, which has already been shuffled, so a shared list is not shuffled
	 * twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.matches(playlist))) {
				serviceList.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Show toast text, provided it has been set
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		final ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				// Only SEQUENTIAL sets the drawable; SHUFFLE keeps the current drawable and
				// changes just the colour.
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveIconColor;
				break;
			case SHUFFLE:
				color = activeIconColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * This is the same view the blinker toggles, so a lookup here also lets the blinker and
	 * stopBlinking reach it.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

}
