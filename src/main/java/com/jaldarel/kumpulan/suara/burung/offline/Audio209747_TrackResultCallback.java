/*
 * Callback for one metadata load on Audio209747. onResult passes the captured item and the
 * metadata to showTrackInfo. onError only records certain failures and shows nothing to the user.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209747_TrackResultCallback
   implements MetadataLoader.ResultCallback
{
   /**
    * Holds the activity and the item, so the result is reported for the item this lookup was made
    * for.
    */
   final Audio209747     owner;
   final AudioItem            item;
   
   Audio209747_TrackResultCallback(Audio209747 activity, AudioItem audioitem)
   {
      owner = activity;
      item = audioitem;
   }

   @Override
   public final void onResult(ShoutcastMetadata result)
   {
      // The result is passed on unchanged, null included.
      owner.showTrackInfo(item, result);
   }

   @Override
   public final void onError(String description, int httpResponseCode)
   {
      // Only codes -1 and -3 keep the description, as lastBadHtml. Other failures are ignored
      // here.
      switch (httpResponseCode)
      {
         case -1:
         case -3:
            owner.lastBadHtml = description;
            break;
         default:
            break;
      }
   }
}
