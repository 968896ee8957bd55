package com.valnedex.alan_songs_walker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.valnedex.alan_songs_walker.Playlist.PlaylistExpander;
import com.valnedex.alan_songs_walker.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands, and saves playlists.
 */
public class Audio538018_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.valnedex.alan_songs_walker.Audio538018.PlaylistManager.";

    /**
     * Drops the trailing dot of ACTION_PREFIX, so the preferences file is named
     * "com.valnedex.alan_songs_walker.Audio538018.PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    private static final String STATUS_PREFERENCE_NAME = "STATUS";

    private static final String BROADCAST_ACTION_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_ACTION_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ACTION_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ACTION_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.valnedex.alan_songs_walker.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_STATUS = "com.valnedex.alan_songs_walker.PlaylistManager.extra.STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valnedex.alan_songs_walker.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = "com.valnedex.alan_songs_walker.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = "com.valnedex.alan_songs_walker.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.valnedex.alan_songs_walker.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valnedex.alan_songs_walker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valnedex.alan_songs_walker.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valnedex.alan_songs_walker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static Playlist currentPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    private volatile PlaylistExpander expander;

    private volatile PlaylistLoader loader;

    /**
     * Creates an {@code Intent} to load a playlist from a local file, whatever the age of the file.
     *
     * @param context {@code Context} necessary to create an {@code Intent}
     * @param filename the name of the local file to load
     * @return the newly created {@code Intent}
     */
    static Intent playlistIntent(final Context context, String filename) {
        // The data URI is null, so the action alone routes the intent to the ACTION_LOAD branch of
        // onHandleIntent.
        Intent intent = new Intent(Audio538018_PlaylistManager.ACTION_LOAD, null, context, Audio538018_PlaylistManager.class);
        intent.putExtra(Audio538018_PlaylistManager.EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist, which applies it only to positive limits.
        // Leaving the extra out would instead apply the one-day default in onHandleIntent.
        intent.putExtra(Audio538018_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a local file, unless the file is older than the given maximum age.
     *
     * @param filename the name of the local file to load
     * @param maxAgeMillis the maximum age (milliseconds) of the file to load; no limit if not positive
     * @return the loaded playlist or {@code null}, if unavailable
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age is measured from before loading began, so the time spent reading the
                    // file does not count toward the limit.
                    long age = start - loader.timestamp;
                    // stale if older than allowed or dated in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        // A stale file yields null with status STALE. The caller then broadcasts
                        // NOT_LOADED carrying that status.
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    // FRESH is stored before AudioService is notified.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the saved playlist management status, if available.
     *
     * @param contextWrapper the {@code Context} with access to {@link SharedPreferences}
     * @return the playlist management status available or {@link PlaylistStatus#UNKNOWN}
     */
    static PlaylistStatus loadStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio538018_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Audio538018_PlaylistManager.STATUS_PREFERENCE_NAME)) {
                // The stored string must be the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other value.
                status = PlaylistStatus.valueOf(prefs.getString(Audio538018_PlaylistManager.STATUS_PREFERENCE_NAME, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Gets the standard prefix for actions available to control the playlist manager.
     *
     * @return the standard prefix for playlist management actions
     */
    public static String getActionPrefix() {
        return Audio538018_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * Provides a way to set the current playlist within the application.
     *
     * @param playlist the playlist to set as the latest one
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio538018_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a local file.
     *
     * @param playlist the {@code Playlist} to save
     * @param filename the name of the local file to save
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename is reported as ERROR_SAVING without touching any file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets onDestroy see this save. onDestroy leaves the loader
            // alone while status is SAVING, so a save runs to completion.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Saves playlist management status in memory and persists it in {@link SharedPreferences}.
     *
     * @param status {@code PlaylistStatus} available
     */
    private void setStatus(final PlaylistStatus status) {
        // Persisting the status lets the static checks below read it from preferences without a
        // service instance.
        this.status = status;
        saveStatus(Audio538018_PlaylistManager.STATUS_PREFERENCE_NAME, status);
    }

    /**
     * Broadcasts a message with a local file name that was just saved.
     *
     * @param filename name of the local file just saved
     */
    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio538018_PlaylistManager.BROADCAST_ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio538018_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Persists the available playlist management status in {@link SharedPreferences}.
     *
     * @param name name of the preference to modify
     * @param status {@code PlaylistStatus} to save for later retrieval
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(Audio538018_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit() writes synchronously, so the status is on disk before the caller
                // broadcasts.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts messages with local file names and/or playlist identifiers when errors happen while loading, expanding,
     * and saving them.
     *
     * @param filename name of the local file involved in the error
     * @param playlistId ID of the playlist involved in the error
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio538018_PlaylistManager.BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(Audio538018_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio538018_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio538018_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Provides a way for other components of the application to get access to the currently active playlist.
     *
     * @return currently active playlist
     */
    static Playlist getCurrentPlaylist() {
        return Audio538018_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns {@code true} if the playlist management status indicates music is being expanded; {@code false} otherwise.
     *
     * @param contextWrapper the {@code Context} with access to {@link SharedPreferences}
     * @return {@code true} if music is being expanded; {@code false} otherwise
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns {@code true} if the playlist management status indicates music is being loaded or expanded; {@code false}
     * otherwise.
     *
     * @param contextWrapper the {@code Context} with access to {@link SharedPreferences}
     * @return {@code true} if music is being loaded or expanded status, {@code false} otherwise
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns {@code true} if the playlist management status indicates music is being saved or expanded; {@code false}
     * otherwise.
     *
     * @param contextWrapper the {@code Context} with access to {@link SharedPreferences}
     * @return {@code true} if music is being saved or expanded, {@code false} otherwise
     */
    static boolean isBusy(final ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        // Loading alone is not busy; only saving and expanding are.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an instance and prepares to handle asynchronous/long operations.
     */
    public Audio538018_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio538018_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, and onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is never cancelled here; only a loader that is not saving gets CANCEL.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.cancelMode = PlaylistLoader.CancelMode.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles custom actions available in this service.
     *
     * @param intent the request to handle; ignored if {@code null}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (Audio538018_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio538018_PlaylistManager.EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(Audio538018_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // The status goes through LOADING to ERROR_LOADING, and the error broadcast omits
                // the filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Any cancellation wins, even after a successful load. The loaded playlist is then
                // discarded rather than made current, and the result is CANCELLED_LOADING.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio538018_PlaylistManager.BROADCAST_ACTION_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Becomes current before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            Audio538018_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audio538018_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Audio538018_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio538018_PlaylistManager.BROADCAST_ACTION_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left, e.g. STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(Audio538018_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(Audio538018_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (Audio538018_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local snapshot keeps one playlist in use for the whole expansion, even if
                // setCurrentPlaylist runs meanwhile.
                Playlist currentPlaylist = Audio538018_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;
                // All four IDs are required. 0 is not a valid resource ID, and getStringArray
                // throws Resources.NotFoundException for it.
                int playlistFilesResourceId = intent.getIntExtra(Audio538018_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int playlistTitlesResourceId = intent.getIntExtra(Audio538018_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int playlistDescriptionsResourceId = intent.getIntExtra(Audio538018_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int playlistTrackTypesResourceId = intent.getIntExtra(Audio538018_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(Audio538018_PlaylistManager.EXTRA_FILENAME);
                // Only an empty filename disables saving. With a null filename and the flag set,
                // savePlaylist is still called and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(Audio538018_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // A cancel that arrived before expansion starts skips building entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(playlistFilesResourceId);
                                String[] titles = res.getStringArray(playlistTitlesResourceId);
                                String[] descriptions = res.getStringArray(playlistDescriptionsResourceId);
                                String[] trackTypes = res.getStringArray(playlistTrackTypesResourceId);
                                // Reads the volatile field once, so setup and expand act on the
                                // same expander.
                                PlaylistExpander expander = this.expander;
                                expander.artist = currentPlaylist.artist;
                                expander.genre = currentPlaylist.genre;
                                expander.album = currentPlaylist.album;
                                expander.year = currentPlaylist.year;
                                expander.ownerClassName = currentPlaylist.ownerClassName;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Cancellation is checked before the result, so a cancelled expander wins even if
                // it returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist; the current playlist is replaced only after
                    // this call.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio538018_PlaylistManager.BROADCAST_ACTION_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers see the expanded playlist as
                        // current.
                        Audio538018_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(Audio538018_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // Saving follows the EXPANDED broadcast, moving status on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                if (Audio538018_PlaylistManager.ACTION_SAVE.equals(action)) {
                    // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                    // playlist or no filename.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(Audio538018_PlaylistManager.currentPlaylist,
                            intent.getStringExtra(Audio538018_PlaylistManager.EXTRA_FILENAME));
                    return;
                }
                Audio538018_PlaylistManager.ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here on the main thread: onHandleIntent runs intents one at a time
            // on the worker thread, so a queued cancel would wait behind the job it targets.
            if (Audio538018_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // The flag is never reset, so every later load or expand handled by this instance
                // ends as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by super and reaches onHandleIntent after the running
        // job.
        return super.onStartCommand(intent, flags, startId);
    }

}
