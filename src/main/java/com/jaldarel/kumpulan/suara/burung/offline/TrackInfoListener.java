/*
 * A single callback through which a finished tag lookup delivers its result.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

/** Gets the tags AssetMetadataTask or LocalInfoTask read; null when the file could not be read. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
