package com.daltalin.satar;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has open:
 * SET_DOWNLOADED marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered
 * map, else the one read from the file) and writes the file. Broadcasts SAVED or ERROR with KEY,
 * PATH and the AUTOPLAY / AUTOPLAY_INTENT extras it was given. Started with
 * startForegroundService, so each start puts it in the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.daltalin.satar.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.daltalin.satar.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.daltalin.satar.extra.KEY";
    private static final String EXTRA_PATH = "com.daltalin.satar.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.daltalin.satar.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.daltalin.satar.extra.AUTOPLAY_INTENT";
    private static final String BROADCAST_SAVED = "com.daltalin.satar.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.daltalin.satar.AudioCacheUpdater.broadcast.ERROR";

    /** Notification id while updating; differs from the saver's and the downloads' ids. */
    private static final int NOTIFICATION_ID = 0x5a7e0002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before queuing, because a start by startForegroundService must be
        // followed soon by startForeground.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this, R.string.cache_updating));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or another action sends no broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);

        String action = BROADCAST_ERROR;
        // The path may be empty but not null; a missing or empty name or key is an ERROR with
        // nothing written.
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null) {
            try {
                File file = getFileStreamPath(fileName);
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                // A map read or created here is not registered; it is only written back to the
                // file.
                if (map == null) map = file.isFile() ? AudioCacheMap.readFile(file) : new AudioCacheMap(null);
                // Path and flag first, so a status listener sees the finished entry.
                synchronized (map) {
                    map.updateCompleted(key, true);
                    // getItem returns the stored entry only because updateCompleted has just added
                    // it; before that it would set a throwaway item.
                    map.getItem(key).filePath = path;
                }
                // Outside the lock because updateStatus calls the status listener without holding
                // it.
                map.updateStatus(key, CacheItem.CacheItemState.DOWNLOADED);
                // The file is written even when the map came from the registry.
                AudioCacheSaver.writeFile(file, map);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                // Reported as ERROR below
            }
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        broadcast.putExtra(EXTRA_PATH, path);
        // Handed back so the receiver can start playback of the downloaded track.
        broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        // The pending intent is only put in when one was given.
        if (autoplayIntent != null) broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
