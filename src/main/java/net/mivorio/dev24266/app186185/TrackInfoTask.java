package net.mivorio.dev24266.app186185;

import android.os.AsyncTask;

/**
 * A track info lookup that runs in the background and hands its result to its callback on the
 * main thread. A task stopped with cancel(true) reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {
    private final TaskCallback callback;

    TrackInfoTask(TaskCallback callback) {
        this.callback = callback;
    }

    /**
     * AsyncTask calls this only when the task was not cancelled; a cancelled task gets onCancelled
     * instead.
     */
    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        // With no callback the result is dropped.
        if (callback != null) {
            callback.onTrackInfoReady(streamInfo);
        }
    }
}
