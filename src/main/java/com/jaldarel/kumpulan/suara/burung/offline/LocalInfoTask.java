/*
 * Gives TagReadTask's retriever its source according to the URI scheme. http and https go through
 * the URL overload with an empty header map. A file: URI is reduced to its path. Anything else,
 * including a bare path whose scheme is null, is passed as it is.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/** Reads the tags of a track that is a file (a path or file: uri) or a remote file (http uri). */
public class LocalInfoTask extends TagReadTask<String> {

    public LocalInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String source) {
        String scheme = Uri.parse(source).getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            retriever.setDataSource(source, new HashMap<String, String>());
        } else {
            retriever.setDataSource("file".equals(scheme) ? Uri.parse(source).getPath() : source);
        }
    }
}
