/*
 * Shows track info for an item that has no lookup result. The activity's static helpers
 * resetTrackInfo, prepareTrackInfoDialog and refreshTrackInfoViews are called around the field
 * assignments.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209651_TrackInfoFallback implements Runnable
{
    @Override
    public final void run()
    {
        // Shows the dialog with only the title and description from the track, and every metadata
        // field is blank.
        owner.removeDialog (3);
        Audio209651.resetTrackInfo (owner);
        // prepareTrackInfoDialog runs here before the fields are set, while the load listener
        // calls it after refreshTrackInfoViews, so the two paths use different orders.
        Audio209651.prepareTrackInfoDialog (owner);
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        Audio209651.refreshTrackInfoViews (owner);
        owner.showingTrackInfo = true;
        // Shown after the fields are set and the views refreshed.
        owner.showDialog (2);
    }

    final Audio209651 owner;
    final AudioItem track;

    Audio209651_TrackInfoFallback (Audio209651 activity, AudioItem item)
    {
        this.owner = activity;
        this.track = item;
    }
}
