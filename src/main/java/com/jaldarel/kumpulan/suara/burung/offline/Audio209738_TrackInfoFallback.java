/*
 * Displays one AudioItem on Audio209738 without lookup data. It closes dialog 3, hides the refresh
 * indicator and blanks the artist, album, year and Shoutcast text. It then updates the text, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

/**
 * Shows only the item's own title and description. Here clearTrackInfoState runs before the fields
 * are set, not after.
 */
final class Audio209738_TrackInfoFallback implements Runnable {

    Audio209738_TrackInfoFallback(Audio209738 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    final Audio209738 owner;
    final AudioItem item;
 
     @Override
     public final void run() {

        
         owner.removeDialog(3);
         owner.hideRefreshIndicator();
         owner.clearTrackInfoState();
         owner.trackInfoTitle = item.title;
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
         owner.trackInfoShoutcast = "";
         owner.trackInfoDescription = item.description;
         // Runs after all six fields are assigned, so the text shows this item's values.
         owner.updateTrackInfoText();
         owner.showingTrackInfo = true;
         owner.showDialog(2);
       }
}
