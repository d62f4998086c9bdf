/*
 * Displays one AudioItem on Audio209746 without lookup data. run() closes dialog 3 and assigns the
 * fields, calling the static cancelWaitCursor, startWaitCursor and loadTrackInfoArtwork around
 * that step. It then sets showingTrackInfo and shows dialog 2.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209746_TrackInfoFallback implements Runnable
{
   final Audio209746 outer;
   final AudioItem item;

   Audio209746_TrackInfoFallback(Audio209746 hostActivity, AudioItem audioItem)
   {
      outer = hostActivity;
      item = audioItem;
   }

   @Override
   public final void
   run()
   {
      outer.removeDialog(3);

      Audio209746.cancelWaitCursor(outer);

      Audio209746.startWaitCursor(outer);

      outer.trackInfoTitle = item.title;
      // This chained assignment sets the artist, album, year and Shoutcast text all to the empty
      // string.
      outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;

      Audio209746.loadTrackInfoArtwork(outer);

      outer.showingTrackInfo = true;

      outer.showDialog(2);
   }
}
