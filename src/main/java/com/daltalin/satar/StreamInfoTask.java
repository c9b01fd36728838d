package com.daltalin.satar;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3v2 tag at the start of a remote MP3 file; the rest of the file is not fetched.
 * The result is an {@link AudioTrackInfo}, or null when there is no tag or the request fails.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MS = 10000;

    public StreamInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            // Only params[0], the stream URL, is used.
            connection = (HttpURLConnection)new URL(params[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = connection.getInputStream()) {
                return AudioTrackInfo.read(new BufferedInputStream(in));
            }
        }
        catch (IOException ex) {
            // A failed request gives null, just as a missing tag does, so the callback cannot tell
            // the two apart.
            return null;
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
