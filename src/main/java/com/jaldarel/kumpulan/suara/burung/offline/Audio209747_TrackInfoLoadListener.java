/*
 * Receives a TrackInfo lookup result for one AudioItem on Audio209747 and fills the activity's
 * track-info fields from it and from the item. The title and description come from the item and
 * the artist, album and year from the result. refreshTrackInfo and updateTrackViews both run after
 * the fields are set.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209747_TrackInfoLoadListener
   implements TrackInfoListener
{        
   final Audio209747     owner;
   final AudioItem            item;
   
   Audio209747_TrackInfoLoadListener(Audio209747 activity, AudioItem audioitem)
   {
      owner = activity;
      item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info)
   {
      // Dialog 3 is removed before the fields are filled.
      owner.removeDialog(3);
      owner.hideRefreshIndicator();
      owner.trackInfoTitle = item.title;
      // Without info, the artist, album and year are blanked so values from an earlier track are
      // not shown.
      if (info != null)
      {
         owner.trackInfoArtist = info.artist;
         owner.trackInfoAlbum = info.album;
         owner.trackInfoYear = info.year;
      }
      else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.refreshTrackInfo();
      owner.showingTrackInfo = true;
      owner.updateTrackViews();
      // All fields are set before dialog 2 is shown, so it displays the values for this item.
      owner.showDialog(2);
   }
}
