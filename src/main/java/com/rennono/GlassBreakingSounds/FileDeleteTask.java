/*
 * Deletes the given paths on a background thread and hands one combined result to a callback on
 * the main thread once every path has been tried.
 */
package com.rennono.GlassBreakingSounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether every one is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Told on the main thread whether the deletion succeeded.
     */
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * Deletes each path; a file that is already gone counts as deleted, an empty path as a
     * failure.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        // A null or empty array starts as a failure, so a call with no paths never reports
        // success.
        boolean success = (paths != null && paths.length > 0);
        if (paths != null) {
            // The loop keeps going after a failure: for {"a", ""}, the empty path sets false, but
            // "a" is still deleted.
            for (String path : paths) {
                if (path == null || path.length() == 0) {
                    success = false;
                }
                else {
                    final File file = new File(path);
                    if (file.exists() && !file.delete()) {
                        success = false;
                    }
                }
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            // A null result is treated as failure.
            callback.onResult(success != null && success);
        }
    }
}
