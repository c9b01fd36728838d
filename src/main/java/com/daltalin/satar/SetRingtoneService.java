/*
 * Serves each start intent on IntentService's worker thread. onHandleIntent checks the extras,
 * then builds the MediaStore row values. From Android Q it inserts the row first and writes the
 * copy through the returned Uri; on older versions it writes a file in the public folder first and
 * then inserts a row whose DATA points at that file. Both paths use copy to stream the asset or
 * the HTTP body. sendResult reports the outcome through the broadcaster that onCreate creates
 * before any intent is handled.
 */
package com.daltalin.satar;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it (an asset or
 * a remote file) into the matching public folder, adds the copy to MediaStore and sets it as the
 * default. Broadcasts {@link #BROADCAST_RINGTONE_SET} or {@link #BROADCAST_ERROR} through
 * {@link LocalBroadcastManager}, both with {@link #EXTRA_RINGTONE_TYPE}.
 */
public class SetRingtoneService extends IntentService {
    public static final String PREFIX = "com.daltalin.satar.SetRingtoneService.";

    /** The {@link AudioItem} to use. */
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";

    /** The playlist's asset folder; null or empty for the assets root. */
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";

    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    /** In {@link #BROADCAST_RINGTONE_SET}: the MediaStore Uri of the new sound. */
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";

    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";

    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /**
     * Used as both the connect timeout and the read timeout for remote copies, so a stalled server
     * fails after 10 seconds with an IOException, which leads to an error broadcast.
     */
    private static final int TIMEOUT_MS = 10000;

    private LocalBroadcastManager broadcaster;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every sendResult call finds the
        // broadcaster set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends the call without sending any broadcast.
        if (intent == null)
            return;

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // The default of -1 is not one of the three RingtoneManager types, so getDirectory returns
        // null and the error broadcast carries type -1.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        String directory = getDirectory(type);
        String fileName = item != null && item.uri != null ? Uri.parse(item.uri).getLastPathSegment() : null;
        // When fileName is non-null, item is non-null, so the isAsset and isUrl calls are reached
        // only with an item; items that are neither an asset nor a URL are refused before anything
        // is written.
        if (directory == null || fileName == null || fileName.length() == 0
            || !(item.isAsset() || item.isUrl())) {
            sendResult(BROADCAST_ERROR, type, null);
            return;
        }

        try {
            ContentValues values = new ContentValues();
            // When the item has no title, the file name is used as the title.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            // directory is non-null here, so type is one of the three types, and exactly one of
            // these three flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            ContentResolver resolver = getContentResolver();
            Uri soundUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore refuses a DATA path; it makes the file in the folder
                // named by RELATIVE_PATH and the copy is written through the new Uri.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // insert can return null; then nothing is written, and the null check after the
                // branch sends the error.
                soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri != null) {
                    try (OutputStream out = resolver.openOutputStream(soundUri)) {
                        copy(item, folder, out);
                    }
                    catch (IOException ex) {
                        // Removes the row so that a failed copy leaves no entry for a partial
                        // file, then rethrows to the outer catch, which broadcasts the error.
                        resolver.delete(soundUri, null, null);
                        throw ex;
                    }
                }
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is ignored; if the folder is still missing,
                // FileOutputStream throws FileNotFoundException, an IOException, and the outer
                // catch reports an error.
                dir.mkdirs();
                File file = new File(dir, fileName);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(item, folder, out);
                }
                catch (IOException ex) {
                    // Deletes the partly written file before the rethrow, so that no broken sound
                    // is left in the public folder.
                    file.delete();
                    throw ex;
                }
                // DATA is set only after the copy has succeeded, so the row never points at an
                // unfinished file.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                soundUri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (soundUri == null) {
                sendResult(BROADCAST_ERROR, type, null);
                return;
            }

            // Runs only after the copy and the row both exist.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            sendResult(BROADCAST_RINGTONE_SET, type, soundUri);
        }
        catch (IOException | SecurityException ex) {
            // SecurityException: no permission to write the storage or the system settings.
            sendResult(BROADCAST_ERROR, type, null);
        }
    }

    /** The public folder for a RingtoneManager type, null for any other value. */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Does not close out; each caller closes it with its own try-with-resources. For an asset,
     * folder "tones" and uri "a.mp3" give "tones/a.mp3", and a null or empty folder gives "a.mp3".
     */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        HttpURLConnection connection = null;
        try {
            InputStream in;
            if (item.isAsset()) {
                String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                in = getAssets().open(assetPath);
            }
            else {
                // The URL branch; the timeouts are set before getInputStream, because that call
                // opens the connection.
                connection = (HttpURLConnection)new URL(item.uri).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                in = connection.getInputStream();
            }

            try (InputStream input = in) {
                // Copies in 8 KB chunks until read returns -1 at the end of the stream; the input
                // is closed even when a write throws.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
        }
        finally {
            // Also reached when getInputStream or a read throws, so the connection is released on
            // every path once it has been opened.
            if (connection != null)
                connection.disconnect();
        }
    }

    private void sendResult(String action, int type, Uri soundUri) {
        Intent intent = new Intent(action);
        // LocalBroadcastManager matches receivers through IntentFilter, so a receiver's filter
        // must list CATEGORY_DEFAULT to match these intents.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
        // Only the success broadcast carries the Uri; the error broadcast carries only the type.
        if (soundUri != null)
            intent.putExtra(EXTRA_RINGTONE_URI, soundUri);
        broadcaster.sendBroadcast(intent);
    }
}
