package com.dorrador.songs.lasthits;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given files in the background; the result is true when every one was deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface ResultCallback {
        void onResult(boolean result);
    }

    private final ResultCallback callback;

    public FileDeleteTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // No paths at all gives true.
        boolean result = true;
        for (String path : paths) {
            // &= still runs delete for every path after a failure; a path with no file counts as
            // failed.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
