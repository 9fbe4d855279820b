/*
 * Keeps an in-memory map of cached audio downloads keyed by source URI, saves it to a named cache
 * file and reloads it, and runs downloads into that cache. The service never does the file or
 * network work itself. It starts AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater and
 * FileDownloader with intents, then learns their outcome from local broadcasts. Four inner
 * receivers turn those broadcasts into map changes and re-broadcast AudioCache events to the app.
 * Shared state ties this together: the static registry of maps by filename, the
 * currentFile/savingFile/loadingFile names that drop duplicate or stale work, timestamps that
 * decide whether a save is needed, and a download counter that holds the foreground notification.
 * onCreate must run before any command, since it sets broadcastManager and registers the
 * receivers.
 */
package com.cyvivan.bolaaremusic.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.cyvivan.bolaaremusic.app.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheApi query or setter works on the map in cache and falls back to a neutral value
 * once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	
	/**
	 * A static registry of maps by cache filename, shared by every instance in the process. The
	 * saver intent carries only a filename, and saveFile registers the map under that name just
	 * before starting it.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * Null or empty names are ignored. A null cache removes the entry instead of storing it,
	 * because ConcurrentHashMap rejects null values.
	 */
	public static void registerCache(String filename, AudioCacheMap cache){
		if(filename != null && filename.length() > 0){
			if(cacheMaps == null){
				cacheMaps = new ConcurrentHashMap<>();
			}
			if(cacheMaps != null){
				if(cache != null){
					cacheMaps.put(filename, cache);
				} else {
					// remove from map
					cacheMaps.remove(filename);
				}
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, and also before anything has been registered.
	 */
	public static AudioCacheMap getCacheFor(String filename){
		return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
	}

	/**
	 * Name of the cache file the map in cache belongs to; an empty string means none has been
	 * chosen yet.
	 */
	private String currentFile = "";
	/**
	 * Names of the files an in-flight saver or loader run is handling. saveFile and startLoader
	 * compare against them to drop duplicate requests, and the receivers compare against them to
	 * ignore broadcasts about other names.
	 */
	private String savingFile;
	private String loadingFile;
	/**
	 * A file whose load waits until the running save ends. Each saver outcome starts its loader
	 * and clears it, and startLoader also clears it.
	 */
	private String pendingFile = "";
	/**
	 * The map counts as dirty while lastLoadTime is later than lastSaveTime. On SAVED,
	 * lastSaveTime takes the request time rather than the finish time, so edits made during a save
	 * stay dirty. Example: save requested at 100, status change at 150, SAVED at 200; lastSaveTime
	 * becomes 100, lastLoadTime is 150, so isDirty is still true.
	 */
	private long lastSaveTime;
	private long saveRequestTime;
	private long lastLoadTime;
	/**
	 * Reports the map's delete outcome to the app as a DELETED broadcast, or as an ERROR broadcast
	 * carrying the localized message with the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener(){
		@Override
		public final void onDeleted(final String key, final String path, final boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, path);
			} else {
				broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Replaced whenever the current file changes or a merge adopts another map, and set to null by
	 * onDestroy.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);
	
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads that hold the foreground notification. Each enqueue raises it, and each
	 * terminal event for a running key lowers it. At zero it is clamped, a dirty map is saved and
	 * the foreground notification is removed.
	 */
	private int activeDownloads;
	/**
	 * Keys that are queued or downloading. The set is dropped back to null whenever it empties.
	 */
	private Set<String> pendingDownloads;
	LocalBroadcastManager broadcastManager;
	
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Persists a "notfound_" flag for the filename in the service's private preferences.
	 * requestMerge reads that flag and never asks to merge that file again. apply writes in the
	 * background.
	 */
	private static void markNotFound(Context ctx, String filename){
		if(filename != null && filename.length() > 0){
			SharedPreferences sharedpreferences = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
  			if(sharedpreferences != null){
  				SharedPreferences.Editor edit = sharedpreferences.edit();
  				if(edit != null){
  					edit.putBoolean("notfound_" + filename, true);
  					edit.apply();
  				}
  			}
		}
	}
	
	private StatusListener listener;
	/**
	 * Every state change stamps lastLoadTime, which marks the map dirty for the next
	 * saveIfChanged. It then broadcasts the change and forwards it to listener when one is set.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(final String key, final CacheState newState) {
			lastLoadTime = System.currentTimeMillis();
			broadcastStatusUpdate(key, newState);
			if (listener != null) {
				listener.onStatusChanged(key, newState);
			}
		}
	};
	
	/**
	 * The state travels as its enum name, so a receiver can turn it back with CacheState.valueOf.
	 */
	private void broadcastStatusUpdate(String key, CacheState newState) {
		Intent intent = new Intent();
		intent.setAction("com.cyvivan.bolaaremusic.app.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyvivan.bolaaremusic.app.extra.STATUS", newState.name());
		intent.putExtra("com.cyvivan.bolaaremusic.app.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.cyvivan.bolaaremusic.app.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", fromUri);
		intent.putExtra("com.cyvivan.bolaaremusic.app.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String fname) {
		Intent intent = new Intent();
		intent.setAction("com.cyvivan.bolaaremusic.app.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyvivan.bolaaremusic.app.extra.FILENAME", fname);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String fname) {
		Intent intent = new Intent();
		intent.setAction("com.cyvivan.bolaaremusic.app.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyvivan.bolaaremusic.app.extra.FILENAME", fname);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.cyvivan.bolaaremusic.app.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", fromUri);
		intent.putExtra("com.cyvivan.bolaaremusic.app.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * A generic error: the FILE extra is empty and no message is attached. broadcastFileError
	 * below uses the same action with both extras filled.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.cyvivan.bolaaremusic.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyvivan.bolaaremusic.app.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastFileError(String file, String error) {
		Intent intent = new Intent();
		intent.setAction("com.cyvivan.bolaaremusic.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyvivan.bolaaremusic.app.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.cyvivan.bolaaremusic.app.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Repeated requests for the file already loading start only one loader run. loadingFile is
	 * reset to an empty string when the loader reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR
	 * for it.
	 */
	final void startLoader(String fname) {
		// check if we were doing this one already
		if (fname != null && fname.length() > 0 && !fname.equals(loadingFile)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("com.cyvivan.bolaaremusic.app.extra.FILENAME", fname);
			loadingFile = fname;
			startService(intent);
			// clear if this was the pending file
			if (fname.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}
	
	/**
	 * True once any status change, load or merge is newer than the request time of the last
	 * successful save.
	 */
	private boolean isDirty() {
		return lastLoadTime > lastSaveTime;
	}
	
	private void saveIfChanged() {
		if (isDirty()) {
			long now = System.currentTimeMillis();
			// Always saves under currentFile; an empty name makes saveFile do nothing.
			saveFile(currentFile);
		}
	}
	
	/**
	 * A second request for the file already being saved is dropped until the saver reports back.
	 * saveRequestTime is recorded here so SAVED can mark exactly this point as clean.
	 * ContextCompat picks startForegroundService on Android O and later, which requires the
	 * started service to call startForeground promptly.
	 */
	private void saveFile(String fname) {
		// skip if this file is already being saved
		if (fname != null && fname.length() > 0 && cache != null && !fname.equals(savingFile)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			registerCache(fname, cache);
			intent.putExtra("com.cyvivan.bolaaremusic.app.extra.FILENAME", fname);
			savingFile = fname;
			saveRequestTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(AudioCacheService.this, intent);
		}
	}
	
	/**
	 * When the registry has no map for fname, a fresh map is made, optionally seeded with the
	 * current entries, registered, and then filled from disk by a loader run. When a map already
	 * exists, the listeners are re-attached and the current entries are merged in only if it is a
	 * different object. currentFile changes last in both cases.
	 */
	private void setCurrentFile(String fname, boolean doLoad) {
		AudioCacheMap cache1 = AudioCacheService.getCacheFor(fname);
		if (cache1 == null) {
			cache1 = new AudioCacheMap(deleteListener);
			if (doLoad && cache != null) {
				cache1.mergeFrom(cache);
			}
			cache = cache1;
			cache.statusListener = statusListener;
			registerCache(fname, cache);
			startLoader(fname);
		} else {
			cache1.deleteListener = deleteListener;
			cache1.statusListener = statusListener;
			if(doLoad && cache != null && cache1 != cache){
				cache1.mergeFrom(cache);
			}
			cache = cache1;
		}
		currentFile = fname;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// onUnbind returns true, so the platform calls onRebind rather than onBind for later
		// binds.
		return new ServiceBinder<>(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. The id "audio_cache" must match the one
		// getNotificationBuilder uses. Low importance, no badge, no lights and no vibration keep
		// download progress quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel defaultChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			defaultChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			defaultChannel.setShowBadge(false);
			defaultChannel.enableLights(false);
			defaultChannel.enableVibration(false);
			notificationManager.createNotificationChannel(defaultChannel);
		}
		
		// A map owned by this service replaces AudioCacheMap.DEFAULT before statusListener is
		// attached, so the listener is never set on that shared object.
		if (cache == null || cache == AudioCacheMap.DEFAULT) {
			cache = new AudioCacheMap(deleteListener);
		}
		cache.statusListener = statusListener;
		
		
		// broadcast receiver for FileDownloader
		if (downloaderReceiver == null) {
			IntentFilter filterErrorDownloader = new IntentFilter("com.cyvivan.bolaaremusic.app.FileDownloader.broadcast.DOWNLOADED");
			filterErrorDownloader.addAction("com.cyvivan.bolaaremusic.app.FileDownloader.broadcast.DOWNLOADING");
			filterErrorDownloader.addAction("com.cyvivan.bolaaremusic.app.FileDownloader.broadcast.PROGRESS");
			filterErrorDownloader.addAction("com.cyvivan.bolaaremusic.app.FileDownloader.broadcast.CANCELLED");
			filterErrorDownloader.addAction("com.cyvivan.bolaaremusic.app.FileDownloader.broadcast.ERROR");
			filterErrorDownloader.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filterErrorDownloader);
			}
		}
		
		// broadcast receiver for AudioCacheSaver
		if (saverReceiver == null) {
			IntentFilter filterSaver = new IntentFilter("com.cyvivan.bolaaremusic.app.AudioCacheSaver.broadcast.SAVED");
			filterSaver.addAction("com.cyvivan.bolaaremusic.app.AudioCacheSaver.broadcast.CANCELLED");
			filterSaver.addAction("com.cyvivan.bolaaremusic.app.AudioCacheSaver.broadcast.ERROR");
			filterSaver.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filterSaver);
				savingFile = "";
			}
		}
		
		// broadcast receiver for AudioCacheLoader
		if (loaderReceiver == null) {
			IntentFilter filterLoader = new IntentFilter("com.cyvivan.bolaaremusic.app.AudioCacheLoader.broadcast.LOADED");
			filterLoader.addAction("com.cyvivan.bolaaremusic.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filterLoader.addAction("com.cyvivan.bolaaremusic.app.AudioCacheLoader.broadcast.CANCELLED");
			filterLoader.addAction("com.cyvivan.bolaaremusic.app.AudioCacheLoader.broadcast.ERROR");
			filterLoader.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filterLoader);
				loadingFile = "";
			}
		}
		
		// broadcast receiver for AudioCacheUpdater
		if (updaterReceiver == null) {
			IntentFilter filterUpdater = new IntentFilter("com.cyvivan.bolaaremusic.app.AudioCacheUpdater.broadcast.SAVED");
			filterUpdater.addAction("com.cyvivan.bolaaremusic.app.AudioCacheUpdater.broadcast.CANCELLED");
			filterUpdater.addAction("com.cyvivan.bolaaremusic.app.AudioCacheUpdater.broadcast.ERROR");
			filterUpdater.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filterUpdater);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	String action = intent.getAction();
    	if (action.equals("com.cyvivan.bolaaremusic.app.AudioCache.action.START")) {
    		// nothing to do here, just start service if needed
    		
    	} else if (action.equals("com.cyvivan.bolaaremusic.app.AudioCache.action.SAVE_CACHE")) {
    		String fname = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.FILENAME");
			// SAVE_CACHE and LOAD_CACHE fall back to currentFile when no filename is given. With
			// ONLY_IF_CHANGED set, the save happens only while isDirty is true.
			if((fname == null || fname.length() == 0) && currentFile != null && currentFile.length() > 0){
				fname = currentFile;
			}
	    	final boolean onlyIfChanged = intent.getBooleanExtra("com.cyvivan.bolaaremusic.app.extra.ONLY_IF_CHANGED", false);
	    	if (!onlyIfChanged || isDirty()) {
	    		saveFile(fname);
	    	}
		} else if (action.equals("com.cyvivan.bolaaremusic.app.AudioCache.action.LOAD_CACHE")) {
	    	final String fname = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.FILENAME");
	    	startLoader((fname == null || fname.length() == 0) && currentFile != null && currentFile.length() > 0 ? currentFile : fname);
	    	
	    } else if (action.equals("com.cyvivan.bolaaremusic.app.AudioCache.action.SET_ITEM")) {
	    	// not handled here
	    } else if (action.equals("com.cyvivan.bolaaremusic.app.AudioCache.action.DOWNLOAD")) {
	    	
	    	final String fromUri = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI");
	    	boolean overwrite = intent.getBooleanExtra("com.cyvivan.bolaaremusic.app.extra.OVERWRITE", false);
	    	boolean autoplay = intent.getBooleanExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", false);
	    	PendingIntent intentAutoplay = intent.getParcelableExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY_INTENT");
	    	// The boolean result is not reported back; the outcome reaches the app through
	    	// broadcasts.
	    	enqueueDownload(fromUri, overwrite, autoplay, intentAutoplay);
	    } else if (action.equals("com.cyvivan.bolaaremusic.app.AudioCache.action.DELETE")) {
	    	final String fromUri = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI");
	    	// The return value is dropped here as well.
	    	deleteCache(fromUri);
    	}
    	return START_NOT_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public final boolean isDownloaded(final String fromUri) {
		if (cache != null) {
			return cache.isDownloaded(fromUri);
		} else {
			return false;
		}
	}

	@Override
	public final boolean isInCache(final String fromUri) {
		if (cache != null) {
			return cache.isInCache(fromUri);
		} else {
			return false;
		}
	}

	@Override
	public final String getCachePath(final String fromUri) {
		if (cache != null) {
			return cache.getPath(fromUri);
		} else {
			return "";
		}
	}

	@Override
	public final CacheItem getCacheItem(final String fromUri) {
		if (cache != null) {
			return cache.getItem(fromUri);
		} else {
			return CacheItem.empty();
		}
	}

	@Override
	public final boolean deleteCache(final String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isNetworkAvailable()) {
			if (cache.isInCache(fromUri)) {
				final String path = cache.getPath(fromUri);
				if (path != null && path.length() > 0) {
					final File to = new File(path);
					if (to.exists()) {
						final String file = fromUri;
						// The callback reads the cache field when it runs, not when the task was
						// created, and captures the key and path as finals.
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
							@Override
							public final void onDeleteFinished(final boolean deleted) {
								if (deleted) {
									cache.setCompleted(file, false);
									cache.setState(file, CacheState.READY);
									broadcastDeleted(file, path);
								} else {
									broadcastFileError(file, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						task.execute(path);
						return true;
					} else {
						cache.setCompleted(fromUri, false);
						cache.setState(fromUri, CacheState.READY);
					}
				}
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Built once and reused, so each later call changes only the fields it sets on top of the
	 * earlier ones.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	
	/**
	 * ArraySet keeps each key at most once.
	 */
	private void addPendingDownload(String from) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(from);
	}

	/**
	 * False for a null key or while no download is pending.
	 */
	final boolean isPending(final String from) {
		return pendingDownloads != null && from != null && pendingDownloads.contains(from);
	}

	
	/**
	 * A key already pending returns true without starting a second download. Otherwise the
	 * foreground notification is shown and activeDownloads goes up before the other checks.
	 * An exit that starts no download lowers it again, as the terminal handlers do.
	 */
	public final boolean enqueueDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent intentAutoplay) {
		if (isPending(fromUri)) {
			return true;
		} else {
			Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
			// show download notification
			activeDownloads++;
			// PROGRESS updates post under this same id, so they replace this notification instead
			// of adding new ones.
			startForeground(R.id.audio_download_notification, notification);
			
			// Example: activeDownloads goes from 0 to 1, the key is cached and its file exists, so
			// the entry becomes READY and ALREADY_IN_CACHE is sent. The count then returns to 0,
			// which triggers a save if the map is dirty and drops the notification.
			if (cache != null && fromUri != null && fromUri.length() > 0) {
				// Setting overwrite skips this reuse check, so a fresh download always starts.
				if (!overwrite && cache.isInCache(fromUri)) {
					final String to = cache.getPath(fromUri);
					final File f2 = new File(to);
					if (f2.exists()) {
						// already cached...
						cache.setState(fromUri, CacheState.READY);
						
						// broadcast completion
						Intent intent2 = new Intent();
						intent2.setAction("com.cyvivan.bolaaremusic.app.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", fromUri);
						intent2.putExtra("com.cyvivan.bolaaremusic.app.extra.TO_PATH", to);
						broadcastManager.sendBroadcast(intent2);
						if (--activeDownloads <= 0) { activeDownloads = 0; saveIfChanged(); stopForeground(true); }
						return true;
					}
				}
				// start if network is available
				if (NetworkUtils.isNetworkAvailable()) {
					cache.setState(fromUri, CacheState.QUEUED);
					String to;
					// The cache directory is created if it is missing; the mkdirs result is not
					// checked.
					File file = new File(cache.getDirectory());
					file.mkdirs();
					
					// The path is stored in the map before the download starts, and the intent
					// sends the stored value back out.
					to = cache.makePath(fromUri);
					cache.setPath(fromUri, to);
					
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", fromUri);
					intent.putExtra("com.cyvivan.bolaaremusic.app.extra.TO_PATH", cache.getPath(fromUri));
					intent.putExtra("com.cyvivan.bolaaremusic.app.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", autoplay);
					// Tags the download with the cache file that was current at enqueue time.
					// FileDownloaderReceiver compares this tag with currentFile on completion to
					// choose between updating this map and handing the result to
					// AudioCacheUpdater.
					intent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUDIO_CACHE_FILENAME", currentFile);
					intent.putExtra("com.cyvivan.bolaaremusic.app.extra.TIMESTAMP", System.currentTimeMillis());
					if(intentAutoplay != null){
						intent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY_INTENT", intentAutoplay);
					}
					// The overwrite argument only decides the reuse check above; the downloader is
					// always sent false here.
					intent.putExtra("com.cyvivan.bolaaremusic.app.extra.OVERWRITE", false);
					
					ArrayList<String> unacceptableTypes = new ArrayList<>();
					unacceptableTypes.add("text/html");
					intent.putStringArrayListExtra("com.cyvivan.bolaaremusic.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
					
					startService(intent);
					
					// pending = queued or downloading
					addPendingDownload(fromUri);
					return true;
				}
			} else {
				// Reached with a null cache or an empty key; the count raised above is undone.
				if (--activeDownloads <= 0) { activeDownloads = 0; saveIfChanged(); stopForeground(true); }
				return false;
			}
		}
		if (--activeDownloads <= 0) { activeDownloads = 0; saveIfChanged(); stopForeground(true); }
		return false;
	}
	
	/**
	 * Acts on a broadcast only when it is tagged with currentFile, or when the current map's
	 * isDownloaded is true for the key. The actions are tested one after another rather than with
	 * else-if, but each intent carries a single action.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final String filename = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.AUDIO_CACHE_FILENAME");
			final boolean forCurrentFile = filename != null && filename.equals(currentFile);
			if ("com.cyvivan.bolaaremusic.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cache.isDownloaded(fromUri))) {
					String toPath = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.TO_PATH");
					cache.setState(fromUri, CacheState.DOWNLOADING);
					// A DOWNLOADING event marks the key pending without raising activeDownloads,
					// since the enqueue that started it already counted it.
					addPendingDownload(fromUri);
					
					Intent intent1 = new Intent();
					intent1.setAction("com.cyvivan.bolaaremusic.app.AudioCache.broadcast.DOWNLOADING");
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					intent1.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", fromUri);
					intent1.putExtra("com.cyvivan.bolaaremusic.app.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(intent1);

				}
			}
			if ("com.cyvivan.bolaaremusic.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrentFile || cache.isDownloaded(fromUri)) {
						String toPath = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.TO_PATH");
						cache.setCompleted(fromUri, true);
						cache.setState(fromUri, CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", false);
						// A PendingIntent cancelled by its creator throws CanceledException on
						// send; that case is ignored.
						if (autoplay) {
							PendingIntent intentAutoplay = intent.getParcelableExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY_INTENT");
							if(intentAutoplay != null){
								try {
									intentAutoplay.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						
						// running must be read before the key leaves pendingDownloads; afterwards
						// isPending would always be false and the count would never drop.
						boolean running = forCurrentFile || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// Only downloads this instance counted lower the counter, so unrelated
						// completions never push it toward zero early.
						if (running) {
							// stopped 
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// downloads for another cache file are stored through AudioCacheUpdater
					if (!forCurrentFile) {
						String toPath = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
							Intent intent1 = new Intent("com.cyvivan.bolaaremusic.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								intent1.putExtras(intent.getExtras());
							}
							intent1.putExtra("com.cyvivan.bolaaremusic.app.extra.AUDIO_CACHE_FILENAME", filename);
							intent1.putExtra("com.cyvivan.bolaaremusic.app.extra.KEY", fromUri);
							intent1.putExtra("com.cyvivan.bolaaremusic.app.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, intent1);
						}
					}
				}
			}
			if ("com.cyvivan.bolaaremusic.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrentFile || cache.isDownloaded(fromUri)) {
						// setProgress takes ints, so the byte counts are cast; only values below
						// 2^31 keep their meaning.
						long pb = intent.getLongExtra("com.cyvivan.bolaaremusic.app.extra.PROGRESS_BYTES", 0);
						long tb = intent.getLongExtra("com.cyvivan.bolaaremusic.app.extra.TOTAL_BYTES", 0);
						String filename1 = "";
						String toPath = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.TO_PATH");
						if(toPath != null){
							// Keeps the text after the last '/', or after the last backslash when
							// there is no slash. Example: "/music/a/song.mp3" gives "song.mp3",
							// and "song.mp3" stays whole.
							int p = toPath.lastIndexOf('/');
							if (p < 0) {
								p = toPath.lastIndexOf('\\');
							}
							filename1 = p >= 0 ? toPath.substring(p + 1) : toPath;
						}
						Notification notification = getNotificationBuilder()
						.setContentText(filename1)
						.setProgress((int)tb, (int)pb, false)
						.build();

						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.cyvivan.bolaaremusic.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrentFile || cache.isDownloaded(fromUri)) {
						// Unlike DOWNLOADED, no extra broadcast is sent here. The app learns of
						// the cancel through the status change that follows the state update.
						cache.setState(fromUri, CacheState.CANCELLED);
						boolean running = forCurrentFile || isPending(fromUri);
						if (running) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							// stopped 
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.cyvivan.bolaaremusic.app.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrentFile || cache.isDownloaded(fromUri)) {
						cache.setState(fromUri, CacheState.ERROR);
						// Despite its name, this holds the error message. When the message is
						// present it is re-broadcast with the key; otherwise the generic error
						// with an empty FILE goes out.
						final String file = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.ERROR_MESSAGE");
						if(file != null && file.length() > 0){
							Intent intent1 = new Intent();
							intent1.setAction("com.cyvivan.bolaaremusic.app.AudioCache.broadcast.ERROR");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							intent1.putExtra("com.cyvivan.bolaaremusic.app.extra.ERROR_MESSAGE", file);
							intent1.putExtra("com.cyvivan.bolaaremusic.app.extra.FILE", fromUri);
							broadcastManager.sendBroadcast(intent1);
						} else {
							broadcastError();
						}
						boolean running = forCurrentFile || isPending(fromUri);
						if (running) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							// stopped 
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Loader broadcasts come from two kinds of run. Plain loads of the current or loading file
	 * were started by startLoader. Merge runs, flagged MERGE_AND_DELETE, were started by
	 * requestMerge for another file and are never tracked in loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cyvivan.bolaaremusic.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fname = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.FILENAME");
				if (fname != null && fname.length() > 0){
					final boolean mergeCache = intent.getBooleanExtra("com.cyvivan.bolaaremusic.app.extra.MERGE_AND_DELETE", false);
					if (mergeCache) {
						// A merge copies the current entries into the loaded map for fname, adopts
						// that map as cache and registers it under currentFile. The source file is
						// then deleted and flagged not-found, its registry entry dropped and the
						// map marked dirty. If no map is registered for fname, nothing happens.
						if (fname != null && fname.length() > 0 && !fname.equals(currentFile)) {
							AudioCacheMap cache1 = AudioCacheService.getCacheFor(fname);
							if (cache1 != null) {
				    			if (cache1 != null) {
				    				cache1.deleteListener = deleteListener;
				    				cache1.statusListener = statusListener;
				    				if (cache1 != cache && cache != null) {
				    					cache1.mergeFrom(cache);
				    				}
				    				cache = cache1;
				    				AudioCacheService.registerCache(currentFile, cache);
				    			}
				    			// the merged cache file is deleted
				    			File file1 = getFileStreamPath(fname);
					    		String path = file1.getAbsolutePath();
					    		if(file1.exists()){
					    			FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
										@Override
										public final void onDeleteFinished(boolean successful) {
											// nothing to do
										}
					    			});
					    			task.execute(path);
					    		}
					    		// Flagged right away, without waiting for the delete to finish, so
					    		// requestMerge stops asking for this file.
					    		markNotFound(AudioCacheService.this, fname);
					    		if(fname != null && fname.length() > 0 && cacheMaps != null){
					    			cacheMaps.remove(fname);
					    		}
					    		lastLoadTime = System.currentTimeMillis();
					    		broadcastLoaded(fname);
				    		}
						}
					} else if (fname.equals(currentFile)) {
		    			setCurrentFile(fname, true);
			    		if (fname.equals(pendingFile)) {
						pendingFile = "";
			    		}
			    		lastLoadTime = System.currentTimeMillis();
			    		broadcastLoaded(fname);
					loadingFile = "";
					} else if (fname.equals(loadingFile)) {
						broadcastLoaded(fname);
						loadingFile = "";
					}
		    	}
				return;
			}
			if ("com.cyvivan.bolaaremusic.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	    		final String fname = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.FILENAME");
	    		if (fname != null && fname.equals(loadingFile)) {
				broadcastCancelled(fname);
				loadingFile = "";
	    		}
	    		return;
			}
			if ("com.cyvivan.bolaaremusic.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fname = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.FILENAME");
				final boolean mergeCache = intent.getBooleanExtra("com.cyvivan.bolaaremusic.app.extra.MERGE_AND_DELETE", false);
				// A missing file for a merge is flagged so it is never requested again; this is
				// not an error for the current file.
				if (mergeCache) {
					markNotFound(AudioCacheService.this, fname);
					return;
				}
	    		if (fname != null && fname.equals(loadingFile)) {
				broadcastError();
				loadingFile = "";
	    		}
	    		return;
			}
			if ("com.cyvivan.bolaaremusic.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fname = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.FILENAME");
				final boolean mergeCache = intent.getBooleanExtra("com.cyvivan.bolaaremusic.app.extra.MERGE_AND_DELETE", false);
				// A failed merge is ignored and left unflagged, so a later requestMerge can retry
				// it.
				if (mergeCache) {
					return;
				}
	    		if (fname != null && fname.equals(loadingFile)) {
				broadcastError();
				loadingFile = "";
	    		}
			}
		}
	}
	/**
	 * Reports downloads that were written into another cache file. Each outcome frees the pending
	 * slot and lowers the count only for keys this instance marked pending. SAVED broadcasts
	 * DOWNLOADED in both cases; ERROR and CANCELLED broadcast nothing.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cyvivan.bolaaremusic.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.PATH");
					
					boolean autoplay = intent.getBooleanExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent intentAutoplay = intent.getParcelableExtra("com.cyvivan.bolaaremusic.app.extra.AUTOPLAY_INTENT");
						if(intentAutoplay != null){
							try {
								intentAutoplay.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					boolean running = isPending(fromUri);
					if (running) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// stopped 
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, toPath);
					}
				}
				return;
			}
			if ("com.cyvivan.bolaaremusic.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					boolean running = isPending(fromUri);
					if (running) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// stopped 
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.cyvivan.bolaaremusic.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					boolean running = isPending(fromUri);
					if (running) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// stopped 
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	/**
	 * Only outcomes for savingFile count; broadcasts for other names are ignored. Every outcome
	 * clears savingFile and starts any waiting pendingFile load. Only SAVED moves lastSaveTime, so
	 * a cancelled or failed save leaves the map dirty for the next saveIfChanged.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cyvivan.bolaaremusic.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	    		final String fname = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.FILENAME");
	    		if (fname != null && fname.equals(savingFile)) {
	    			lastSaveTime = saveRequestTime;
	    			Intent intent1 = new Intent();
	    			intent1.setAction("com.cyvivan.bolaaremusic.app.AudioCache.broadcast.SAVED");
	    			intent1.addCategory(Intent.CATEGORY_DEFAULT);
	    			intent1.putExtra("com.cyvivan.bolaaremusic.app.extra.FILENAME", fname);
	    			broadcastManager.sendBroadcast(intent1);
				savingFile = "";
	    			// start on pending file
	    			if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
	    			}
	    		}
	    		return;
			}
			if ("com.cyvivan.bolaaremusic.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	    		final String fname = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.FILENAME");
	    		if (fname != null && fname.equals(savingFile)) {
				broadcastCancelled(fname);
				savingFile = "";
	    			// start on pending file
	    			if (pendingFile != null && pendingFile.length() > 0) {
					startLoader(pendingFile);
					pendingFile = "";
	    			}
	    		}
	    		return;
			}
			if ("com.cyvivan.bolaaremusic.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	    		final String fname = intent.getStringExtra("com.cyvivan.bolaaremusic.app.extra.FILENAME");
	    		if (fname != null && fname.equals(savingFile)) {
				broadcastError();
				savingFile = "";
	    			// start on pending file
	    			if (pendingFile != null && pendingFile.length() > 0) {
					startLoader(pendingFile);
					pendingFile = "";
	    			}
	    		}
			}
		}
	}

	@Override
	public final void switchFile(String fname) {
		if(fname.length() > 0){
			if (cache != null) {
				if (fname.equals(currentFile)) {
					// same name
                    return;
				} else if (currentFile != null && currentFile.length() > 0) {
	    			// save to previous file
                    registerCache(currentFile, cache);
                    saveFile(currentFile);
					setCurrentFile(fname, false);
				} else {
					// no current file yet
					setCurrentFile(fname, true);
				}
			} else {
				// without cache
				setCurrentFile(fname, false);
			}
		}
	}

	@Override
	public final boolean requestDownload(String fromUri) {
		// Equivalent to enqueueDownload with no overwrite, no autoplay and no autoplay intent.
		return enqueueDownload(fromUri, false, false, null);
	}

		@Override
		public final void cancelDownload(final String key) {
			if (cache != null && key != null && key.length() > 0) {
				CacheState state = cache.getState(key);
				if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
					Intent intent = new Intent("com.cyvivan.bolaaremusic.app.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.cyvivan.bolaaremusic.app.extra.FROM_URI", key);
					intent.putExtra("com.cyvivan.bolaaremusic.app.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.cyvivan.bolaaremusic.app.extra.AUDIO_CACHE_FILENAME", currentFile);
					startService(intent);
				}
			}
		}
		@Override
		public final void requestMerge(String filename) {
			if(filename.length() > 0){
				boolean notFound = false;
				if(filename.length() > 0){
					SharedPreferences sharedpreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
					if(sharedpreferences != null){
						notFound = sharedpreferences.getBoolean("notfound_" + filename, false);
					}
				}
				if(!notFound && !filename.equals(currentFile)){
					Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
					intent.putExtra("com.cyvivan.bolaaremusic.app.extra.FILENAME", filename);
					intent.putExtra("com.cyvivan.bolaaremusic.app.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}

		@Override
		public final void setStatus(String fromUri, CacheState status) {
			if (cache != null) {
				cache.setState(fromUri, status);
			}
		}

		@Override
		public final void setCompleted(String fromUri, boolean completed) {
			if (cache != null) {
				cache.setCompleted(fromUri, completed);
			}
		}

		@Override
		public final void setProgress(String fromUri, int progress) {
			if (cache != null) {
				cache.setProgress(fromUri, progress);
			}
	    }
	

}
