/*
 * Exercises setting a bundled track as the ringtone, notification sound or alarm sound from one
 * screen's long-press menu. The ringtone path passes two gates in order. First comes
 * write-settings access, granted on return from the system settings screen. Then comes the storage
 * runtime permission, after which the screen starts SetRingtoneService. runService gives the
 * content resolver a stream for the expected media URI, runs the host so the service copies the
 * track, and returns the written bytes for comparison with the asset. Live streams must be refused
 * both by the screen and by the service itself.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Set as ringtone / notification / alarm sound from Audio209690's long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {
    /**
     * A fresh screen is built before every test, so permission and settings changes made by one
     * test start over in the next.
     */
    private Audio209690Screen s;

    @Before
    public void open() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        s = new Audio209690Screen();
    }

    private void grantStorage() {
        // The permission is granted on the application's shadow, so checks made anywhere in the
        // app see it.
        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the SetRingtoneService the screen started; returns the copy it wrote to shared storage. */
    private ByteArrayOutputStream runService() throws Exception {
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The first insert into the external audio collection is expected to get id 1. The stream
        // is registered for ".../1" before the service runs, and writes to that URI land in copy.
        shadowOf(s.app.getContentResolver()).registerOutputStream(Uri.parse(
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1"), copy);
        s.host.run();
        return copy;
    }

    private byte[] asset(String path) throws Exception {
        try (InputStream in = s.app.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads one byte at a time until -1, so the whole asset is returned whatever its size.
            for (int b; (b = in.read()) != -1; ) {
                out.write(b);
            }
            return out.toByteArray();
        }
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(s.app).getBroadcastIntents();
        // Only the newest broadcast counts. An empty list would throw here.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void ringtoneIsSetAfterTheSettingsScreenAndStoragePermission() throws Exception {
        AppOpsManager ops = s.app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED denies write-settings access, so the screen has to ask for it first.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), s.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        s.choose(2, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Audio209690Screen.idle();
        ShadowActivity.IntentForResult settings = shadowOf(s.screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Access is allowed before the result arrives, as if the user had turned it on in
        // settings. On return the screen is expected to check again and move on to the storage
        // request.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), s.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(s.screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(s.screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        grantStorage();
        // Granting on the shadow and then reporting the result is what a user accepting the prompt
        // looks like; the service is started only after this step.
        s.screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        ByteArrayOutputStream copy = runService();
        // The stored copy must match the asset byte for byte. Here the asset is the file of the
        // row picked by choose(2, ...).
        assertArrayEquals(asset("Audio209690/kolibri_3.ogg"), copy.toByteArray());
        assertEquals(Uri.parse(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1"),
                RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(SetRingtoneService.RINGTONE_SET, lastBroadcast());
    }

    @Test
    public void notificationAndAlarmSoundsAreSet() throws Exception {
        grantStorage();
        int[] entries = {R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < entries.length; i++) {
            // Row i is chosen with entry i: row 0 sets the notification sound and row 1 the alarm
            // sound. Each is a new media insert, so the expected URIs end in /1 and then /2.
            s.choose(i, entries[i]);
            runService();
            assertEquals(Uri.parse(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/" + (i + 1)),
                    RingtoneManager.getActualDefaultRingtoneUri(s.app, types[i]));
        }
        // Setting the other two sound types must leave the ringtone unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void ringtoneEntryShowsOnlyWithAPhone() {
        TelephonyManager phone = s.app.getSystemService(TelephonyManager.class);
        // The ringtone entry depends on the phone type: GSM shows it and NONE hides it. The menu
        // is opened again after each change, so its entries reflect the current type.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertEquals(true, entries(s.menu(0)).contains(s.screen.getString(R.string.audio_context_menu_ringtone)));
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(false, entries(s.menu(0)).contains(s.screen.getString(R.string.audio_context_menu_ringtone)));
    }

    /**
     * Collects the text of each menu entry in adapter order.
     */
    private static List<String> entries(ListView menu) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            texts.add(menu.getAdapter().getItem(i).toString());
        }
        return texts;
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        grantStorage();
        AudioItem live = s.item(0);
        live.source = AudioItem.TrackType.LIVE;
        // A live row gets a toast naming the sound type, and no service is started.
        s.choose(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(s.screen.getString(R.string.unable_to_set_live_stream, s.screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(s.app).peekNextStartedService());

        // The service refuses one too.
        Robolectric.buildIntentService(SetRingtoneService.class, new Intent(s.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, live)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)).create().handleIntent();
        // handleIntent is called directly, bypassing the screen's check, so the ERROR broadcast
        // and the unset alarm come from the service alone.
        assertEquals(SetRingtoneService.ERROR, lastBroadcast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_ALARM));
    }
}
