package com.daltalin.satar;

import android.content.res.AssetFileDescriptor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3v2 tag of an MP3 file in the assets folder. The result is an
 * {@link AudioTrackInfo}, or null when the file has no tag or cannot be read.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        // Closing the stream also closes the descriptor.
        try (InputStream in = params[0].createInputStream()) {
            return AudioTrackInfo.read(new BufferedInputStream(in));
        }
        catch (IOException ex) {
            // A read failure gives null, the same result as a file without a tag.
            return null;
        }
    }
}
