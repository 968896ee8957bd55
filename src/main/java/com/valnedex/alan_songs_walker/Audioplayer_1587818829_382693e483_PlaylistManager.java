/*
 * Loads, expands and saves playlists on the IntentService worker thread, which handles one queued
 * intent at a time; CANCEL is caught early in onStartCommand on the main thread. Each step records
 * a PlaylistStatus in a volatile field and in shared preferences, and readStatus and the
 * isExpanding-style helpers read it from other components. Outcomes go out as local broadcasts
 * carrying the status name, filename or playlist id. The static currentPlaylist links the actions:
 * a successful load or expansion stores its result there, and EXPAND and SAVE take their input
 * from it, so a load, an expansion or setCurrentPlaylist must come first.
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

public class Audioplayer_1587818829_382693e483_PlaylistManager extends IntentService {
    /**
     * Mirrors the last setStatus value. It is volatile because onHandleIntent writes it on the
     * worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by every instance. It is set by setCurrentPlaylist and by the loaded and expanded
     * broadcasts, and it is the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_LOAD = "com.valnedex.alan_songs_walker.Audioplayer_1587818829_382693e483.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.valnedex.alan_songs_walker.Audioplayer_1587818829_382693e483.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.valnedex.alan_songs_walker.Audioplayer_1587818829_382693e483.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.valnedex.alan_songs_walker.Audioplayer_1587818829_382693e483.PlaylistManager.action.CANCEL";

    private static final String EXTRA_PREFIX = "com.valnedex.alan_songs_walker.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_ACTION_PREFIX = "com.valnedex.alan_songs_walker.Audioplayer_1587818829_382693e483.PlaylistManager.broadcast.";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    private static final String SHARED_PREFS_NAME = "com.valnedex.alan_songs_walker.Audioplayer_1587818829_382693e483.PlaylistManager";
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";

    /**
     * Applies only when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Set only by a CANCEL intent. LOAD checks it after loading and EXPAND checks it before
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * Written on the worker thread by loadPlaylist and savePlaylist and read on the main thread by
     * onStartCommand and onDestroy, hence volatile; expanderTask below is shared the same way.
     */
    private volatile Playlist.PlaylistLoader loaderTask;
    private volatile Playlist.PlaylistExpander expanderTask;

    private LocalBroadcastManager localBroadcastManager;

    public static String getActionPrefix() {
        return SHARED_PREFS_NAME + ".";
    }

    public Audioplayer_1587818829_382693e483_PlaylistManager() {
        super("Audioplayer_1587818829_382693e483_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness test in loadPlaylist, so this load accepts a file
     * of any age. An intent without the extra would get one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587818829_382693e483_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status, so callers outside the service can query it, and returns UNKNOWN
     * when nothing is stored yet. A stored string that names no PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREF_KEY_STATUS)) {
            String statusStr = sharedPrefs.getString(SHARED_PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusStr);
        }
        return playlistStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audioplayer_1587818829_382693e483_PlaylistManager.readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audioplayer_1587818829_382693e483_PlaylistManager.readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audioplayer_1587818829_382693e483_PlaylistManager.readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is acted on here because this runs on the main thread as soon as the intent arrives,
     * while onHandleIntent would reach it only after the work queued ahead of it. super still
     * queues the intent, and its onHandleIntent branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                final Playlist.PlaylistLoader loader = loaderTask;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                final Playlist.PlaylistExpander expander = expanderTask;
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels any task still
                // running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A loader that is saving (status SAVING) is left alone so the file write is not cut off.
     * Loading and expansion are cancelled.
     */
    @Override
    public void onDestroy() {
        final Playlist.PlaylistLoader loader = loaderTask;
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }
        final Playlist.PlaylistExpander expander = expanderTask;
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                 expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding reports it while
                // the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);


                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation wins over a result. Even a playlist that loaded, and was already
                // passed to AudioService in loadPlaylist, is reported as CANCELLED_LOADING with an
                // error broadcast.
                if (cancelled ||
                        (loaderTask != null && loaderTask.isCancelled()) ||
                        (expanderTask != null && expanderTask.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist covers stale, missing and unreadable files. The not-loaded
                // broadcast carries the status loadPlaylist left, such as STALE or NOT_FOUND.
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static playlist is read once, so a later setCurrentPlaylist does not change
                // this expansion. With none set, the expansion fails as ERROR_EXPANDING with no
                // filename or id.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlistToExpand.id;

                // A missing id extra becomes 0, which names no resource, and
                // Resources.getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty name. A null filename passes this test,
                // but savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // Only a CANCEL received before this point stops the expansion here. One that
                // arrives later calls cancel on the expander, and isCancelled is checked after the
                // expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expanderTask = new Playlist.PlaylistExpander(playlistToExpand.id,
                                playlistToExpand.name);

                        if (expanderTask != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Carry the playlist's attributes over to the expanded playlist
                            final Playlist.PlaylistExpander expander = expanderTask;
                            expander.artist = playlistToExpand.artist;
                            expander.album = playlistToExpand.album;
                            expander.genre = playlistToExpand.genre;
                            expander.year = playlistToExpand.year;
                            expander.ownerClassName = playlistToExpand.ownerClassName;

                            expandedPlaylist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Cancellation is checked before the null result, so a cancelled expansion reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (expanderTask != null && expanderTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // EXPANDED is persisted before the broadcast, so receivers that call readStatus
                // see it. AudioService and the broadcast both get the expanded playlist.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);

                // The save runs in the same worker call after the expanded broadcast, so the
                // status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds at this moment. A null playlist or a
                // null or empty filename ends in ERROR_SAVING.
                final Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist only when it loaded, was neither cancelled nor failed, and is fresh
     * enough. Other paths return null with the status set to STALE, NOT_FOUND or ERROR_LOADING,
     * except cancel or failure, which return without setting a status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        PlaylistStatus statusOnError = PlaylistStatus.ERROR_LOADING;

        try {
            loaderTask = new Playlist.PlaylistLoader();
            if (loaderTask != null) {
                // The time is taken before the read. A negative elapsed time (timestamp later
                // than now) also counts as stale. Example: with a max of 86400000, a file written
                // 25 h ago gives 90000000 and is STALE.
                long now = System.currentTimeMillis();
                loaderTask.load(this, filename);

                if (loaderTask.isCancelled() || loaderTask.isFailed()) {
                    return null;
                }

                long timeElapsedSinceLastWrite = (now - loaderTask.timestamp);
                // A maxAgeMillisecs of 0 or less skips the age test entirely.
                if (maxAgeMillisecs > 0 &&
                        (timeElapsedSinceLastWrite < 0 ||
                        timeElapsedSinceLastWrite > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // getPlaylist is reached only after the age test, so a stale file is never built
                // into a playlist.
                playlist = loaderTask.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
        } catch (FileNotFoundException e) {
            statusOnError = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(statusOnError);
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing loaderTask while the status is SAVING makes onDestroy leave this write
        // running.
        loaderTask = new Playlist.PlaylistLoader(playlist);
        if (loaderTask == null) {
            return;
        }
        try {
            loaderTask.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }

    /**
     * The field serves onDestroy and the broadcasts; the preference serves readStatus. commit
     * writes synchronously, so the stored value is already updated when the next step broadcasts
     * it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist
            // gets this playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn why nothing was loaded from the status name, for example STALE or
        // NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every failure and cancellation uses this one action, and the status name tells them apart.
     * The filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces currentPlaylist, so a later SAVE or EXPAND works on
            // it.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes to the same preferences file and key that readStatus reads.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(key, status.name());
                sharedPrefsEditor.commit();
            }
        }
    }
}
