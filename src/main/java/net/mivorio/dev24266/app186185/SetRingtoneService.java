package net.mivorio.dev24266.app186185;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification or alarm sound: copies its file into the shared
 * folder for that kind of sound, adds the copy to the MediaStore as one, makes it the default, and
 * broadcasts RINGTONE_SET, or ERROR if a step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String P = "net.mivorio.dev24266.app186185.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // With no type given, the track becomes the ringtone.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless the track was both added and made the default.
        String result = "ERROR";
        try (InputStream in = openTrack(item, folder)) {
            // The sound is added before it is made the default, so a failed add leaves the old
            // default in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addSound(in, item, type));
            result = "RINGTONE_SET";
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: the MediaStore refused the file, e.g. as no audio type.
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent(P + result);
        // Receivers match this broadcast only if their filters list CATEGORY_DEFAULT.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * The track's file: an asset in the playlist's folder, the cached copy if the shared audio cache
     * holds one, or else the remote file.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset lives under the playlist's folder, with its uri as the path inside that
            // folder.
            return getAssets().open(folder + "/" + item.uri);
        }
        File cached = AudioCacheMap.findCachedFile(item.uri);
        return (cached != null) ? new FileInputStream(cached) : new URL(item.uri).openStream();
    }

    /**
     * Adds the track to the MediaStore as the given kind of sound, titled as the item, with its file
     * in the shared folder for that kind (Ringtones, Notifications or Alarms), and writes the file.
     */
    private Uri addSound(InputStream in, AudioItem item, int type) throws IOException {
        String dirName = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The copy is named after the last segment of the track's uri, and that name's extension
        // picks the MIME type.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The MediaStore places the file by its folder and name.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(dirName);
            dir.mkdirs();
            String path = new File(dir, fileName).getPath();
            // An earlier copy of the same track leaves the MediaStore, so the new one can take its path.
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            values.put(MediaStore.MediaColumns.DATA, path);
        }
        // insert gives null when the MediaStore refuses the entry; this is reported as an
        // IOException.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The MediaStore did not add " + fileName);
        }
        // complete stays false if the copy throws, and the half-written entry is removed before
        // the error propagates.
        boolean complete = false;
        try (OutputStream out = resolver.openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            complete = true;
        } finally {
            if (!complete) {
                resolver.delete(uri, null, null);
            }
        }
        return uri;
    }
}
