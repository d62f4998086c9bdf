/*
 * Implements MetadataLoader.ResultCallback for a single AudioItem. A result goes straight to the
 * activity's showTrackInfo with that item, and an error can only update lastErrorHtml.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

 /**
  * Bound to one item, so metadata is always applied to the item that made the request.
  */
 final class Audio209563_TrackResultCallback implements MetadataLoader.ResultCallback {
    final Audio209563 audio;
    final AudioItem item;

    @Override
    public final void onResult(ShoutcastMetadata metadata) {
        // No null check here; whatever metadata arrives is forwarded as is, paired with the item
        // fixed at construction.
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String errorHtml, int errorIcy) {
        // Only error codes -3 and -1 store the HTML. Any other code leaves lastErrorHtml as it
        // was.
        switch (errorIcy) {
            case -3:
            case -1:
                audio.lastErrorHtml = errorHtml;
                break;
            default:
                break;
        }
    }

     Audio209563_TrackResultCallback(Audio209563 activity, AudioItem audioitem) {
        audio = activity;
        item = audioitem;


    }
}
