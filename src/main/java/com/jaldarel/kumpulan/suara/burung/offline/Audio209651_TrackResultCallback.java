/*
 * Metadata callback fixed to one AudioItem at construction, so a result is always reported against
 * the track that asked for it. An error can only change lastBadHtml.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209651_TrackResultCallback implements MetadataLoader.ResultCallback
{
    @Override
    public final void onResult (ShoutcastMetadata info)
    {
        // Hands the metadata to the owner together with the track it was requested for.
        owner.showTrackInfo (track, info);
    }

    @Override
    public final void onError (String error, int code)
    {
        // The error text is kept only for codes -3 and -1. Other codes are ignored.
        switch (code)
        {
            case -3:
            case -1:
                // Later errors with these codes overwrite the stored text, and nothing here clears
                // it.
                owner.lastBadHtml = error;
                break;
            default:
                break;
        }
    }

    final Audio209651 owner;
    final AudioItem track;

    Audio209651_TrackResultCallback (Audio209651 activity, AudioItem item)
    {
        this.owner = activity;
        this.track = item;
    }
}
