/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports each outcome as a LocalBroadcastManager broadcast. Each step records a PlaylistStatus in
 * a field and in private SharedPreferences, so the static isBusy, isLoading and isExpanding
 * helpers can read it from any ContextWrapper. A playlist that loads or expands successfully
 * becomes the static current playlist, which a later EXPAND or SAVE intent works on, so EXPAND
 * fails unless a playlist was set first. CANCEL is acted on in onStartCommand on the main thread,
 * which sets the cancelled flag and cancels the active loader or builder before stopping the
 * service; the volatile fields carry this across threads.
 */
package com.cyvivan.bolaaremusic.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.cyvivan.bolaaremusic.app.Playlist.PlaylistBuilder;
import com.cyvivan.bolaaremusic.app.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio598702_PlaylistManager extends IntentService
{
	/**
	 * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it after a load and
	 * before an expand.
	 */
	private volatile boolean cancelled;
  /**
   * Replaced by each load and each save, and read from the main thread by onStartCommand and
   * onDestroy to cancel the work in progress.
   */
  private volatile PlaylistLoader loader;
  /**
   * Replaced by each EXPAND; onStartCommand and onDestroy cancel it if it is pending or running.
   */
  private volatile PlaylistBuilder expander;
  private LocalBroadcastManager broadcaster;
	/**
	 * Last status set; setStatus mirrors it to preferences, and it is sent as EXTRA_STATUS in
	 * error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives a single service instance within the process; a successful load or
   * expand sets it, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
	public Audio598702_PlaylistManager()
	{
        super("Audio598702_PlaylistManager");
  }

	private static final String ACTION_PREFIX = "com.cyvivan.bolaaremusic.app.Audio598702.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.cyvivan.bolaaremusic.app.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	// Creates an intent that loads the named playlist whatever its age.
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio598702_PlaylistManager.class);
		
		i.putExtra(EXTRA_PREFIX + "FILENAME", filename);

		// A max age of zero turns off the staleness test in loadPlaylist, which only applies when
		// maxAgeMillis is above zero.
		long maxAgeMillis = 0;
			
			i.putExtra(Audio598702_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
			
		return i;
	}

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String PREFS_FILENAME = "com.cyvivan.bolaaremusic.app.Audio598702.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	@Override
	public void onCreate()
	{
    super.onCreate();
    // Every result is sent through this broadcaster, so it must exist before onHandleIntent runs.
    broadcaster = LocalBroadcastManager.getInstance(this);
	}

  @Override
  public void onDestroy()
  {
			// While the status is SAVING the loader is not marked cancelled, so a save in progress
			// is left to finish; an active expander is cancelled either way.
			if(status != PlaylistStatus.SAVING)
			{
				if(loader != null)
				{
					if(loader.isPending() || loader.isRunning())
					{
						loader.cancelState = PlaylistLoader.CancelState.CANCELLED;
					}
				}
			}
			
			if(expander != null)
			{
				if(expander.isPending() || expander.isRunning())
				{
					expander.cancel();
				}
			}
		
		super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
  		if(intent != null)
  		{
  			String action = intent.getAction();
  			
            if(ACTION_LOAD.equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio598702_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                Playlist loadedPlaylist = null;
                
                // A null or empty filename skips loading and ends with ERROR_LOADING and an error
                // broadcast carrying that filename.
                if((filename != null) && !("".equals(filename)))
                {
                	loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
                }
                else
                {
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
                }
                
                // A CANCEL that arrives during the read makes this report CANCELLED_LOADING even
                // when a playlist was read, and that playlist is not made current.
                if(this.cancelled || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled())
                {
                	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                if(loadedPlaylist != null)
                {
                	if(loadedPlaylist != null)
    				{
                    Intent i3 = new Intent();
                    i3.setAction(ACTION_PLAYLIST_LOADED);
                    i3.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio598702_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                    
                    i3.putExtra(EXTRA_FILENAME, filename);
                    i3.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcaster.sendBroadcast(i3);
    				}
                }
                else
                {
                    // loadPlaylist returned null, so EXTRA_STATUS carries the status it set, such
                    // as STALE or NOT_FOUND.
                    Intent i4 = new Intent();
                    i4.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    i4.addCategory(Intent.CATEGORY_DEFAULT);
                  
                    i4.putExtra(EXTRA_STATUS, this.status.name());
                    i4.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(i4);
                }
            }
  			else if(ACTION_EXPAND.equals(action))
            {
  				
                this.setStatus(PlaylistStatus.EXPANDING);
                
                // EXPAND builds a new playlist from the current one plus tracks taken from four
                // string-array resources.
                Playlist p = Audio598702_PlaylistManager.getCurrentPlaylist();

                if(p == null)
                {
                	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }

                String expandedPlaylistId = p.id;
                
                // All four resource ids are needed: 0 names no resource, and
                // Resources.getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int textResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with the flag set savePlaylist
                // is still called and ends in ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                if(this.cancelled)
                {
                	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, p.id);
                	return;
                }
                else
                {
	                	Resources res = getResources();
	                	
	                	if(res != null)
	                	{
		                	// The builder keeps the current playlist's id and name, and its
		                	// description is copied below, so the result replaces the current
		                	// playlist under the same id.
		                	this.expander = new PlaylistBuilder(p.id, p.name);
		                	
				                if(this.expander != null)
				                {
				                	String[] files = res.getStringArray(filesResId);
				                	String[] titles = res.getStringArray(textResId);
				                	String[] descriptions = res.getStringArray(descResId);
				                	String[] types = res.getStringArray(typesResId);
				                	
				                	expander.description = p.description;
				                	
	                        		expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
				                }
			            }
                }
				
                // A cancelled builder takes precedence over a built playlist, which is then
                // dropped.
                if(expander != null && expander.isCancelled())
                {
                	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, expandedPlaylistId);
                }
                else if(expandedPlaylist != null)
                {
                	this.setStatus(PlaylistStatus.EXPANDED);

                	// passes the expanded playlist
                	AudioService.onPlaylistExpanded(expandedPlaylist);
                	
                	if(expandedPlaylist != null)
    				{
                        Intent i5 = new Intent();
                        i5.setAction(ACTION_PLAYLIST_EXPANDED);
                        i5.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is swapped only after AudioService has been given
                        // the expanded one.
                        Audio598702_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                        i5.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(i5);
    				}
                	
	                	// Saving runs after the EXPANDED broadcast, so the stored status moves on
	                	// to SAVING and then SAVED or ERROR_SAVING.
	                	if(save)
	                	{
	                		savePlaylist(expandedPlaylist, filename);
	                	}
                }
                else
                {
                	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, expandedPlaylistId);
                } 
            }
  			else if(ACTION_SAVE.equals(action))
  			{
  				this.setStatus(PlaylistStatus.SAVING);
  				
                // A null current playlist or a missing filename ends in ERROR_SAVING and an error
                // broadcast.
                Playlist p = Audio598702_PlaylistManager.getCurrentPlaylist();
                savePlaylist(p, intent.getStringExtra(EXTRA_FILENAME));
  			}
  			else if(ACTION_CANCEL.equals(action))
  			{
                // cancelling is handled in onStartCommand
  			}
  		}
  }

	/**
	 * Returns UNKNOWN when no status was ever stored; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status2 = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		
		if((prefs != null) && (prefs.contains(KEY_STATUS)))
		{
			String statusStr = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status2 = PlaylistStatus.valueOf(statusStr);
		}
		
		return status2;
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

		if(prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();

			if(edit != null)
			{
				edit.putString(KEY_STATUS, status.name());
				// commit writes synchronously, so a readStatus call that follows sees the new
				// value.
				edit.commit();
			}
		}
	}
	
	/**
	 * The status comes from preferences, so these helpers report the last status written even
	 * after the service has stopped.
	 */
	static boolean isBusy(ContextWrapper cw)
	{
		PlaylistStatus status2 = readStatus(cw);
		
		return(status2 == PlaylistStatus.SAVING || status2 == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus status2 = readStatus(cw);
		
		return(status2 == PlaylistStatus.LOADING || status2 == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus status2 = readStatus(cw);
		
		return(status2 == PlaylistStatus.EXPANDING);
	}

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, used when a LOAD intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
    	this.loader = new PlaylistLoader();
    	
    	if(this.loader != null)
    	{
    		try {
    			long created = System.currentTimeMillis();
    			
	    		this.loader.load(this, filename);
    			
	    		// A read that was cancelled returns null with the status left as it was. A read that
	    		// failed returns null with the status ERROR_LOADING.
	    		if(!this.loader.isCancelled() && !loader.isFailed())
	    		{
		    		Playlist loadedPlaylist = null;
					
					// Age is measured from just before the load call; for example, a timestamp
					// 90,000,000 ms older than that exceeds the default 86,400,000 and the
					// playlist is reported STALE without being read.
					long age = created - this.loader.timestamp;
   				 
					// a negative age counts as stale too
					if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
   		   			{
                    	this.setStatus(PlaylistStatus.STALE);
		   	        	return null;
		   	        }
					
					// The playlist is read only after the age check passes; AudioService gets it
					// before onHandleIntent broadcasts it.
					loadedPlaylist = this.loader.read(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                    
                    return loadedPlaylist;
	    		}
	    		else if(!this.loader.isCancelled())
	    		{
	    			this.setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
    		}
    		catch(FileNotFoundException fnfe)
    		{
    			this.setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
				e.printStackTrace();
    			this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return null;
    }
    
	private void savePlaylist(Playlist p, String filename)
	{
		boolean saved = false;
		
		if ((p != null) && (filename != null) && !"".equals(filename))
        {
			this.setStatus(PlaylistStatus.SAVING);
			// The save gets its own loader, which replaces any load loader, so a CANCEL during a
			// save marks this one.
			this.loader = new PlaylistLoader(p);
    		
    		if(this.loader == null)
    		{
    			return;
    		}
    		
			try
			{
				this.loader.save(this, filename);
				
				this.setStatus(PlaylistStatus.SAVED);
				
                Intent i2 = new Intent();
                i2.setAction(ACTION_PLAYLIST_SAVED);
                i2.addCategory(Intent.CATEGORY_DEFAULT);
                i2.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(i2);
                
                saved = true;
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
			}
        }
		
		// Reached for a null playlist, a null or empty filename, or an IOException from the save.
		if (!saved)
        {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
        }
	}
	
	private void broadcastError(String filename, String id)
	{
        Intent i2 = new Intent();
        i2.setAction(ACTION_ERROR);
        i2.addCategory(Intent.CATEGORY_DEFAULT);
        
        // The status is read at send time, so each caller sets its error status before calling
        // this.
        i2.putExtra(EXTRA_STATUS, status.name());
        
    	if(filename != null)
        {
            i2.putExtra(EXTRA_FILENAME, filename);
        }
    	
    	if(id != null)
        {
            i2.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        
        broadcaster.sendBroadcast(i2);
	}
	
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
	  	if(intent != null)
	  	{
	  		String action = intent.getAction();
			
	        if(ACTION_CANCEL.equals(action))
	        {
	        	// The flag is never cleared, so once set it stays set for this service instance.
	        	cancelled = true;

	        	if(loader != null)
        		{
        			loader.cancelState = PlaylistLoader.CancelState.CANCELLED;
        		}
        		if(expander != null)
        		{
        			expander.cancel();
        		}
	        	
	        	this.stopSelf();
	        }
	  	}
	  	
    // The superclass queues the intent for onHandleIntent, CANCEL included, where it has no
    // effect.
    return super.onStartCommand(intent,flags,startId);
}

	static void setCurrentPlaylist(Playlist currentPlaylist2) {
		currentPlaylist = currentPlaylist2;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
