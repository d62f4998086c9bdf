package com.jaldarel.kumpulan.suara.burung.offline;

/**
 * Shows only the item's own title and description. Here clearTrackInfoState runs before the fields
 * are set, not after.
 */
final class Audio209738$18 implements Runnable {

    Audio209738$18(Audio209738 owner0, AudioItem item0) {
        owner = owner0;
        item = item0;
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
         owner.updateTrackInfoText();
         owner.showingTrackInfo = true;
         owner.showDialog(2);
       }
}
