/*
 * Handles a TrackInfo lookup result for one AudioItem on Audio209746. The item always supplies the
 * title and description, and the result supplies the artist, album and year; a null result blanks
 * those three in one chained assignment. The static helpers run in a different order than in the
 * fallback: startWaitCursor comes after the fields are set.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209746_TrackInfoLoadListener implements TrackInfoListener
{
   final Audio209746 outer;
   final AudioItem item;

   Audio209746_TrackInfoLoadListener(Audio209746 hostActivity, AudioItem audioItem)
   {
      outer = hostActivity;
      item = audioItem;
   }

   /**
    * Fills the track info fields for the item and shows dialog 2.
    */
   @Override
   public final void
   onTrackInfo(TrackInfo pTrackInfo)
   {
      outer.removeDialog(3);

      Audio209746.cancelWaitCursor(outer);

      outer.trackInfoTitle = item.title;

      if (pTrackInfo != null)
      {
         outer.trackInfoArtist = pTrackInfo.artist;
         outer.trackInfoAlbum = pTrackInfo.album;
         outer.trackInfoYear = pTrackInfo.year;
      }
      else
         outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";

      // Cleared on every call, because this path never supplies stream metadata.
      outer.trackInfoShoutcast = "";

      outer.trackInfoDescription = item.description;

      Audio209746.loadTrackInfoArtwork(outer);

      outer.showingTrackInfo = true;

      Audio209746.startWaitCursor(outer);

      outer.showDialog(2);
   }
}
