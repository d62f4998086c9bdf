package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209747$18
   implements Runnable
{        
   final Audio209747     owner;
   final AudioItem            item;

   Audio209747$18(Audio209747 audio2017477, AudioItem audioitem)
   {
      owner = audio2017477;
      item = audioitem;
   }

   @Override
   public final void run()
   {
      // This is the same display as the lookup callback, but only the title and description are
      // filled. Every other field is blanked.
      owner.removeDialog(3);
      Audio209747.access$5100(owner);
      Audio209747.access$5300(owner);
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      Audio209747.access$4900(owner);
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
