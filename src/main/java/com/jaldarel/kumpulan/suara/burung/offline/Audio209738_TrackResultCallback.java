/*
 * Connects MetadataLoader to Audio209738. Both fields are final, so each instance reports for the
 * activity and AudioItem it was created with. Failures with code -3 or -1 leave their message in
 * the activity's lastBadHtml.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

/**
 * Callback for one metadata request about item. A success passes the metadata to owner to show.
 */
final class Audio209738_TrackResultCallback implements MetadataLoader.ResultCallback {


     Audio209738_TrackResultCallback(Audio209738 activity, AudioItem audioItem) {
      owner = activity;
      item = audioItem;
    }

     final Audio209738 owner;



     final AudioItem item;

     @Override
     public final void onResult(ShoutcastMetadata metadata) {
         // Passes the item captured at construction along with the metadata, null included.
         owner.showTrackInfo(item, metadata);
       }

     /**
      * Codes other than those kept below are dropped, and nothing changes for the user.
      */
     @Override
     public final void onError(String message, int code) {
      // Keep the server's reply for these error codes.
      switch (code) {
          case -3:
          case -1:
              owner.lastBadHtml = message;
              break;
          default:
              break;
      }
    }
}
