/*
 * Takes the path as the first execute argument, deletes that file in the background, and passes
 * File.delete's result to the listener.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file in the background and tells its listener, on the main thread, whether it went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file is missing or could not
        // be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // onPostExecute runs on the main thread, so the listener may touch views.
        this.listener.onDeleteResult(deleted);
    }
}
