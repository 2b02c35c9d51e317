/*
 * Deletes one file on a worker thread and reports on the main thread, so that the callback may
 * change the service without extra synchronization.
 */
package com.music.balti2;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * Removes the file at the given path off the main thread, then hands the outcome to the callback
 * on the main thread.
 */
public class CacheCheckTask extends AsyncTask<String, Void, Boolean> {
    private final CachedPlayCallback callback;

    public CacheCheckTask(@NonNull CachedPlayCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // Counts as removed when the file was deleted now or was already gone: a missing path
        // makes delete false but exists false too, so the answer is true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean removed) {
        callback.onChecked(removed);
    }
}
