/*
 * Deletes the file at the first path passed to execute on a background thread. It then reports the
 * result of File.delete to the callback on the main thread through onPostExecute.
 */
package com.music.ammyvirksongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
