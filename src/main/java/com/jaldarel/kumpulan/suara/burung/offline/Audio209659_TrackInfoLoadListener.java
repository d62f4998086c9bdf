/*
 * Receives the outcome of a track info lookup for one AudioItem. It resets the activity's track
 * info, writes the fields, refreshes the views, and then prepares and shows dialog 2. Title and
 * description always come from the item, never from the result.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class Audio209659_TrackInfoLoadListener implements TrackInfoListener {
    final Audio209659 owner;
    final AudioItem item;

    Audio209659_TrackInfoLoadListener(final Audio209659 audio209659, final AudioItem audioItem) {
        super();
        owner = audio209659;
        item = audioItem;
    }

    /**
     * Closes dialog 3 and shows dialog 2 with this item's details. A null trackInfo leaves artist,
     * album and year empty instead of keeping stale values.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared whether or not the lookup returned data.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Refreshed after every field is written, so the views take all the new values together.
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
