/*
 * Loading is one pass through handle: it opens the file, deserializes it with
 * AudioCacheMap.readFrom and closes it in a finally block even when reading throws. It then
 * attaches the map to done.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache's records from the named file (extra FILENAME) in the app's storage and
 * sends them back with LOADED (extra AUDIO_CACHE); a file not written yet is an empty cache. Says
 * CANCELLED or ERROR otherwise (CacheFileService).
 */
public class AudioCacheLoader extends CacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    String handle(Intent request, String fileName, Intent done) {
        AudioCacheMap cache;
        try {
            FileInputStream in = openFileInput(fileName);
            try {
                cache = AudioCacheMap.readFrom(in);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // A missing file is not an error: the reply still says LOADED, with an empty map, for
            // example before any save has written the file.
            cache = new AudioCacheMap();
        } catch (IOException | ClassNotFoundException e) {
            // An unreadable or failed close also lands here, so the reply carries ERROR and no
            // AUDIO_CACHE extra.
            return "ERROR";
        }
        done.putExtra(EXTRA_AUDIO_CACHE, cache);
        return "LOADED";
    }
}
