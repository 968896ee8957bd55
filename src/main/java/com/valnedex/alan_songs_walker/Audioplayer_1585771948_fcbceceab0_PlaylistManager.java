/*
 * Runs playlist load, expand and save requests, one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. Each step is
 * recorded by setStatus, both in a volatile field and in private shared preferences, so the static
 * helpers can check progress without binding to the service. The static currentPlaylist is the
 * shared state: a successful load or expand replaces it, while expand and save read it. Cancel
 * intents are acted on in onStartCommand on the main thread, which flags the instance and signals
 * whichever loader or expander is active while onHandleIntent keeps running.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate
 * handler thread and reports the results through local broadcasts.
 */
public class Audioplayer_1585771948_fcbceceab0_PlaylistManager extends IntentService {

    //region MEMBERS
    private static final String ACTION_PREFIX = "com.valnedex.alan_songs_walker.Audioplayer_1585771948_fcbceceab0.PlaylistManager.";
    /**
     * Request actions dispatched in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
     * instead and does nothing once it reaches the worker thread.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Result actions, sent only through LocalBroadcastManager. Error and not-loaded broadcasts
     * carry the status name so receivers can tell which failure happened.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a prefix that differs from ACTION_PREFIX, so senders and receivers must use
     * these constants rather than deriving keys from the action prefix.
     */
    public static final String EXTRA_PREFIX = "com.valnedex.alan_songs_walker.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Preferences file and key holding the last status name, so the status outlives this
     * short-lived service and can be read by readStatus from any context.
     */
    private static final String PREFS_PLAYLIST_MANAGER = "com.valnedex.alan_songs_walker.Audioplayer_1585771948_fcbceceab0.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Applies only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static, so it outlives each service instance; a successful load or expand replaces it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never cleared in this instance, so any later load or expand this
     * instance handles is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    //endregion

    public Audioplayer_1585771948_fcbceceab0_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Audioplayer_1585771948_fcbceceab0_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored value must be a PlaylistStatus
     * name, because valueOf throws IllegalArgumentException for any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if ((null != sharedPreferences) &&
                sharedPreferences.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Each check rereads preferences rather than an instance field, so it works from any context,
     * even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    //region CONSTRUCTION
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader doing a save is not sent a cancel mode, so destroying the service during SAVING
     * leaves the write alone; a loading loader and a running or pending expander are told to stop.
     */
    @Override
    public void onDestroy() {
        // Cancel loader
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) && (loader.isRunning() || loader.isPending()))
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }
    //endregion

    static Intent createLoadIntent(Context context, String filename) {
        // Passes a max age of 0, which turns off the staleness check in loadPlaylist, so a
        // playlist file of any age is loaded.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585771948_fcbceceab0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here in order and one at a time, so a save queued after a load sees the
        // currentPlaylist that load set.
        if (intent != null) {
            final String action = intent.getAction();
            final String filename;
            Playlist playlist = null;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Playlists older than the max age are treated as stale; a max age that is
                // not positive disables the check
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename ends the request with ERROR_LOADING and an error
                // broadcast, before any loader is created.
                if ((filename != null) && !"".equals(filename))
                    playlist = loadPlaylist(filename, maxAge);
                else {
                    // A filename must be provided
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading returns, so a cancel that arrived during the load turns
                // even a successful load into CANCELLED_LOADING, even though loadPlaylist may
                // already have set FRESH and handed the playlist to AudioService.
                if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Broadcast information about the loaded playlist
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on this success path, so a stale, missing
                        // or failed load keeps the previous playlist for later expand and save
                        // requests.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when loadPlaylist returned null without a cancel; the status extra
                    // says why, for example STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole expansion works on one playlist even if
                // currentPlaylist is replaced meanwhile.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    // There is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;
                // Missing resource ids default to 0, and Resources.getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so all four arrays
                // must be supplied.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this empty-string test; in that case savePlaylist later
                // reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any work, so a cancel received earlier in this instance stops the
                // expansion before resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding so onStartCommand and onDestroy can
                        // cancel it while expand runs.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // These fields are carried over so the expanded playlist keeps its
                            // artist, genre, album and year.
                            expander.artist = playlistToExpand.artist;
                            expander.genre = playlistToExpand.genre;
                            expander.album = playlistToExpand.album;
                            expander.year = playlistToExpand.year;
                            expander.ownerClassName = playlistToExpand.ownerClassName;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion wins over any result: the built playlist is dropped
                // and currentPlaylist stays unchanged.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist. currentPlaylist is replaced only
                        // afterwards.
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast information about the expanded playlist
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs inline on the same worker thread after the expanded broadcast, so
                        // status moves on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acts at once on the main thread instead of waiting behind queued work. The intent is
        // still passed to super, which queues it, but onHandleIntent then ignores it.
        if ( (intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the load finished, was not cancelled or failed, and passed
     * the age check; every other outcome returns null with the status explaining it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try {
                // Taken before loading, so the age is measured against the time of the request and
                // not against when loading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with a max age of 86,400,000 ms, a timestamp 90,000,000 ms before
                    // now gives STALE, while one 3,600,000 ms old is loaded. A timestamp in the
                    // future gives a negative age and is also STALE.
                    if ((maxAgeInMilliseconds > 0) &&
                            (((now - loader.timestamp) < 0) ||
                            ((now - loader.timestamp) > maxAgeInMilliseconds))) {
                        // Playlist is older than the max age
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist reaches AudioService; a stale one is never built.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Playlist file not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                // Other read errors are logged and reported as ERROR_LOADING; a missing file was
                // caught above as NOT_FOUND.
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save playlist
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist, so while status is SAVING
            // onDestroy leaves this loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
        }
    }

    //region COMMUNICATION
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports the status field as it was last set, so setStatus must run before this call for the
     * broadcast to carry the right cause.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, keeping the field used in broadcasts and the stored
     * value used by the static helpers in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }
    //endregion
}
