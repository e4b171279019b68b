/*
 * Runs the service that sets a track as a device sound, with the extras the audio screens send,
 * and checks the broadcast it ends with and the default sound it leaves. setSound registers a
 * receiver for the two result actions and calls onHandleIntent directly. It then idles the main
 * looper so the local broadcasts arrive before the list is returned. One test copies an asset into
 * the notification sounds; the other names an asset that does not exist.
 */
package net.mivorio.dev24266.app186185;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService started as the audio screens start it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix of both the extras and the result actions.
     */
    private static final String P = "net.mivorio.dev24266.app186185.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service on the screens' intent and returns the actions it broadcast. */
    private List<String> setSound(AudioItem item, String folder, int type) {
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);

        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread, so the service's work is complete before the
        // looper is idled.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    @Test
    public void assetTrackBecomesTheNotificationSound() {
        // A device's MimeTypeMap knows the type; Robolectric's starts empty.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        AudioItem item = new AudioItem("bell.wav", "Bell", "", AudioItem.Source.ASSET);
        List<String> actions = setSound(item, "Audio18058/playlist_3", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(List.of(P + "RINGTONE_SET"), actions);
        // The new default notification sound is a content URI whose MediaStore row describes the
        // copied file.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // DATA holds the copy's path; the copy must sit directly in the Notifications folder
            // of external storage and be 8044 bytes long.
            File copy = new File(row.getString(0));
            assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS), copy.getParentFile());
            assertEquals(8044, copy.length());
            assertEquals("Bell", row.getString(1));
            // The title comes from the item, and IS_NOTIFICATION is 1 because the type asked for
            // was TYPE_NOTIFICATION.
            assertEquals(1, row.getInt(2));
        }
    }

    @Test
    public void unreadableTrackEndsInErrorAndKeepsTheDefault() {
        AudioItem item = new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET);
        List<String> actions = setSound(item, "Audio18058/playlist_3", RingtoneManager.TYPE_ALARM);

        // Only ERROR is sent, and the alarm default stays null.
        assertEquals(List.of(P + "ERROR"), actions);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
