/*
 * Tracks downloaded audio per source URL in an AudioCacheMap tied to a named cache file, and keeps
 * every such map in a static registry shared by all instances. Requests arrive either as start
 * intents or through the AudioCacheApi methods reached via the binder. The work is handed to
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, whose replies come back
 * as local broadcasts to four inner receivers. Those receivers update cacheMap, pendingUrls,
 * activeDownloads and the loading and saving guards, then rebroadcast under AudioCache actions. A
 * download raises the foreground notification, and the last one to end saves changed state and
 * drops it. onCreate must run first, because it sets broadcastManager and registers the receivers.
 */
package com.valnedex.alan_songs_walker;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of downloaded audio files in an AudioCacheMap, starts downloads through
 * FileDownloader and persists the map through AudioCacheSaver and AudioCacheLoader.
 * State changes are published as local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static and so shared by every instance, keyed by cache filename; created lazily by
     * registerCacheMap as a ConcurrentHashMap, and null until the first registration, in which
     * case getCacheMap returns null.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    /**
     * The same id is used for startForeground and for the progress notify calls, so progress
     * updates replace the foreground notification instead of adding a second one.
     */
    private static final int NOTIFY_ID = R.id.audio_download_notification;
    /**
     * Prefix of the SharedPreferences keys written by markNotFound and read by isNotFound; a cache
     * file named songs is flagged under the key notfound_songs.
     */
    private static final String PREF_PREFIX = "notfound_";
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String STATUS_BUNDLE_KEY = "com.valnedex.alan_songs_walker.extra.STATUS";
    /**
     * Count of downloads holding the foreground notification: raised by
     * showForegroundNotification, lowered by the receivers when a pending download ends, and
     * clamped at zero before the notification is stopped.
     */
    private int activeDownloads;
    /**
     * Package-private and assigned only in onCreate; every broadcast helper uses it, so none may
     * run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private CacheStatusListener externalListener;
    /**
     * Name of the cache file the active cacheMap belongs to; download and cancel intents carry it
     * so replies can be matched back to this file.
     */
    private String currentFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress, used to skip a duplicate save request and to ignore saver
     * replies for other names; reset to empty on any reply.
     */
    private String savingFilename;
    /**
     * Name of the load in progress; loadCache skips a request for this name, and only loader
     * replies matching it are acted on for regular loads.
     */
    private String loadingFilename;
    /**
     * A load to start once the running save ends; the saver receiver starts it and clears it on
     * every outcome.
     */
    private String queuedFilename = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Time of the last status change or completed load; isSaveNeeded compares it with
     * lastSaveTime.
     */
    private long lastRequestTime;
    /**
     * Set only when the saver reports SAVED, so a cancelled or failed save leaves a save still
     * needed.
     */
    private long lastSaveTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URLs whose downloads this service started or saw start; kept null rather than empty, so
     * every reader checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Saves the active cacheMap under the given name, whatever map that name is registered to;
     * startSaver then registers the active map under that name.
     */
    private void saveCache(final String filename) {
        startSaver(filename, cacheMap);
    }
    /**
     * Registers the active map under its own name before saving, so switching back to that name
     * later reuses the same in-memory map.
     */
    private void saveCurrentCache() {
        registerCacheMap(currentFilename, cacheMap);
        saveCache(currentFilename);
    }
    /**
     * An unknown filename gets a fresh map, holding the current entries when merging, that is
     * registered at once; its contents arrive later through the loader receiver. A known map gets
     * this service's listeners reattached, because it may have been registered while other
     * listeners were set.
     */
    private void switchCacheFile(final String filename, final boolean merge) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            // Keeps the outgoing map so its entries can be merged into the fresh one.
            AudioCacheMap gathered = cacheMap;
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusBroadcaster;
            if (merge && gathered != null) {
                cacheMap.merge(gathered);
            }
            // Registered before the load starts, so the loader's LOADED reply finds this map
            // through getCacheMap rather than creating another.
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusBroadcaster;
            // Skipped when the registered map is already the active one, which avoids merging a
            // map into itself.
            if (merge && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        // Updated last, after the new map is in place, so download replies tagged with this name
        // match only once the map is ready.
        currentFilename = filename;
    }
    /**
     * Flags in private SharedPreferences that a cache file is gone, so mergeAndDelete skips it
     * later; a null or empty name writes nothing, and apply commits in the background.
     */
    private static void markNotFound(final Context context,
                                     final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Acts only on replies for savingFilename, so late replies for an older save are ignored. Each
     * outcome clears the guard and starts any queued load; only SAVED stamps lastSaveTime, so
     * after a cancel or error isSaveNeeded stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.valnedex.alan_songs_walker.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.valnedex.alan_songs_walker.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped at reply time, so isSaveNeeded turns false until the next status
                    // change stamps lastRequestTime again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.valnedex.alan_songs_walker.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The generic error carries an empty FILE extra, so listeners cannot tell
                    // which file failed.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Ignores a null or empty name, a null map, and a repeat of the save already running. A save
     * under a different name does start, and it replaces savingFilename, so replies for the
     * earlier name then no longer match.
     */
    private void startSaver(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class );
                    registerCacheMap(filename, cache);
                    intent.putExtra("com.valnedex.alan_songs_walker.extra.FILENAME", filename);
                    savingFilename = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }
    /**
     * Built once and reused, on the audio_cache channel that onCreate creates on Android O and
     * later. Callers set text and progress on this shared builder, so values set for one download
     * stay until overwritten; requestDownload resets the text but not the progress.
     */
    private NotificationCompat.Builder buildDownloadNotification() {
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
     * Increments activeDownloads on every call; each download started counts once.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        // Repeated for each download with the same id, which replaces the current foreground
        // notification.
        startForeground(NOTIFY_ID, notification);
    }
    /**
     * The set ignores duplicates, so a URL appears once however often it is added; the DOWNLOADING
     * reply also adds it without touching activeDownloads.
     */
    private void addPendingUrl(final String originalUrl) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(originalUrl);
    }
    /**
     * Null-safe on both the set and the URL; an empty set is never stored, since removal code
     * turns it back into null.
     */
    boolean isPending(final String originalUrl) {
        return (pendingUrls != null && originalUrl != null && pendingUrls.contains(originalUrl));
    }
    /**
     * Saves the active map under currentFilename only if a status change or load came after the
     * last successful save; with an empty currentFilename startSaver does nothing.
     */
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            startSaver(currentFilename, cacheMap);
        }
    }
    /**
     * Sent by requestDownload in place of a download when the cached file still exists.
     */
    private void broadcastAlreadyInCache(final String originalUrl, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.valnedex.alan_songs_walker.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnedex.alan_songs_walker.extra.FROM_URI", originalUrl); // The URL where the bytes came from
        intent.putExtra("com.valnedex.alan_songs_walker.extra.TO_PATH", path); // Where the bytes were saved to the device
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent for a regular load of the current file and also for a merge-and-delete, where the name
     * is the old file that was absorbed.
     */
    void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.valnedex.alan_songs_walker.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnedex.alan_songs_walker.extra.FILENAME", filename); // The file we just loaded
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.valnedex.alan_songs_walker.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnedex.alan_songs_walker.extra.FILENAME", filename); // The file we just saved
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent both for downloads into the active map and for downloads recorded into another cache
     * file by AudioCacheUpdater.
     */
    void broadcastDownloaded(final String originalUrl, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.valnedex.alan_songs_walker.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnedex.alan_songs_walker.extra.FROM_URI", originalUrl); // The URL where the bytes came from
        intent.putExtra("com.valnedex.alan_songs_walker.extra.TO_PATH", path); // Where the bytes were saved to the device
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent after a cached file is removed, by deleteCachedFile or by the map's delete listener.
     */
    void broadcastDeleted(final String originalUrl, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.valnedex.alan_songs_walker.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnedex.alan_songs_walker.extra.FROM_URI", originalUrl); // The URL where the bytes came from
        intent.putExtra("com.valnedex.alan_songs_walker.extra.TO_PATH", path); // Where the bytes were saved to the device
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Used for saver and loader failures and for download errors without a message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.valnedex.alan_songs_walker.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnedex.alan_songs_walker.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.valnedex.alan_songs_walker.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnedex.alan_songs_walker.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Same ERROR action as broadcastError, but FILE holds the URL and the text goes in
     * ERROR_MESSAGE, which listeners must read to see the reason.
     */
    void broadcastErrorMessage(final String originalUrl, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.valnedex.alan_songs_walker.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnedex.alan_songs_walker.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.valnedex.alan_songs_walker.extra.FILE", originalUrl);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Returns false for a null or empty name, and for any name markNotFound never flagged.
     */
    private static boolean isNotFound(final Context context,
                                      final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(PREF_PREFIX + filename, false);
            }
        }
        return false;
    }
    /**
     * Regular loads are matched against loadingFilename; replies flagged MERGE_AND_DELETE come
     * from mergeAndDelete, which sets no guard, so they are handled by name alone.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.valnedex.alan_songs_walker.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.FILENAME");
                // A cancel for any other name is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.valnedex.alan_songs_walker.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Needs the map the loader registered under the old name. That map absorbs the
                    // active entries, becomes cacheMap, and is registered under currentFilename.
                    // Its file is deleted, its name flagged as not found, and its registry entry
                    // removed. For example, active b with X and old a with Y leave b mapped to Y
                    // plus X and a gone.
                    if (intent.getBooleanExtra("com.valnedex.alan_songs_walker.extra.MERGE_AND_DELETE", false)) {
                        boolean deleted = false;
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCacheMap(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusBroadcaster;
                                // The direction matters: the active entries go into the loaded
                                // map, which then replaces the active one.
                                if (cache != cacheMap && cacheMap != null) {
                                    cache.merge(cacheMap); // Merge the cache being used
                                }
                                cacheMap = cache;
                                registerCacheMap(currentFilename, cacheMap);
                                // Resolves the name inside the app's private files directory,
                                // where the loader read it.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is ignored; the name is flagged as not
                                    // found below whether or not the file went away.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean fileDeleted) {
                                        }
                                    });
                                    deleteTask.execute(new String[]{path});
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (audioCacheMaps != null) {
                                    audioCacheMaps.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        // This actually implies that the cache was merged & deleted, not simply loaded
                        if (deleted) {
                            // Stamping lastRequestTime makes the merged map count as unsaved, so
                            // the next saveIfChanged writes it under currentFilename.
                            lastRequestTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A LOADED reply for a name other than currentFilename does nothing here,
                        // and loadingFilename keeps that name.
                        if (filename.equals(currentFilename)) {
                            // The map is already registered under this name, so switchCacheFile
                            // reuses it and reattaches the listeners; merging is skipped when it
                            // is the active map.
                            switchCacheFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastRequestTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.valnedex.alan_songs_walker.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.valnedex.alan_songs_walker.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.valnedex.alan_songs_walker.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.FILENAME");
                // A missing old file is flagged so mergeAndDelete never asks for it again; nothing
                // is broadcast.
                if (intent.getBooleanExtra("com.valnedex.alan_songs_walker.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Ignores null or empty names and a repeat of the load already running. It uses a plain
     * startService, unlike the saver, and clears queuedFilename when that load is the one
     * starting.
     */
    void loadCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.valnedex.alan_songs_walker.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }
    /**
     * Both times start at zero, so nothing is due until the first change. A change at 1000 and a
     * save at 1200 give false; another change at 1500 gives true.
     */
    private boolean isSaveNeeded() {
        return (lastRequestTime > lastSaveTime);
    }
    /**
     * forCurrentFile marks replies for downloads started under the active file. Replies tagged
     * with another file are still applied when the active map tracks the URL. cacheMap is used
     * without a null check, which holds because onDestroy unregisters this receiver before
     * clearing the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String owningFilename = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.AUDIO_CACHE_FILENAME");
            final boolean forCurrentFile = owningFilename != null && owningFilename.equals(currentFilename);
            if ("com.valnedex.alan_songs_walker.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String originalUrl = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.FROM_URI");
                if (originalUrl != null && originalUrl.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(originalUrl)) {
                        final String path = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.TO_PATH");
                        cacheMap.setState(originalUrl, CacheItem.State.DOWNLOADING);
                        // Adds the URL so later replies count it as pending; activeDownloads is
                        // left alone, because the foreground count is raised only in
                        // requestDownload.
                        addPendingUrl(originalUrl);
                        broadcastDownloading(originalUrl, path);
                    }
                }
            } else if ("com.valnedex.alan_songs_walker.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String originalUrl = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.FROM_URI");
                if (originalUrl != null && originalUrl.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(originalUrl)) {
                        final String path = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.TO_PATH");
                        cacheMap.setCached(originalUrl, true);
                        cacheMap.setState(originalUrl, CacheItem.State.DOWNLOADED);
                        // Fired after the entry is marked cached and downloaded, so the autoplay
                        // target finds the file ready; a cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.valnedex.alan_songs_walker.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.valnedex.alan_songs_walker.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Read before the URL is removed from pendingUrls, because after removal
                        // isPending would return false.
                        boolean wasPending = forCurrentFile || isPending(originalUrl);
                        if (pendingUrls != null) {
                            pendingUrls.remove(originalUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(originalUrl, path);
                        if (wasPending) {
                            // When the last pending download ends, the changed map is saved and
                            // stopForeground(true) also removes the notification.
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Let AudioCacheUpdater record the download in the cache file that requested it
                    if (!forCurrentFile) {
                        final String path = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.TO_PATH");
                        if (owningFilename != null && !owningFilename.isEmpty() &&
                                originalUrl != null && !originalUrl.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent audioCacheUpdaterServiceIntent = new Intent(
                                    "com.valnedex.alan_songs_walker.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                audioCacheUpdaterServiceIntent.putExtras(intent.getExtras());
                            }
                            audioCacheUpdaterServiceIntent.putExtra("com.valnedex.alan_songs_walker.extra.AUDIO_CACHE_FILENAME", owningFilename);
                            audioCacheUpdaterServiceIntent.putExtra("com.valnedex.alan_songs_walker.extra.KEY", originalUrl);
                            audioCacheUpdaterServiceIntent.putExtra("com.valnedex.alan_songs_walker.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, audioCacheUpdaterServiceIntent);
                        }
                    }
                }
            } else if ("com.valnedex.alan_songs_walker.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String originalUrl = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.FROM_URI");
                if (originalUrl != null && originalUrl.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(originalUrl)) {
                        final long totalBytes = intent.getLongExtra("com.valnedex.alan_songs_walker.extra.TOTAL_BYTES", 0);
                        final long progressBytes = intent.getLongExtra("com.valnedex.alan_songs_walker.extra.PROGRESS_BYTES", 0);
                        final String path = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.TO_PATH");
                        // Takes the text after the last slash, or the last backslash if there is
                        // no slash: a path ending audio_cache/track.mp3 shows track.mp3, and a
                        // path with no separator is shown whole.
                        String filename = "";
                        if (path != null) {
                            int slashPos = path.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = path.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                filename = path.substring(slashPos + 1);
                            } else {
                                filename = path;
                            }
                        }
                        Notification notification = buildDownloadNotification()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Updates the notification already shown by startForeground, since both
                        // use NOTIFY_ID.
                        notificationManager.notify(NOTIFY_ID, notification);
                    }
                }
            } else if ("com.valnedex.alan_songs_walker.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String originalUrl = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.FROM_URI");
                if (originalUrl != null && originalUrl.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(originalUrl)) {
                        cacheMap.setState(originalUrl, CacheItem.State.CANCELLED);
                        // Only pending downloads lower the count, so a cancel for a URL this
                        // service never counted leaves the foreground state alone.
                        if (forCurrentFile || isPending(originalUrl)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(originalUrl);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.valnedex.alan_songs_walker.FileDownloader.broadcast.ERROR".equals(action)) {
                final String originalUrl = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.FROM_URI");
                if (originalUrl != null && originalUrl.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(originalUrl)) {
                        cacheMap.setState(originalUrl, CacheItem.State.ERROR);
                        final String message = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.ERROR_MESSAGE");
                        // Here the message itself goes in the FILE extra with no ERROR_MESSAGE,
                        // unlike broadcastErrorMessage, so listeners find the text in a different
                        // extra for download errors.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.valnedex.alan_songs_walker.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.valnedex.alan_songs_walker.extra.FILE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Same release as for a cancel: remove from pendingUrls, lower the count,
                        // and at zero save if changed and leave the foreground.
                        if (forCurrentFile || isPending(originalUrl)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(originalUrl);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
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
     * Rebroadcasts the downloader's DOWNLOADING reply under the AudioCache action.
     */
    void broadcastDownloading(final String originalUrl, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.valnedex.alan_songs_walker.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnedex.alan_songs_walker.extra.FROM_URI", originalUrl); // The URL where the bytes came from
        intent.putExtra("com.valnedex.alan_songs_walker.extra.TO_PATH", path); // Where to save the bytes to on the device
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Handles replies from AudioCacheUpdater, whose KEY is the source URL. Only keys still in
     * pendingUrls lower activeDownloads, so a key released earlier by the downloader receiver is
     * not counted twice. SAVED announces DOWNLOADED in both branches.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.valnedex.alan_songs_walker.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.valnedex.alan_songs_walker.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.PATH");
                    // Fires the autoplay PendingIntent only if the updater's reply carries the
                    // AUTOPLAY flag and intent; a cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.valnedex.alan_songs_walker.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.valnedex.alan_songs_walker.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.valnedex.alan_songs_walker.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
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
    @Override
    public void onDestroy() {
        // Receivers go first, so no reply can reach a handler while cacheMap is being torn down
        // below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Guards reset with their receivers, since replies for the old save or load can no
            // longer be received.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Ensure any pending metadata changes make it to disk
        saveIfChanged();
        // The map stays in the static registry after this service ends, so its listeners are
        // detached; switchCacheFile reattaches them for the next instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before any receiver registration or broadcast, because all of them go through
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);
        // Static setting shared by every AudioCacheMap; requestDownload creates this directory
        // when it is missing.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getPath());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and the download notification names
        // this channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer already made a map; it is replaced only when it is missing or the
        // BAD_MAP sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.BAD_MAP) {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusBroadcaster;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valnedex.alan_songs_walker.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.valnedex.alan_songs_walker.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.valnedex.alan_songs_walker.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.valnedex.alan_songs_walker.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.valnedex.alan_songs_walker.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valnedex.alan_songs_walker.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.valnedex.alan_songs_walker.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.valnedex.alan_songs_walker.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resets the guard with a fresh receiver, so a save from before registration
                // cannot block a new save of that name.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valnedex.alan_songs_walker.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.valnedex.alan_songs_walker.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.valnedex.alan_songs_walker.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.valnedex.alan_songs_walker.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valnedex.alan_songs_walker.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.valnedex.alan_songs_walker.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.valnedex.alan_songs_walker.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    /**
     * Expects a non-null intent with an action, since both are dereferenced directly;
     * START_NOT_STICKY keeps the system from restarting the service with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.valnedex.alan_songs_walker.AudioCache.action.START")) {
            // Starting the service needs no further work
        } else if (action.equals("com.valnedex.alan_songs_walker.AudioCache.action.SET_ITEM")) {
            // Not handled here
        } else if (action.equals("com.valnedex.alan_songs_walker.AudioCache.action.SAVE_CACHE")) {
            // A missing name falls back to currentFilename; if both are empty the name is null and
            // saveCache does nothing.
            String filename = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = (currentFilename != null && currentFilename.length() > 0 ? currentFilename : null);
            }
            boolean savingNecessary = true;
            // With ONLY_IF_CHANGED the save is skipped unless a status change or load came after
            // the last successful save.
            if (intent.getBooleanExtra("com.valnedex.alan_songs_walker.extra.ONLY_IF_CHANGED", false)) {
                if (!isSaveNeeded()) {
                    savingNecessary = false;
                }
            }
            if (savingNecessary) {
                // The active map is saved under the chosen name even when it differs from
                // currentFilename.
                saveCache(filename);
            }
        } else if (action.equals("com.valnedex.alan_songs_walker.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = (currentFilename != null && currentFilename.length() > 0 ? currentFilename : null);
            }
            // A null name makes loadCache a no-op.
            loadCache(filename);
        } else if (action.equals("com.valnedex.alan_songs_walker.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false when absent, and the autoplay PendingIntent
            // may be null.
            requestDownload(fromUri,
                    intent.getBooleanExtra("com.valnedex.alan_songs_walker.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.valnedex.alan_songs_walker.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.valnedex.alan_songs_walker.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.valnedex.alan_songs_walker.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.FROM_URI");
            // The result is dropped; deleteCachedFile reports by broadcast when a file is actually
            // removed.
            deleteCachedFile(fromUri);
        }
        return Service.START_NOT_STICKY;
    }
    /**
     * These setters do nothing while no map exists, such as after onDestroy.
     */
    @Override
    public void setItemState(final String originalUrl, final CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setState(originalUrl, state);
        }
    }
    @Override
    public void setItemProgress(final String originalUrl, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(originalUrl, progress);
        }
    }
    @Override
    public void setItemProgressAndState(final String originalUrl, final int progress, final CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setProgressAndState(originalUrl, progress, state);
        }
    }
    @Override
    public void setItemFlag(final String originalUrl, final boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(originalUrl, flag);
        }
    }
    /**
     * The name must not be null. The same name does nothing. Without a current name, entries
     * collected so far merge into the new file. Otherwise the active map is saved under its own
     * name and the new file is opened without merging. For example, with current a and new b, a is
     * saved and b gets its registered map or a fresh one that then loads.
     */
    @Override
    public void setCurrentFilename(final String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    // Already set, nothing to do...
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCacheFile(filename, true);
                    return;
                }
                // Save the active cache before switching to the new file
                saveCurrentCache();
            }
            switchCacheFile(filename, false);
        }
    }
    /**
     * Turns AudioCacheMap delete results into a DELETED broadcast, or an ERROR whose message names
     * the path that could not be removed.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleted(final String originalUrl, final String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(originalUrl, path);
            } else {
                broadcastErrorMessage(originalUrl, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Every status change stamps lastRequestTime, which is what makes isSaveNeeded true. The state
     * is sent by enum name under STATUS_BUNDLE_KEY, with the URL in FILE, and then passed to
     * externalListener if one is set.
     */
    private AudioCacheApi.CacheStatusListener statusBroadcaster = new AudioCacheApi.CacheStatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.State state) {
            lastRequestTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.valnedex.alan_songs_walker.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(STATUS_BUNDLE_KEY, state.name());
            intent.putExtra("com.valnedex.alan_songs_walker.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, state);
            }
        }
    };
    /**
     * Declared after deleteListener because instance fields initialize in textual order; placed
     * earlier, this initializer would pass a null listener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
    /**
     * A null map removes the name; a null or empty name changes nothing.
     */
    public static void registerCacheMap(final String filename, final AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (cacheMap != null) {
                    audioCacheMaps.put(filename, cacheMap);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before the first registration, or for a name never
     * registered.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
            result = audioCacheMaps.get(filename);
        }
        return result;
    }
    /**
     * Passed as the first constructor argument of every map this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
    @Override
    public CacheItem getCacheItem(final String originalUrl) {
        if (cacheMap != null) {
            return cacheMap.getItem(originalUrl);
        }
        return CacheItem.empty();
    }
    @Override
    public boolean isTracked(final String originalUrl) {
        if (cacheMap != null) {
            return cacheMap.contains(originalUrl);
        }
        return false;
    }
    @Override
    public boolean hasCachedFile(final String originalUrl) {
        if (cacheMap != null) {
            return cacheMap.isCached(originalUrl);
        }
        return false;
    }
    /**
     * Sends a cancel only for QUEUED or DOWNLOADING entries. The state changes when FileDownloader
     * replies CANCELLED, and the reply carries currentFilename so it matches the active file.
     */
    @Override
    public void cancelDownload(final String originalUrl) {
        if (cacheMap != null) {
            if (originalUrl != null && originalUrl.length() > 0) {
                CacheItem.State state = cacheMap.getState(originalUrl);
                if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                    Intent intent = new Intent("com.valnedex.alan_songs_walker.FileDownloader.action.CANCEL", null,
                                                getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.valnedex.alan_songs_walker.extra.FROM_URI", originalUrl);
                    intent.putExtra("com.valnedex.alan_songs_walker.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.valnedex.alan_songs_walker.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }
    /**
     * Shorthand for requestDownload with no overwrite, no autoplay and no PendingIntent.
     */
    @Override
    public boolean download(final String originalUrl) {
        return requestDownload(originalUrl, false, false, null);
    }
    /**
     * A URL already pending returns true without a second request. The foreground notification is
     * raised, and activeDownloads counted, only for a download that starts. A cached URL whose file
     * still exists is only set READY and announced. A cached entry whose file is gone is downloaded
     * again. Returns false with no map, an empty URL, or no network.
     */
    @Override
    public boolean requestDownload(
            final String originalUrl, boolean overwrite, boolean autoplay,
            final PendingIntent autoplayPendingIntent) {
        // Checked before the map and URL checks, so a pending URL returns true even if the map has
        // since been cleared.
        if (isPending(originalUrl)) {
            return true;
        }
        if (cacheMap != null) {
            if (originalUrl != null && originalUrl.length() > 0) {
                // With overwrite set, the cached copy is ignored and the file is downloaded again
                // over the same entry.
                if (!overwrite && cacheMap.isCached(originalUrl)) {
                    String path = cacheMap.getPath(originalUrl);
                    File f = new File(path);
                    if (f.exists()) {
                        cacheMap.setState(originalUrl, CacheItem.State.READY);
                        broadcastAlreadyInCache(originalUrl, path);
                        return true;
                    }
                }
                if (NetworkChecker.isAvailable()) {
                    // Raised before the request is sent, so the count already includes this
                    // download when FileDownloader's first reply arrives.
                    showForegroundNotification(buildDownloadNotification().setContentText("").build());
                    cacheMap.setState(originalUrl, CacheItem.State.QUEUED);
                    // Creates the cache directory if it is missing; the result is not checked, and
                    // a failure shows up as a download error.
                    File f = new File(cacheMap.getDirectory());
                    f.mkdirs();
                    // The path comes from the map and is stored before the intent is built, so
                    // TO_PATH and the map entry always agree.
                    String path = cacheMap.createPath(originalUrl);
                    cacheMap.setPath(originalUrl, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.valnedex.alan_songs_walker.extra.FROM_URI", originalUrl);
                    intent.putExtra("com.valnedex.alan_songs_walker.extra.TO_PATH", cacheMap.getPath(originalUrl));
                    intent.putExtra("com.valnedex.alan_songs_walker.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.valnedex.alan_songs_walker.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.valnedex.alan_songs_walker.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.valnedex.alan_songs_walker.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayPendingIntent != null) {
                        intent.putExtra("com.valnedex.alan_songs_walker.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                    }
                    intent.putExtra("com.valnedex.alan_songs_walker.extra.OVERWRITE", false);  // We always check/not check the cache ourselves
                    // Reject HTML responses
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.valnedex.alan_songs_walker.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                    // Added after the request is sent; local broadcasts are delivered later on the
                    // main thread, so the downloader's first reply cannot arrive before this.
                    addPendingUrl(originalUrl);
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Returns true once a cached entry is found and the network reports available, even if the
     * path is empty or the delete later fails. The map changes only in the task callback, or at
     * once when the file is already gone.
     */
    @Override
    public boolean deleteCachedFile(final String originalUrl) {
        if (cacheMap != null) {
            if (originalUrl != null && originalUrl.length() > 0) {
                if (NetworkChecker.isAvailable()) {
                    if (cacheMap.isCached(originalUrl)) {
                        final String path = cacheMap.getPath(originalUrl);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public void onResult(boolean deleted) {
                                        if (deleted) {
                                            cacheMap.setCached(originalUrl, false);
                                            cacheMap.setState(originalUrl, CacheItem.State.READY);
                                            broadcastDeleted(originalUrl, path);
                                        } else {
                                            broadcastErrorMessage(originalUrl, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                deleteTask.execute(new String[]{ path });
                            } else {
                                // The file is already gone, so only the flag and state are reset,
                                // and nothing is broadcast.
                                cacheMap.setCached(originalUrl, false);
                                cacheMap.setState(originalUrl, CacheItem.State.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }
    @Override
    public String getCachePath(final String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }
    @Override
    public String getCacheFileName(final String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(fromUri);
        }
        return "";
    }
    public String getCacheDirectory() {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getDirectory();
        }
        return result;
    }
    /**
     * The name must not be null. Empty names, names flagged as not found, and the current file are
     * skipped. No loading guard is set, so the loader receiver handles the reply by name and the
     * MERGE_AND_DELETE flag alone.
     */
    @Override
    public void mergeAndDelete(final String oldFilename) {
        if (oldFilename.length() > 0 && !isNotFound(this, oldFilename) &&
                !oldFilename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.valnedex.alan_songs_walker.extra.FILENAME", oldFilename);
            intent.putExtra("com.valnedex.alan_songs_walker.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service instance.
        return new AudioCacheServiceBinder<AudioCacheService>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }
}
