package com.obberia.gudanglaguqosidah;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its callback on the main thread whether all of
 * them were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    /**
     * Called on the main thread once all deletions have been tried.
     */
    public interface DeleteCallback {
        void onDeleted(boolean succeeded);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean succeeded = true;
        for (String path : paths) {
            // &= rather than && so every path is still tried after one fails. The result is false
            // if any delete failed, and true when no paths are given.
            succeeded &= new File(path).delete();
        }
        return succeeded;
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        callback.onDeleted(succeeded);
    }
}
