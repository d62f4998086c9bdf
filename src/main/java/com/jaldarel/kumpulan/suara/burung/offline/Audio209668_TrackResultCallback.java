/*
 * Ties a metadata request to one AudioItem and routes the result to the activity's static
 * handleTrackInfoResult with that item; an error can at most overwrite lastBadHtml.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209668_TrackResultCallback
    implements MetadataLoader.ResultCallback
{
    final Audio209668 outer;
    final AudioItem item;

    @Override
    public final void onResult(ShoutcastMetadata result)
    {
        // The result, null or not, is passed through unchanged.
        Audio209668.handleTrackInfoResult(outer, item, result);
    }

    /**
     * Only codes -3 and -1 keep the response text in lastBadHtml. Every other code is ignored.
     */
    @Override
    public final void onError(String badJson, int httpResponseCode)
    {
        switch (httpResponseCode)
        {
        case -3: 
        case -1: 
            outer.lastBadHtml = badJson;
            break;
        default:
            break;
        }
    }

    Audio209668_TrackResultCallback(Audio209668 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }
}
