package com.jaldarel.kumpulan.suara.burung.offline;

 /**
  * Fallback with no track info: only the title and description come from the item.
  */
 final class Audio209563_TrackInfoFallback implements Runnable {
    final Audio209563 audio;
    final AudioItem item;

    @Override
    public final void run() {
        audio.removeDialog(3);
        // These two assignments clear the activity's references to the running lookup and to its
        // item before any field is written.
        audio.trackInfoTask = null;
        // Runs before the fields are assigned, whereas the listener path calls it after them.
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // The four lookup fields become empty strings, never null, the same values the listener
        // sets for a null result.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Shown last, after every field is assigned, so whatever builds or prepares dialog 2 reads
        // this item's values.
        audio.showDialog(2);
    }

     Audio209563_TrackInfoFallback(Audio209563 activity, AudioItem audioitem) {
        audio = activity;
        item = audioitem;


    }
}
