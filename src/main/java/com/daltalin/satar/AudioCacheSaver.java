package com.daltalin.satar;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered for FILENAME to that file in the app's files folder, then
 * broadcasts SAVED or ERROR. AudioCacheService starts it with startForegroundService, so each start
 * puts it in the foreground at once; it leaves the foreground when its queue is done.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.daltalin.satar.extra.FILENAME";
    private static final String BROADCAST_SAVED = "com.daltalin.satar.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.daltalin.satar.AudioCacheSaver.broadcast.ERROR";

    /** Notification id while saving; differs from the download notification's id. */
    private static final int NOTIFICATION_ID = 0x5a7e0001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is queued, because a service started with
        // startForegroundService must call startForeground soon or the system stops it.
        startForeground(NOTIFICATION_ID, buildNotification(this, R.string.cache_saving));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        String action = BROADCAST_ERROR;
        // Without a registered map nothing is written and ERROR is sent; the file is never read
        // here.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map != null) {
            try {
                writeFile(getFileStreamPath(fileName), map);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                // Reported as ERROR below
            }
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // IntentService stops itself once its queue is empty, which ends here; true also removes
        // the notification.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Writes map to a temporary file next to file, then renames it to file, so a failed write
     * leaves the old file as it was.
     */
    static void writeFile(File file, AudioCacheMap map) throws IOException {
        // Created in the target's folder so the rename stays within one file system; a target name
        // under three characters makes createTempFile throw IllegalArgumentException.
        File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try {
            try (DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(new FileOutputStream(temp)))) {
                // write() holds the map's lock, so the file gets one consistent snapshot.
                map.write(out);
            }
            if (!temp.renameTo(file)) throw new IOException("Unable to rename " + temp + " to " + file);
        } finally {
            // After a successful rename the temp file is gone and this does nothing; after a
            // failure it removes the partial file.
            temp.delete();
        }
    }

    /**
     * Builds the notification a cache file service shows in the foreground, on the "audio_cache"
     * channel that AudioCacheService, which starts these services, made in its onCreate.
     * @param titleId String resource of the notification's title
     */
    static Notification buildNotification(Service service, int titleId) {
        // The channel must already exist for the notification to show on Android 8 and later.
        return new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(service.getString(titleId))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }
}
