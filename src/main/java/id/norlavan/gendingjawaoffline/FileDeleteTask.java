/*
 * Deletes each path with File.delete in doInBackground and hands one combined result to the
 * callback in onPostExecute.
 */
package id.norlavan.gendingjawaoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the UI thread and reports once on the UI thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // One failure, including a path that no longer exists, makes the result false, but the
        // loop goes on so every path is tried; an empty path list gives true.
        boolean success = true;
        for (String path : paths) {
            if (!new File(path).delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
