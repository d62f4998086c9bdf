/*
 * Runnable that opens dialog 2 for one AudioItem without lookup data, using the activity's
 * instance helpers resetTrackInfo, prepareTrackInfoDialog and refreshTrackInfoViews.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209659_TrackInfoFallback implements Runnable {
    final Audio209659 owner;
    final AudioItem item;

    Audio209659_TrackInfoFallback(final Audio209659 audio209659, final AudioItem audioItem) {
        super();
        owner = audio209659;
        item = audioItem;
    }

    /**
     * Fallback that shows dialog 2 with only the item's title and description, leaving all lookup
     * fields empty.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Called here before the field assignments, but after refreshTrackInfoViews in the load
        // listener.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The views are refreshed only once all six fields hold this item's values.
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
