/*
 * Displays one AudioItem on Audio209747 without looked-up track data. run() calls updateTrackViews
 * before assigning the six fields and refreshTrackInfo after them. The load listener makes these
 * same two calls in the opposite order. run() then sets showingTrackInfo and shows dialog 2.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209747_TrackInfoFallback
   implements Runnable
{        
   final Audio209747     owner;
   final AudioItem            item;

   Audio209747_TrackInfoFallback(Audio209747 activity, AudioItem audioitem)
   {
      owner = activity;
      item = audioitem;
   }

   @Override
   public final void run()
   {
      // This is the same display as the lookup callback, but only the title and description are
      // filled. Every other field is blanked.
      owner.removeDialog(3);
      owner.hideRefreshIndicator();
      owner.updateTrackViews();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.refreshTrackInfo();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
