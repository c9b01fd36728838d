package com.daltalin.satar;

import android.os.AsyncTask;

/**
 * Base of the background lookups behind the "Track info" dialog. The result (an
 * {@link AudioTrackInfo} or a {@link ShoutcastInfo}) and a cancellation are handed on to the
 * {@link Callback} given to the constructor, on the main thread.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {
    public interface Callback {
        void onPostExecute(Object result);
        void onCancelled();
    }

    private final Callback callback;

    public TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Object result) {
        // A null callback is allowed; the result is then dropped.
        if (callback != null)
            callback.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        // Once the task is cancelled, AsyncTask calls this instead of onPostExecute, so the
        // callback hears exactly one of the two.
        if (callback != null)
            callback.onCancelled();
    }
}
