/*
 * Opens dialog 2 for one AudioItem using only its title and description, through the activity's
 * static helpers finishTrackInfoLookup, prepareTrackInfoDialog and applyTrackInfo.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209668_TrackInfoFallback
    implements Runnable
{
    final Audio209668 outer;
    final AudioItem item;

    /**
     * Same fields as Audio209668_TrackInfoLoadListener with no song data, but prepareTrackInfoDialog runs before the
     * fields are filled here.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The lookup is finished before the dialog is prepared or any field is written, as on the
        // listener path.
        Audio209668.finishTrackInfoLookup(outer);
        Audio209668.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // applyTrackInfo runs only after all six fields hold this item's values.
        Audio209668.applyTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio209668_TrackInfoFallback(Audio209668 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }
}
