package net.mivorio.dev24266.app186185;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset file's media metadata (artist, album, year) through its AssetFileDescriptor,
 * which it closes. An InfoCallback gets them as a TrackInfo. A TaskCallback gets
 * StreamInfo.empty(), as a file has no stream status. Both get null when the file can't be read.
 */
public class AdTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final InfoCallback infoCallback;
    /**
     * Set in the background and read in onPostExecute; it stays null when the file can't be read.
     */
    private TrackInfo trackInfo;

    public AdTrackInfoTask(TaskCallback callback) {
        super(callback);
        infoCallback = null;
    }

    public AdTrackInfoTask(InfoCallback callback) {
        super(null);
        infoCallback = callback;
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... files) {
        // The task reads one file: only the first descriptor counts.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            trackInfo = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            // Success gives a non-null StreamInfo, since null means the file could not be read.
            return StreamInfo.empty();
        } catch (RuntimeException e) {
            // setDataSource throws this for a file it can't read.
            return null;
        } finally {
            // The retriever is released before the descriptor is closed. An IOException from close
            // leaves the returned value as it is.
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                // All is read by now; the result stands.
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        if (infoCallback != null) {
            // Gets null when the file couldn't be read.
            infoCallback.onTrackInfo(trackInfo);
        }
        super.onPostExecute(streamInfo);
    }
}
