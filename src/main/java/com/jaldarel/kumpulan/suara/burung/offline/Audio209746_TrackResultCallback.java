/*
 * Ties a MetadataLoader request to the Audio209746 activity and AudioItem given at construction. A
 * result is handed to the static onShoutcastMetadataLoaded with both captured values. An error is
 * either recorded on the activity or ignored, and is never shown to the user here.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

/**
 * Forwards metadata results for one item to the activity that started the request.
 */
final class Audio209746_TrackResultCallback implements MetadataLoader.ResultCallback
{
   final Audio209746 outer;
   final AudioItem item;

   Audio209746_TrackResultCallback(Audio209746 hostActivity, AudioItem audioItem)
   {
      outer = hostActivity;
      item = audioItem;
   }

   @Override
   public final void
   onResult(final ShoutcastMetadata pShoutcastMetadata)
   {
      // The qualified this refers to this callback, so outer and item are this instance's own
      // fields.
      Audio209746.onShoutcastMetadataLoaded(Audio209746_TrackResultCallback.this.outer,
                                            Audio209746_TrackResultCallback.this.item,
                                            pShoutcastMetadata);
   }

   @Override
   public final void
   onError(String pBody, int pCode)
   {
      // Only codes -3 and -1 keep the response body in lastBadHtml. Any other error code is
      // ignored.
      switch (pCode)
      {
        case -3:
        case -1:
        {
           Audio209746_TrackResultCallback.this.outer.lastBadHtml = pBody;
        }
           break;

        default:
           break;
      }
   }
}
