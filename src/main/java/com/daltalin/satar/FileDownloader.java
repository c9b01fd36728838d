/*
 * Downloads files for other parts of the app, which start it with intents and listen for its local
 * broadcasts. onStartCommand runs on the main thread, records each download in the downloads map
 * and hands it to its own worker thread running run(). run() calls connect() to get a checked HTTP
 * response, streams the body into the part file and reports through newBroadcast and send. The
 * only state the two threads share is each Download's cancelled flag and the map removal that
 * run() posts back through mainHandler, so the map is touched on the main thread alone.
 */
package com.daltalin.satar;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one thread per download. The file is written to
 * TO_PATH + ".part" and renamed when complete. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED and ERROR, each with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. The CANCEL action
 * stops the running download of FROM_URI if it started no later than the cancel's TIMESTAMP.
 * The service stops itself when no download runs.
 */
public class FileDownloader extends Service {

    private static final String ACTION_CANCEL = "com.daltalin.satar.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.daltalin.satar.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.daltalin.satar.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.daltalin.satar.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.daltalin.satar.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.daltalin.satar.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.daltalin.satar.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.daltalin.satar.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.daltalin.satar.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.daltalin.satar.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.daltalin.satar.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.daltalin.satar.extra.ERROR_MESSAGE";
    /**
     * The event name is appended to this prefix, so a progress report has the action
     * BROADCAST_PREFIX + "PROGRESS".
     */
    private static final String BROADCAST_PREFIX = "com.daltalin.satar.FileDownloader.broadcast.";

    /** Bytes read between two PROGRESS broadcasts. */
    private static final int PROGRESS_STEP = 64 * 1024;

    /** Redirects followed before giving up. */
    private static final int MAX_REDIRECTS = 5;

    /**
     * One running download and the extras its broadcasts carry.
     */
    private static final class Download {
        String fromUri;
        String toPath;
        String acceptHeader;
        String cacheFileName;
        boolean autoplay;
        PendingIntent autoplayIntent;
        /**
         * Set from the start intent's TIMESTAMP, or from the clock when that extra is absent, and
         * compared with a cancel's TIMESTAMP.
         */
        long timestamp;
        ArrayList<String> unacceptableMimeTypes;
        /**
         * Written on the main thread by a cancel and read by the worker thread's copy loop;
         * volatile makes the write visible to that loop without locking.
         */
        volatile boolean cancelled;
    }

    /** Running downloads by URI; used on the main thread only. */
    private final Map<String, Download> downloads = new HashMap<>();

