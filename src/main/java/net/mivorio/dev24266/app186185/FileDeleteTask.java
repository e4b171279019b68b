package net.mivorio.dev24266.app186185;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread, then tells its listener on the main thread whether the
 * file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onResult(boolean deleted);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; the result is false when the file was not deleted, e.g.
        // when it does not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread.
        listener.onResult(deleted);
    }
}
