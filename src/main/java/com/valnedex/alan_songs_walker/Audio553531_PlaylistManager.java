/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can query progress through the static readStatus helpers
 * without a service instance. A load reads a file through PlaylistLoader, checks its age, stores
 * the result in the static currentPlaylist and reports through LocalBroadcastManager. An expand
 * needs that current playlist, builds a larger one from four string-array resources and can save
 * it. A cancel is caught in onStartCommand on the main thread, flags the live loader and expander,
 * and stops the service.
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
 * Its no-argument constructor lets the platform create it from an explicit intent such as the one
 * built by createLoadIntent.
 */
public class Audio553531_PlaylistManager extends IntentService {

    // == constants ===

    private static final String ACTION_LOAD =
            "com.valnedex.alan_songs_walker.Audio553531.PlaylistManager.action.LOAD";

    /**
     * Handled by onHandleIntent using the current playlist and the four resource-id extras, plus
     * EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING for an optional save.
     */
    private static final String ACTION_EXPAND =
            "com.valnedex.alan_songs_walker.Audio553531.PlaylistManager.action.EXPAND";

    /**
     * Acted on in onStartCommand; the queued copy does nothing in onHandleIntent.
     */
    private static final String ACTION_CANCEL =
            "com.valnedex.alan_songs_walker.Audio553531.PlaylistManager.action.CANCEL";

    /**
     * Writes the current playlist to the file named by EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE =
            "com.valnedex.alan_songs_walker.Audio553531.PlaylistManager.action.SAVE";

    /**
     * Read as a long; when absent the limit is a day, and 0 or less accepts a file of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.valnedex.alan_songs_walker.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Ignored when the filename is the empty string; with a null filename the flag still holds and
     * savePlaylist then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.valnedex.alan_songs_walker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILENAME =
            "com.valnedex.alan_songs_walker.PlaylistManager.extra.FILENAME";

    /**
     * The extra keys in this group lack the Audio553531 segment, so unlike the actions and
     * broadcasts they do not start with getIntentPrefix.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.valnedex.alan_songs_walker.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.valnedex.alan_songs_walker.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.valnedex.alan_songs_walker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.valnedex.alan_songs_walker.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID =
            "com.valnedex.alan_songs_walker.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Carries the PlaylistStatus name on PLAYLIST_NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS =
            "com.valnedex.alan_songs_walker.PlaylistManager.extra.STATUS";

    /**
     * Sent after a successful load with the filename and the playlist id.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.valnedex.alan_songs_walker.Audio553531.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Its status tells receivers why, for example STALE, NOT_FOUND or ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.valnedex.alan_songs_walker.Audio553531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.valnedex.alan_songs_walker.Audio553531.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.valnedex.alan_songs_walker.Audio553531.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Carries the status plus whichever of filename and playlist id the failing step knew.
     */
    private static final String BROADCAST_ERROR =
            "com.valnedex.alan_songs_walker.Audio553531.PlaylistManager.broadcast.ERROR";

    /**
     * Private preferences file holding only the persisted status.
     */
    private static final String PREFS_NAME =
            "com.valnedex.alan_songs_walker.Audio553531.PlaylistManager";

    /**
     * Key whose value is a PlaylistStatus name.
     */
    private static final String PREF_STATUS =
            "STATUS";


    // == variables ===

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * it is only ever set to true, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives service instances and can be read or replaced by other components
     * through the static accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced by each load and each save; kept in a field so onStartCommand and onDestroy can
     * reach the one in use.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Created per expand and left in place afterwards, so a later check or cancel sees the most
     * recent one.
     */
    private volatile Playlist.PlaylistExpander expander;


    // == constructors ===

