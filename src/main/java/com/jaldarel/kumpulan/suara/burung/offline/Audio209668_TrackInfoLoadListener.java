/*
 * Completes a track info lookup for one AudioItem. The lookup is finished on the activity, and
 * title and description come from the item. Artist, album and year come from the song when one is
 * given. The filled fields are applied before the dialog is prepared and shown.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209668_TrackInfoLoadListener
    implements TrackInfoListener
{
    final Audio209668 outer;
    final AudioItem item;

    /**
     * Removes dialog 3 and fills every trackInfo field before applyTrackInfo and showDialog(2). A
     * null song gives empty artist, album and year, and shoutcast is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo song)
    {
        outer.removeDialog(3);
        Audio209668.finishTrackInfoLookup(outer);
        outer.trackInfoTitle = item.title;
        if (song != null)
        {
            outer.trackInfoArtist = song.artist;
            outer.trackInfoAlbum = song.album;
            outer.trackInfoYear = song.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio209668.applyTrackInfo(outer);
        outer.showingTrackInfo = true;
        // Dialog preparation follows applyTrackInfo and the showingTrackInfo flag, the reverse of
        // the fallback's order.
        Audio209668.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }

    Audio209668_TrackInfoLoadListener(Audio209668 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }
}
