package com.cynelia.anticatrepellentsound;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the result on it.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    public DeleteFileTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete returns false for a missing file or a non-empty
        // directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // This runs on the main thread, and the listener must not be null.
        listener.onResult(deleted);
    }
}
