/*
 * An IntentService that downloads one URI per queued intent into a file or directory. It reports
 * each stage (downloading, progress, downloaded, error, cancelled) as a local broadcast carrying
 * the starting intent's extras plus the source URI. Downloads run on the service's worker thread,
 * while CANCEL intents are matched on the main thread in onStartCommand against the current
 * fromUri and timestamp. A match sets the volatile cancelled flags, which the worker reads through
 * the callback's onProgress and again after downloadFile returns.
 */
package com.valnedex.alan_songs_walker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    private static final String TAG = "FileDownloader";
    /**
     * Replaced for each download so that onStartCommand and onDestroy can flag the transfer
     * currently running.
     */
    volatile DownloadCallback callback;
    LocalBroadcastManager broadcastManager;
    /**
     * Set by onDestroy or by a matching cancel; nothing in this class clears it.
     */
    private volatile boolean cancelled;
    /**
     * fromUri and timestamp describe the download in progress and are what a CANCEL intent is
     * matched against.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Listener handed to Downloader. Its own cancelled flag is what onProgress reports, so the
     * service flags it alongside the outer field.
     */
    final class DownloadCallback implements Downloader.DownloadListener {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        DownloadCallback(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.originalIntent = intent;
        }

        @Override
        public final int getChunkSize() {
            // Determine 5% of the file as the chunk size.
            return Math.max((int) (0.05 * this.totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.valnedex.alan_songs_walker.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.valnedex.alan_songs_walker.extra.FROM_URI", fromUri);
                intent.putExtra("com.valnedex.alan_songs_walker.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.valnedex.alan_songs_walker.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Also sent as TOTAL_BYTES with every progress broadcast.
            this.totalBytes = totalBytes;
        }
    }

    public FileDownloader() {
        super(TAG);
    }

    /**
     * Returns the destination file on success, or when it already exists and overwrite is false.
     * Returns null when an argument is null or an IOException occurs, and an ERROR broadcast is
     * sent first in the IOException case.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (!(fromUri == null || toPath == null)) {
            File dest = new File(toPath);
            if (dest.isDirectory()) {
                // With no header or MIME type, the name is guessed from the URI alone; a URI
                // ending in /song.mp3 into a directory yields that directory plus song.mp3.
                String guessFileName = URLUtil.guessFileName(fromUri, null, null);
                if (guessFileName != null) {
                    dest = new File(dest, guessFileName);
                } else {
                    // Thrown before the Wi-Fi lock exists, so nothing needs releasing on this
                    // path.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // This early return sends no DOWNLOADING broadcast, but onHandleIntent still reports
            // DOWNLOADED unless cancelled.
            if (!overwrite && dest.exists()) {
                return dest;
            }
            // Without reference counting, the single release in finally
            // undoes the acquire on every path.
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // A failed acquire is only logged and the download goes ahead without the
                        // lock.
                        e.printStackTrace();
                    }
                }
                // Rewritten so TO_PATH in the broadcast names the resolved file, including any
                // guessed name.
                toPath = dest.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction("com.valnedex.alan_songs_walker.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.valnedex.alan_songs_walker.extra.FROM_URI", fromUri);
                intent.putExtra("com.valnedex.alan_songs_walker.extra.TO_PATH", toPath);
                this.broadcastManager.sendBroadcast(intent);
                // Stored in the field before Downloader.download starts, so a cancel arriving
                // mid-transfer can reach this callback.
                this.callback = new DownloadCallback(fromUri, new Intent(originalIntent));
                Downloader.download(fromUri, dest, acceptHeader, unacceptableMimeTypes, this.callback);
                return dest;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
            } finally {
                // isHeld guards the case where acquire threw and nothing is held.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.valnedex.alan_songs_walker.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.valnedex.alan_songs_walker.extra.FROM_URI", fromUri);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.valnedex.alan_songs_walker.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.valnedex.alan_songs_walker.extra.FROM_URI", fromUri);
        intent.putExtra("com.valnedex.alan_songs_walker.extra.ERROR_MESSAGE", message);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set before super.onDestroy so a transfer still in progress sees the
        // cancel.
        this.cancelled = true;
        if (this.callback != null) {
            this.callback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.valnedex.alan_songs_walker.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Published in fields so onStartCommand can match a cancel against this download; a
        // missing timestamp reads as 0.
        this.fromUri = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.valnedex.alan_songs_walker.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.valnedex.alan_songs_walker.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.valnedex.alan_songs_walker.extra.OVERWRITE", true);
        if (this.fromUri != null && toPath != null) {
            File file = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked first, so a cancelled transfer reports CANCELLED even when a
            // file was returned.
            if (this.cancelled) {
                broadcastCancelled(this.fromUri, intent);
            } else if (file != null) {
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.valnedex.alan_songs_walker.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra("com.valnedex.alan_songs_walker.extra.FROM_URI", this.fromUri);
                downloadedIntent.putExtra("com.valnedex.alan_songs_walker.extra.TO_PATH", file.getAbsolutePath());
                this.broadcastManager.sendBroadcast(downloadedIntent);
            }
        } else {
            // Sent when the URI or path extra is missing; FROM_URI may then be null.
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a non-null intent whose action is CANCEL enters this block.
        if (!(intent == null || intent.getAction() == null || !intent.getAction().equals("com.valnedex.alan_songs_walker.FileDownloader.action.CANCEL"))) {
            String cancelUri = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.FROM_URI");
            long cancelTimestamp = intent.getLongExtra("com.valnedex.alan_songs_walker.extra.TIMESTAMP", 0);
            // A zero on either side counts as a match. A cancel stamped 100 does not stop a
            // download stamped 200, while one stamped 300 does.
            boolean notOlder = cancelTimestamp == 0 || this.timestamp == 0 || cancelTimestamp >= this.timestamp;
            // A null URI cancels whatever is running, and an empty one never matches. Otherwise
            // the URI must equal the current fromUri and the cancel must not be older.
            if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(this.fromUri) && notOlder)) {
                this.cancelled = true;
                if (this.callback != null) {
                    this.callback.cancelled = true;
                }
                broadcastCancelled(this.fromUri, intent);
                // stopSelf() without a start id stops the service even if other intents are still
                // pending.
                stopSelf();
            }
        }
        // Every intent, including a cancel, is still handed to IntentService and queued for
        // onHandleIntent, which ignores a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