    public Audio553531_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super(Audio553531_PlaylistManager.class.getSimpleName());
    }


    // == static methods ===

    /**
     * Gets the prefix of the intent actions and broadcasts of this service.
     *
     * @return the prefix of the intent actions and broadcasts of this service.
     */
    public static String getIntentPrefix() {

        // Must stay equal to the start of the ACTION_ and BROADCAST_ constants.
        return "com.valnedex.alan_songs_walker.Audio553531.PlaylistManager.";
    }

    /**
     * Provides whether <code>PlaylistManager</code> is currently loading or expanding a <code>Playlist</code>.
     *
     * @param context the <code>Context</code> from which <code>PlaylistManager</code> was started.
     * @return true if <code>PlaylistManager</code> is currently loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        // Reads the persisted status rather than the field, so it works from any Context.
        PlaylistStatus status = Audio553531_PlaylistManager.readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Provides whether <code>PlaylistManager</code> is currently expanding a <code>Playlist</code>.
     *
     * @param context the <code>Context</code> from which <code>PlaylistManager</code> was started.
     * @return true if <code>PlaylistManager</code> is currently expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = Audio553531_PlaylistManager.readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Provides whether <code>PlaylistManager</code> is currently saving or expanding a <code>Playlist</code>.
     *
     * @param context the <code>Context</code> from which <code>PlaylistManager</code> was started.
     * @return true if <code>PlaylistManager</code> is currently saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = Audio553531_PlaylistManager.readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Retrieves the currently loaded or expanded playlist.
     *
     * @return the currently loaded or expanded playlist, null if not, yet, loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {

        return Audio553531_PlaylistManager.currentPlaylist;
    }

    /**
     * Sets the playlist that later EXPAND and SAVE intents operate on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {

        Audio553531_PlaylistManager.currentPlaylist = currentPlaylist;
    }


    // == IntentService methods ===

    @Override
    public void onCreate() {

        super.onCreate();

        // Every broadcast below depends on this being set first.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the worker thread; intents are handled strictly in the order they were started.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        // A null intent is ignored.
        if (intent != null) {

            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Persisted first so isLoadingOrExpanding is true for the whole load.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit is a day.
                // createLoadIntent passes 0, which accepts a file of any age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading finishes, so a cancel that arrives mid-load wins even
                    // when loadPlaylist already set FRESH and notified AudioService.
                    if (this.cancelled) {

                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if ((this.loader == null || !this.loader.isCancelled())
                        && (this.expander == null || !this.expander.isCancelled())) {

                        // Null covers a stale, missing or unreadable file and a loader that failed
                        // or was cancelled.
                        if (playlist != null) {

                            // notify that the playlist was successfully loaded to an Activity
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent so receivers calling
                            // getCurrentPlaylist find it.
                            Audio553531_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        } else {

                            // indicates to an Activity that the playlist was not loaded so this Activity can do something
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left in the field.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {

                        // Reached when the loader, or an expander left from an earlier EXPAND,
                        // reports cancellation while the flag is still false.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {

                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // Set before the current playlist is checked, so a missing playlist still passes
                // through EXPANDING.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = Audio553531_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {

                    String playlistId = currentPlaylist.id;
                    // All four ids must name string-array resources; getStringArray throws
                    // Resources.NotFoundException for the default 0 or any unknown id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces false; a null filename keeps the extra's value.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel that arrived before expanding started ends here without touching
                    // resources.
                    if (this.cancelled) {

                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    } else {

                        Resources res = this.getResources();
                        if (res != null) {

                            // Stored in the field before expanding so onStartCommand can cancel it
                            // while expand runs.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (this.expander != null) {

                                String[] trackFiles = res.getStringArray(filesResId);
                                String[] trackTitles = res.getStringArray(titlesResId);
                                String[] trackDescriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander expander = this.expander;
                                // The expander is constructed from the id and name only, so the
                                // remaining metadata is copied over from the current playlist.
                                expander.artist = currentPlaylist.artist;
                                expander.genre = currentPlaylist.genre;
                                expander.album = currentPlaylist.album;
                                expander.year = currentPlaylist.year;
                                expander.ownerClassName = currentPlaylist.ownerClassName;

                                playlist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after expand returns, so cancellation wins even if a playlist was
                    // built; a cancel through onStartCommand also lands here because it cancels
                    // the expander.
                    if (this.expander != null && this.expander.isCancelled()) {

                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (playlist != null) {

                        // Persisted and passed to AudioService before the broadcast; with saving
                        // enabled the status then moves on through SAVING to SAVED or
                        // ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {

                            // notify that the playlist was successfully expanded to an Activity
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist, so a later SAVE writes the expanded
                            // version.
                            Audio553531_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {

                            // savePlaylist sends its own SAVED or ERROR broadcast.
                            this.savePlaylist(playlist, filename);
                        }
                    } else {

                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {

                    // No current playlist, so the error broadcast carries neither filename nor id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Covers the path where savePlaylist rejects its arguments; with a null current
                // playlist or empty filename the result is ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(
                        Audio553531_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME)
                );
            } else if (ACTION_CANCEL.equals(action)) {

                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for every start request before IntentService queues it, so a cancel
     * reaches running work at once instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            this.cancelled = true;
            if (this.loader != null) {

                // The loader is cancelled by setting its mode field, unlike the expander, which
                // has a cancel method.
                this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (this.expander != null) {

                this.expander.cancel();
            }
            // Stopping leads to onDestroy; IntentService then quits its looper, dropping queued
            // intents, while the one in progress finishes on its thread.
            this.stopSelf();
        }

        // let IntentService queue the intent for onHandleIntent
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stops loader or expander work that is still pending or running when the service goes away.
     */
    @Override
    public void onDestroy() {

        // The loader is also used for saving; a SAVING status leaves it alone so a save in
        // progress can finish writing.
        if (this.status != PlaylistStatus.SAVING && this.loader != null
            && (this.loader.isPending() || this.loader.isRunning())) {

            this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {

            this.expander.cancel();
        }
        super.onDestroy();
    }


    // == methods ===

    static PlaylistStatus readStatus(ContextWrapper context) {

        // Returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {

            if (sharedPreferences.contains(PREF_STATUS)) {

                // The stored text must be a current PlaylistStatus name, otherwise valueOf throws
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(
                        sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())
                );
            }
        }

        return status;
    }

    /**
     * Builds an explicit load intent for startService; its max age of 0 removes the age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio553531_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * The field feeds this instance's broadcasts and onDestroy; the preference feeds the static
     * readers.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        this.saveStatus(PREF_STATUS, status);
    }

    /**
     * Saves a string preference to {@link #PREFS_NAME} preferences.
     *
     * @param name the name of the preference.
     * @param value the value of the preference.
     */
    private void saveStatus(String name, PlaylistStatus value) {

        // Uses the same file and mode as readStatus so both sides see one value.
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {

                editor.putString(name, value.name());
                // commit writes synchronously, so the status is stored before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Loads the playlist in the specified filename.
     *
     * @param filename the name of the file to load.
     * @param maxAgeMillisecs the maximum age (in milliseconds) of the specified file for the loading to succeed,
     *                        <code>0</code> (or less) if there is no restriction.
     * @return the loaded playlist, <code>null</code> if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        // Kept in the field so a cancel can reach it while load blocks.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {

            try {

                // Taken before loading, so time spent opening does not count toward the file's age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // On cancel or failure nothing is set here, the status stays LOADING and null is
                // returned.
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {

                    // For example, now 10,000,000 and timestamp 9,000,000 give an age of 1,000,000
                    // ms, within a day's 86,400,000, so the load is FRESH; a timestamp after now
                    // gives a negative age, which is STALE unless there is no limit.
                    long fileAgeMillisecs = now - this.loader.timestamp;
                    // && binds tighter than ||, so maxAgeMillisecs <= 0 alone accepts any age.
                    if (maxAgeMillisecs <= 0 || fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs) {

                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {

                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {

                // FileNotFoundException must be caught before IOException, its superclass, to get
                // NOT_FOUND instead of ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {

                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The error flag starts true and is cleared only after save returns normally, so any rejected
     * argument or IOException ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean error = true;

        if (playlist != null && filename != null && !"".equals(filename)) {

            this.setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field, where the SAVING status keeps onDestroy from cancelling
            // it; a CANCEL request still sets its mode.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {

                try {

                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                    error = false;
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }
        if (error) {

            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Sends the filename that was written, after the status became SAVED.
     */
    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast when a playlist could not be loaded, expanded or saved.
     *
     * @param filename the filename from which the loading of the playlist was attempted
     *                 (if loading was attempted).
     * @param playlistId the identifier of the playlist which could not be expanded or saved
     *                   (if expanding or saving was attempted).
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so callers set the failure status before calling.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {

            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {

            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
}
