/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. A load reads a file through a Playlist.PlaylistLoader and checks its age, an expand
 * builds a new playlist from resource string arrays through a Playlist.PlaylistExpander and may
 * then save it, and a save writes the static current playlist. Each stage sets a PlaylistStatus
 * that is held in a volatile field and also written to shared preferences, so the static
 * readStatus helpers can poll it from other components. A cancel intent is acted on in
 * onStartCommand on the main thread, and flags whatever loader or expander is running.
 */
package com.valnedex.alan_songs_walker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587818607_3e5b7755c4_PlaylistManager extends IntentService {

  /**
   * Action handled by onHandleIntent to load a playlist file; createLoadIntent builds it with the
   * filename and a max age of zero.
   */
  static final String ACTION_LOAD = "com.valnedex.alan_songs_walker.Audioplayer_1587818607_3e5b7755c4.PlaylistManager.action.LOAD";
  
  public static final String EXTRA_FILENAME = "com.valnedex.alan_songs_walker.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_STATUS = "com.valnedex.alan_songs_walker.PlaylistManager.extra.STATUS";
  /**
   * Carried by load, expand and error broadcasts so receivers can tell which playlist they
   * concern.
   */
  static final String EXTRA_PLAYLIST_ID = "com.valnedex.alan_songs_walker.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Resource ids of the four string arrays an expand request builds its playlist from; each reads
   * as 0 when the extra is missing.
   */
  static final String EXTRA_FILES_RES_ID = "com.valnedex.alan_songs_walker.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.valnedex.alan_songs_walker.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valnedex.alan_songs_walker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.valnedex.alan_songs_walker.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * A long; when absent, onHandleIntent uses one day, and a value of zero or less skips the age
   * check in loadPlaylist.
   */
  static final String EXTRA_MAX_AGE_MILLISECS = "com.valnedex.alan_songs_walker.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
  /**
   * Read only by the expand action, and ignored when the filename extra is the empty string.
   */
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valnedex.alan_songs_walker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Name of the shared preferences file that stores the status; getActionPrefix appends a dot to
   * it.
   */
  static final String
		PREFERENCES_FILE_NAME = "com.valnedex.alan_songs_walker.Audioplayer_1587818607_3e5b7755c4.PlaylistManager";
	/**
	 * Preference key under which setStatus stores the status enum's name.
	 */
	private static final String
		STATUS_PREFERENCES_NAME = "STATUS"
	;	

	private static final String
		ACTION_SAVE = "com.valnedex.alan_songs_walker.Audioplayer_1587818607_3e5b7755c4.PlaylistManager.action.SAVE"
	;

	/**
	 * Sent by broadcastError for failed or cancelled requests, with the current status name and,
	 * when known, the filename or playlist id.
	 */
	private static final String
		ACTION_ERROR = "com.valnedex.alan_songs_walker.Audioplayer_1587818607_3e5b7755c4.PlaylistManager.broadcast.ERROR"
	;

	static final String ACTION_SAVE_DONE = "com.valnedex.alan_songs_walker.Audioplayer_1587818607_3e5b7755c4.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Sent when a load yields no playlist; its status extra tells whether the file was stale,
	 * missing or unreadable.
	 */
	public static final String ACTION_LOAD_NOT_FOUND = "com.valnedex.alan_songs_walker.Audioplayer_1587818607_3e5b7755c4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_LOAD_DONE = "com.valnedex.alan_songs_walker.Audioplayer_1587818607_3e5b7755c4.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Acted on in onStartCommand, because onHandleIntent only sees it after earlier requests have
	 * finished.
	 */
	static final String ACTION_CANCEL = "com.valnedex.alan_songs_walker.Audioplayer_1587818607_3e5b7755c4.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND = "com.valnedex.alan_songs_walker.Audioplayer_1587818607_3e5b7755c4.PlaylistManager.action.EXPAND";
	public static final String ACTION_EXPAND_DONE = "com.valnedex.alan_songs_walker.Audioplayer_1587818607_3e5b7755c4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static String getActionPrefix() { return PREFERENCES_FILE_NAME + "."; }

	/**
	 * Static, so it outlives each service instance; a successful load or expand and
	 * setCurrentPlaylist replace it, and the save and expand actions read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Builds an explicit intent that starts this service with ACTION_LOAD for the given file.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		// a max age of 0 loads the playlist regardless of its age
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587818607_3e5b7755c4_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	
		return intent;
  }
  
	/**
	 * Volatile because onDestroy and broadcastError read it on other threads than the worker that
	 * writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/* Playlist operations (load, save, expand) */
	private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a cancel intent and checked by the load and expand branches after
	 * their work.
	 */
	private volatile boolean cancelled;
	
  /**
   * Assigned in onCreate; every broadcast method depends on it.
   */
  private LocalBroadcastManager localBroadcastManager;


  /**
   * Loads a serialized playlist.
   *
   * Returns nothing if the playlist is stale, cancelled or can't be read.
   *
   * @param playlistFilename the filename of the playlist file to load
   * @param maxAge the maximum age in milliseconds, ignored if not positive
   * @return the loaded playlist or null
   * @see #savePlaylist(Playlist, String)
   */
  private Playlist loadPlaylist(String playlistFilename, final long maxAge) {
    Playlist playlist = null;
  	
		// Replacing the shared field lets a cancel request reach this particular load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so the age is measured from when loading began; a stored
				// timestamp of 10,000 with now at 100,000 gives an age of 90,000 ms.
				long now = System.currentTimeMillis();
	
				loader.load(this, playlistFilename);	
			
				// A cancelled or failed load returns null without setting a status here, so the
				// status stays LOADING as set by onHandleIntent.
				if (!loader.isCancelled()) {
					if (!loader.isFailed()) {								
						long age = now - loader.timestamp;
						
						// a negative age means the stored time lies in the future
						if (maxAge > 0 && (age < 0 || age > maxAge)) {
							// For example, a maxAge of 86,400,000 and an age of 90,000,000 gives
							// STALE and a null result.
							setStatus(PlaylistStatus.STALE);
						}
						else {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// The audio service learns of the playlist here, before onHandleIntent
							// sends its load broadcast.
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				}
			} catch (FileNotFoundException fileNotFoundException) {
				// This catch has to come before the IOException one because FileNotFoundException
				// is its subclass; a missing file therefore reports NOT_FOUND rather than
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
    return playlist;
  }

	
	/* Other */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Stays UNKNOWN when the key was never written; any stored name is turned back into the
		// enum by valueOf.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Uses the same preferences file as saveStatus, so any context of the app sees the latest
		// status.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_FILE_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREFERENCES_NAME)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCES_NAME, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Lets other classes choose the playlist that a later save or expand request works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	

	/**
	 * Saves the playlist to the filename passed in.
	 * 
	 * @param playlist the playlist to save
	 * @param filename the file to save to
	 * 
	 * @see #loadPlaylist(String, long)
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Putting the saver in the shared loader field exposes it to cancel requests, although
			// onDestroy leaves it running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from reaching the error handling below.
				return;
			} catch (final IOException ioException) {
				ioException.printStackTrace();
				// this runs on a background thread, so the error is broadcast instead of shown
			}
		}
		// Reached on invalid arguments or after an IOException during the write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Updates the field and the preferences together, so in-process readers and readStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREFERENCES_NAME, status);	
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_SAVE_DONE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}	
	
	private void saveStatus(String key, PlaylistStatus status) {
		// save status to a shared preferences key/value
		// for easy access by the activity
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step runs
				// on this worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();		
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
    // Takes the status from the field, so callers set the error status before calling this.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (playlistFilename != null) intent.putExtra(EXTRA_FILENAME, playlistFilename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so it works without a reference to a running service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean isExpanding = false;
		
		PlaylistStatus status = readStatus(contextWrapper);
		isExpanding = status == PlaylistStatus.EXPANDING;
		
		return isExpanding;
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		isLoadingOrExpanding = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return isLoadingOrExpanding;	
	}

	/**
	 * Also true while expanding, because an expand may end in a save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean isSavingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		isSavingOrExpanding = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return isSavingOrExpanding;	
	}
		
	/**
	 * IntentService needs a no-argument constructor; the string names its worker thread.
	 */
	public Audioplayer_1587818607_3e5b7755c4_PlaylistManager() {
		super("Audioplayer_1587818607_3e5b7755c4_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect
    // while onHandleIntent is still busy with an earlier request.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
    		cancelled = true;
    		if (loader != null) loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
    		if (expander != null) expander.cancel();
        // After the flags are set, the cancel intent still goes on to super.onStartCommand, and
        // onHandleIntent takes no action for it.
        stopSelf();
      }
      
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
	@Override
	public void onDestroy() {
		// cancel any long processes
		if (status != PlaylistStatus.SAVING) {
			// Loader work is cancelled only outside SAVING, so a save in progress is allowed to
			// finish.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
      	
      	// LOADING is stored before the filename is checked, so pollers see activity at once.
      	setStatus(PlaylistStatus.LOADING);

    		final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
    		
		  	// default to a day for the playlist cache
		  	final long maxAge = 
  				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
   
      	// A null or empty filename ends the request with ERROR_LOADING and an error broadcast.
      	if (playlistFilename == null || "".equals(playlistFilename)) {
        	setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFilename, null);          
          return;
        }
      	
       	final Playlist playlist = loadPlaylist(playlistFilename, maxAge);
       	
       	// see if a cancel request stopped the load
        if (cancelled || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled()) {
        	// Cancellation wins even when a playlist was read, so currentPlaylist is left
        	// unchanged and no load broadcast is sent.
        	setStatus(PlaylistStatus.CANCELLED_LOADING);
        	this.broadcastError(playlistFilename, null);        	
        	return;
        }
        
				if (playlist != null) {
        	if (playlist != null) {
        		// broadcast a playlist load 
	      		Intent broadcastIntent = new Intent();		
	      		broadcastIntent.setAction(Audioplayer_1587818607_3e5b7755c4_PlaylistManager.ACTION_LOAD_DONE);
	      		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	      		
	      		// setup its values
	      		Audioplayer_1587818607_3e5b7755c4_PlaylistManager.currentPlaylist = playlist;
	      		// currentPlaylist is replaced before sending, so receivers can fetch it through
	      		// getCurrentPlaylist.
	      		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
	      		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	      		
	      		localBroadcastManager.sendBroadcast(broadcastIntent);
        	}
				}
				else {
					// tell the caller which file could not be loaded and why
      		Intent broadcastIntent = new Intent();      	

      		// At this point the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after
      		// a failed read.
      		broadcastIntent.setAction(Audioplayer_1587818607_3e5b7755c4_PlaylistManager.ACTION_LOAD_NOT_FOUND);
      		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      		
      		// setup its values
      		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
      		
      		localBroadcastManager.sendBroadcast(broadcastIntent);
				}
        
      } else if (ACTION_SAVE.equals(action)) {
      	// SAVING is set here and again inside savePlaylist once its arguments pass the check.
      	setStatus(PlaylistStatus.SAVING);      	
        final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
       	
       	// the playlist to save is the current one held in the static field
       	savePlaylist(Audioplayer_1587818607_3e5b7755c4_PlaylistManager.currentPlaylist, playlistFilename);
      } else if (ACTION_EXPAND.equals(action)) {
      	setStatus(PlaylistStatus.EXPANDING);

      	final Playlist playlist = Audioplayer_1587818607_3e5b7755c4_PlaylistManager.currentPlaylist;

      	// Expansion works on the current playlist, so without one it fails at once with
      	// ERROR_EXPANDING.
      	if (playlist == null) {
      		setStatus(PlaylistStatus.ERROR_EXPANDING);
      		this.broadcastError(null, null);
      		return;
      	}
      			      	
      	// Kept for the error broadcasts below, which are sent even when no expanded playlist
      	// exists.
      	final String playlistId = playlist.id;

  			// resource ids of the arrays the playlist is expanded from
      	int filesResId, titlesResId, descriptionsResId, trackTypesResId;
      	
  			Playlist   expandedPlaylist = null;
      	
	    	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    	
	      final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
	      // An empty filename forces false; a null filename still reads the flag, and savePlaylist
	      // then reports ERROR_SAVING.
	      final boolean saveAfterExpanding = !"".equals(playlistFilename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
	      
        // A cancel that arrived earlier stops the request before any resources are read.
        if (cancelled) {
        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        	this.broadcastError(null, playlist.id);        	
        	return;
        }
        else {
        		final Resources resources = getResources();     		
        		if (resources != null) {
      				String[] files, titles, descriptions, trackTypes;
      	
      			// Stored in the shared field so a cancel from onStartCommand or onDestroy can
      			// reach it during expand.
      			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);      			
      			
      			if (expander != null) {
            	files = resources.getStringArray(filesResId);
            	trackTypes = resources.getStringArray(trackTypesResId);
            	
            	titles = resources.getStringArray(titlesResId);
            	descriptions = resources.getStringArray(descriptionsResId);
            	
            	// carry the playlist's settings over to the expanded playlist
            	expander.artist = playlist.artist;
            	expander.genre = playlist.genre;
            	expander.album = playlist.album;
            	expander.year = playlist.year;
            	expander.ownerClassName = playlist.ownerClassName;
            	
            	// The four arrays are passed to expand, and build produces the new playlist, or
            	// null when nothing results.
            	expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
      				    	      			
      	// Checked before the result, so a cancel during expansion reports CANCELLED_EXPANDING, not
      	// EXPANDED.
      	if (expander != null && expander.isCancelled()) {
        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        	this.broadcastError(null, playlistId);        	
          return;
      	}
	          
	      // A null result with no cancel is reported as ERROR_EXPANDING.
	      if (expandedPlaylist != null) {
		    	setStatus(PlaylistStatus.EXPANDED);        	
	      }
	      else {
        	setStatus(PlaylistStatus.ERROR_EXPANDING);
        	
        	// cancelled or unable to resolve
        	this.broadcastError(null, playlistId);        	
          return;
	      }
	
      	// after an expansion, tell the audio service about the playlist
	    	AudioService.onPlaylistExpanded(expandedPlaylist);        	

	    	if (expandedPlaylist != null) {
        	// broadcast a playlist expansion 
      		Intent broadcastIntent = new Intent();		
      		broadcastIntent.setAction(Audioplayer_1587818607_3e5b7755c4_PlaylistManager.ACTION_EXPAND_DONE);
      		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      		
      		// setup its values
      		Audioplayer_1587818607_3e5b7755c4_PlaylistManager.currentPlaylist = expandedPlaylist;
      		// currentPlaylist becomes the expanded playlist before the broadcast, so a following
      		// save writes that one.
      		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
      		
      		localBroadcastManager.sendBroadcast(broadcastIntent);
	    	}
	    	
    		// The save runs after the expand broadcast, so receivers get EXPAND_DONE before
    		// SAVE_DONE.
    		if (saveAfterExpanding) {
        	savePlaylist(expandedPlaylist, playlistFilename);        	
    		}

      } else if (ACTION_CANCEL.equals(action)) {
      	// handled in onStartCommand
      }
    }
	}

}
