/*
 * Receives a track info result for one AudioItem. It copies the result, together with the item's
 * own title and description, into the activity's shared track info fields and then opens dialog 2.
 * Only artist, album and year are taken from the result.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

 final class Audio209563_TrackInfoLoadListener implements TrackInfoListener {
    final Audio209563 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        audio.removeDialog(3);
        // Clearing trackInfoTask drops the activity's reference to the lookup that has just
        // finished.
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result clears artist, album and year to empty strings, so no value from an
        // earlier item remains.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared on this path, whatever the result holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // The showing flag is raised and pendingTrackInfoItem cleared before showDialog(2), so
        // both are already in place when the dialog is created.
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
    }

     Audio209563_TrackInfoLoadListener(Audio209563 activity, AudioItem audioitem) {
        audio = activity;
        item = audioitem;


    }
}
