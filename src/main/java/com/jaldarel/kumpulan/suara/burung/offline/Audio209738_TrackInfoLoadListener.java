/*
 * Receives a TrackInfo lookup result for one AudioItem of an Audio209738 activity and writes it
 * into the activity's trackInfo fields. The item supplies the title and description on every path,
 * so only the artist, album and year depend on the lookup.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209738_TrackInfoLoadListener implements TrackInfoListener {

    Audio209738_TrackInfoLoadListener(Audio209738 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    final Audio209738 owner;
    final AudioItem item;
 
     /**
      * Closes dialog 3, fills the info fields and shows dialog 2. A null trackInfo blanks artist,
      * album and year rather than keeping earlier values. The Shoutcast line is always cleared.
      */
     @Override
     public final void onTrackInfo(TrackInfo trackInfo) {
         owner.removeDialog(3);
         owner.hideRefreshIndicator();
         owner.trackInfoTitle = item.title;
         if (trackInfo != null) {
             owner.trackInfoArtist = trackInfo.artist;
             owner.trackInfoAlbum = trackInfo.album;
             owner.trackInfoYear = trackInfo.year;
           } else {
             owner.trackInfoArtist = "";
             owner.trackInfoAlbum = "";
             owner.trackInfoYear = "";
           }
         owner.trackInfoShoutcast = "";
         owner.trackInfoDescription = item.description;
         
         owner.updateTrackInfoText();
         owner.showingTrackInfo = true;
         // Called after the fields and text are set; the fallback runnable calls it before
         // assigning them.
         owner.clearTrackInfoState();
         owner.showDialog(2);
     }
}