    private Handler mainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Worker threads use this handler to hand map updates back to the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started with intents, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                Download running = downloads.get(fromUri);
                // A cancel without TIMESTAMP cancels whatever download of that URI runs.
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE);
                // A download started at 1000 ignores a cancel stamped 900, which was issued before
                // it began, but stops on a cancel stamped 1000 or later.
                if (running != null && running.timestamp <= timestamp) running.cancelled = true;
            } else if (intent.getAction() == null && fromUri != null && !downloads.containsKey(fromUri)) {
                // A second start for a URI already downloading is dropped; the running one reports
                // for that URI.
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                if (toPath != null && toPath.length() > 0) {
                    final Download download = new Download();
                    download.fromUri = fromUri;
                    download.toPath = toPath;
                    download.acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
                    download.cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                    download.autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    download.autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    download.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    download.unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                    // The entry is added before the thread starts, so a cancel arriving right
                    // after this start already finds it.
                    downloads.put(fromUri, download);
                    new Thread(() -> run(download), "FileDownloader").start();
                }
            }
        }
        // Covers starts that launched nothing, such as a cancel for a URI that is not running or a
        // start without TO_PATH.
        if (downloads.isEmpty()) stopSelf();
        return START_NOT_STICKY;
    }

    /**
     * Runs one download on its worker thread and broadcasts its course.
     */
    private void run(Download download) {
        File target = new File(download.toPath);
        File part = new File(download.toPath + ".part");
        // Sent before connecting, so a connection failure still reaches listeners as DOWNLOADING
        // followed by ERROR.
        broadcast(download, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = connect(download);
            // An unknown length (-1) becomes 0, which sends PROGRESS with total 0 and turns off
            // the completeness check below.
            long total = Math.max(connection.getContentLengthLong(), 0);
            File folder = part.getParentFile();
            // A failed mkdirs is not checked here; it shows up as the IOException from
            // FileOutputStream.
            if (folder != null) folder.mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16 * 1024];
                long done = 0;
                long reported = 0;
                int count;
                // The flag is checked before every read, so a cancel stops the copy after at most
                // one more buffer; a read that is blocked waits for data or the 30 s read timeout.
                while (!download.cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // With full 16 KiB reads, the first PROGRESS goes out after four reads at
                    // 65536 bytes and the next at 131072; shorter reads shift these points.
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        Intent progress = newBroadcast(download, "PROGRESS");
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        send(progress);
                    }
                }
                // A connection closed early ends the stream without an error; the length tells.
                if (!download.cancelled && total > 0 && done < total)
                    throw new IOException(getString(R.string.cache_download_incomplete_error, done, total));
            }
            // The try-with-resources block has already closed both streams before the part file is
            // deleted or renamed.
            if (download.cancelled) {
                part.delete();
                broadcast(download, "CANCELLED");
            } else if (part.renameTo(target)) {
                Intent downloaded = newBroadcast(download, "DOWNLOADED");
                downloaded.putExtra(EXTRA_AUTOPLAY, download.autoplay);
                if (download.autoplayIntent != null) downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, download.autoplayIntent);
                send(downloaded);
            } else {
                throw new IOException(getString(R.string.cache_download_rename_error, target.getPath()));
            }
        } catch (IOException e) {
            // The part file is removed on every failure, including a failed rename.
            part.delete();
            // An error that occurs after a cancel is reported as CANCELLED rather than ERROR.
            if (download.cancelled) {
                broadcast(download, "CANCELLED");
            } else {
                Intent error = newBroadcast(download, "ERROR");
                String message = e.getLocalizedMessage();
                // getLocalizedMessage can be null; toString then gives at least the exception's
                // class name.
                error.putExtra(EXTRA_ERROR_MESSAGE, message != null ? message : e.toString());
                send(error);
            }
        } finally {
            if (connection != null) connection.disconnect();
            // Runs whether the download succeeded, failed or was cancelled; the last download to
            // finish stops the service.
            mainHandler.post(() -> {
                downloads.remove(download.fromUri);
                if (downloads.isEmpty()) stopSelf();
            });
        }
    }

    /**
     * Opens the connection, following redirects (also between http and https), and checks the
     * response: a status of 400 or more, or a Content-Type listed as unacceptable, is an error.
     */
    private HttpURLConnection connect(Download download) throws IOException {
        URL url = new URL(download.fromUri);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            // Redirects are followed by hand in this loop, so each hop is counted and its Location
            // resolved here.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (download.acceptHeader != null) connection.setRequestProperty("Accept", download.acceptHeader);
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // After five followed redirects, or on a 3xx without Location, the response goes on to
            // the status and type checks below.
            if (status >= 300 && status < 400 && location != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                // A relative Location is resolved against the current URL, so "/b.mp3" keeps the
                // current scheme and host.
                url = new URL(url, location);
                continue;
            }
            if (status >= 400) {
                connection.disconnect();
                throw new IOException(getString(R.string.cache_download_http_error, status));
            }
            String type = connection.getContentType();
            if (type != null && download.unacceptableMimeTypes != null) {
                // A Content-Type of "audio/mpeg; charset=x" gives "audio/mpeg"; list entries match
                // only when written as lowercase base types.
                String baseType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (download.unacceptableMimeTypes.contains(baseType)) {
                    connection.disconnect();
                    throw new IOException(getString(R.string.cache_download_type_error, baseType));
                }
            }
            return connection;
        }
    }

    private Intent newBroadcast(Download download, String event) {
        Intent intent = new Intent(BROADCAST_PREFIX + event);
        // IntentFilter matching requires every category of the intent to be in the filter, so
        // receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, download.fromUri);
        intent.putExtra(EXTRA_TO_PATH, download.toPath);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, download.cacheFileName);
        return intent;
    }

    private void broadcast(Download download, String event) {
        send(newBroadcast(download, event));
    }

    private void send(Intent intent) {
        // Delivery stays inside this app's process; calls from worker threads are queued and reach
        // receivers on the main thread.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
