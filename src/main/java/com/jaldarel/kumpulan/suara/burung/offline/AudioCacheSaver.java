/*
 * handle writes the whole map through AudioCacheMap.writeTo into fileName + ".tmp", closes it,
 * then renames it over the real file. A stop flag seen after writing, a failed rename or any
 * IOException all give ERROR.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache's records (extra AUDIO_CACHE) to the named file (extra FILENAME) in the
 * app's storage, through a temporary file, and says SAVED, CANCELLED or ERROR (CacheFileService).
 */
public class AudioCacheSaver extends CacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    String handle(Intent request, String fileName, Intent done) {
        AudioCacheMap cache = request.getParcelableExtra(EXTRA_AUDIO_CACHE);
        File temp = getFileStreamPath(fileName + ".tmp");
        boolean saved;
        try {
            FileOutputStream out = new FileOutputStream(temp);
            try {
                cache.writeTo(out);
            } finally {
                out.close();
            }
            saved = !this.stopped && temp.renameTo(getFileStreamPath(fileName));
        } catch (IOException e) {
            saved = false;
        }
        // Runs on every path. After a successful rename the temporary name no longer exists, so
        // this only removes a partial or unrenamed file.
        temp.delete();
        return saved ? "SAVED" : "ERROR";
    }
}
