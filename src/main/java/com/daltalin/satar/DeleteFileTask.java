package com.daltalin.satar;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the callback on the main thread whether it worked.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Gets the result of the deletion.
     */
    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false also when the file did not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Called on the main thread; a null callback deletes without telling anyone.
        if (callback != null) callback.onDeleted(success);
    }
}
