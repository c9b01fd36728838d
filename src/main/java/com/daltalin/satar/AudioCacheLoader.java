/*
 * Runs on the IntentService worker thread, one intent at a time. It takes the file name from the
 * intent, checks the file in the app's files folder, and reads it with AudioCacheMap.readFile. It
 * then hands the result to AudioCacheService's registry, either registering it or merging it into
 * the registered map. It reports the outcome as a local broadcast.
 */
package com.daltalin.satar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder and merges its entries into the map registered
 * for that file name (registering the read map when there is none). Broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with the FILENAME and MERGE_AND_DELETE extras it was given.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.daltalin.satar.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.daltalin.satar.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_LOADED = "com.daltalin.satar.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.daltalin.satar.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.daltalin.satar.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast at all.
        if (intent == null) return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        String action;
        // A missing or empty name is reported as ERROR, not FILE_NOT_FOUND.
        if (fileName == null || fileName.length() == 0) {
            action = BROADCAST_ERROR;
        } else {
            File file = getFileStreamPath(fileName);
            if (!file.isFile()) {
                action = BROADCAST_FILE_NOT_FOUND;
            } else {
                try {
                    // The file is read before the registry is looked up, so a read failure leaves
                    // the registered map untouched.
                    AudioCacheMap loaded = AudioCacheMap.readFile(file);
                    AudioCacheMap registered = AudioCacheService.getCacheMap(fileName);
                    // A newly registered map comes from read(), so it has no status or delete
                    // callbacks.
                    if (registered == null) AudioCacheService.registerCacheMap(fileName, loaded);
                    else registered.merge(loaded);
                    action = BROADCAST_LOADED;
                } catch (IOException e) {
                    action = BROADCAST_ERROR;
                }
            }
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // The flag is only echoed back here; this service neither merges differently nor deletes
        // because of it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
