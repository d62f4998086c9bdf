/*
 * Plugs a bundled asset into TagReadTask's setSource step by pointing the retriever at the asset's
 * region of its descriptor.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled track's tags through its asset file descriptor. */
public class AssetMetadataTask extends TagReadTask<AssetFileDescriptor> {

    public AssetMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws IOException {
        try {
            // The offset and length are needed because the descriptor can cover a larger file than
            // the asset alone.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            // Closed whether or not setDataSource throws, so the caller must not use the
            // descriptor afterwards.
            fd.close();
        }
    }
}
