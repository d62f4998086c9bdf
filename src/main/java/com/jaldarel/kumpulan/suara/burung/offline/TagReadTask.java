/*
 * Runs as a TrackInfoTask. doInBackground opens the first source with the subclass's setSource,
 * reads three tags into a TrackInfo and always releases the retriever. onPostExecute then hands
 * that result, or null after any failure, to the listener. Only sources[0] is ever read.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's artist, album and year with MediaMetadataRetriever and hands them (null when the
 * track could not be read) to its listener. Subclasses say how the retriever opens the track.
 */
abstract class TagReadTask<P> extends TrackInfoTask<P> {
    private final TrackInfoListener listener;

    TagReadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    abstract void setSource(MediaMetadataRetriever retriever, P source) throws IOException;

    @Override
    protected Object doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            this.setSource(retriever, sources[0]);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Vorbis and MP4 tags give a date ("2024", "20240131T...") rather than a year.
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // The first four digits of the date are used only when there is no year tag. For
            // example, a date of "1999-05-01" gives "1999".
            if (info.year == null && date != null && date.matches("\\d{4}.*")) {
                info.year = date.substring(0, 4);
            }
            return info;
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // An error from release() is only logged, so it can't replace the result already
                // returned.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        this.listener.onTrackInfo((TrackInfo) result);
    }
}
