/*
 * Handles a finished track info lookup for one AudioItem. resetTrackInfo runs first, then the six
 * track info fields are written from the item and the result. refreshTrackInfoViews pushes them
 * out, and only after that is the dialog prepared and shown.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209651_TrackInfoLoadListener implements TrackInfoListener
{
    @Override
    public final void onTrackInfo (TrackInfo metadata)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog (3);
        // Runs before any field is written, so whatever it resets cannot overwrite the values set
        // below.
        Audio209651.resetTrackInfo (owner);
        owner.trackInfoTitle = track.title;
        // With null metadata, artist, album and year are shown blank rather than left from a
        // previous track.
        if (metadata != null)
        {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        // Views are refreshed before the dialog is shown so it opens with the new values.
        Audio209651.refreshTrackInfoViews (owner);
        owner.showingTrackInfo = true;
        // Preparation comes after the views are refreshed and the flag is raised, which is the
        // reverse of the fallback's order.
        Audio209651.prepareTrackInfoDialog (owner);
        owner.showDialog (2);
    }

    final Audio209651 owner;
    final AudioItem track;

    Audio209651_TrackInfoLoadListener (Audio209651 activity, AudioItem item)
    {
        this.owner = activity;
        this.track = item;
    }
}
