/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * track, folder and sound type from the intent. store() then copies the audio and registers it,
 * and the result is broadcast with the track and type sent back. store() takes one of two paths by
 * Android version. From API 29, MediaStore creates the entry first and the bytes are written
 * through the resolver. Before API 29, the file is written to the public folder and then
 * registered by its path.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (a bundled asset under
 * the playlist's folder, or a file) to shared storage, registers it with MediaStore and sets it with
 * RingtoneManager. Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE; a live stream is refused.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // item is used without a null check, so every request must carry AUDIO_ITEM.
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // A request with no type is treated as a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(RINGTONE_SET);
        try {
            // Checked first so that nothing is copied for a live stream.
            if (item.source.isLive()) {
                throw new IOException("A live stream can't be a sound: " + item.uri);
            }
            Uri sound = this.store(item, intent.getStringExtra(AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException e) {
            e.printStackTrace();
            // The error broadcast replaces the success one. Both carry the track and type added
            // below.
            result = new Intent(ERROR).putExtra(ERROR_MESSAGE, e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AUDIO_ITEM, item).putExtra(RINGTONE_TYPE, type);
        this.sendBroadcast(result);
    }

    /** Copies the track into the shared folder for its sound type and returns its MediaStore uri. */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // The file name is the uri's last segment, so "a/b/robin.mp3" gives "robin.mp3". It names
        // the copy and picks its MIME type.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        // Any type other than ringtone or notification goes to the alarms folder.
        String dir = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        // An unknown extension leaves MIME_TYPE unset.
        if (mime != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = this.getContentResolver();
        InputStream in;
        if (item.isAsset()) {
            in = this.getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else {
            Uri uri = Uri.parse(item.uri);
            in = new FileInputStream("file".equals(uri.getScheme()) ? uri.getPath() : item.uri);
        }
        try {
            Uri sound;
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: MediaStore makes the file; it stays hidden until it is written.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                sound = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (sound == null) {
                    throw new IOException("MediaStore did not take " + name);
                }
                copy(in, resolver.openOutputStream(sound));
                values.clear();
                // Clearing IS_PENDING after the copy makes the finished file visible.
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(sound, values, null, null);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
                // Creates the public folder if it doesn't exist before the copy is written.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                // A copy set before is registered again, not twice.
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                sound = resolver.insert(table, values);
                if (sound == null) {
                    throw new IOException("MediaStore did not take " + file);
                }
            }
            return sound;
        } finally {
            // The source stream is closed here once the try block is entered; copy() closes the
            // output itself.
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
