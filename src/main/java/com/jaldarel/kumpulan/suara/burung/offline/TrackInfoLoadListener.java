/*
 * Receives the fetched TrackInfo for one AudioItem and shows it on the activity. It closes dialog
 * 3 and the refresh indicator, fills the track-info fields from the item and the info, marks the
 * info as showing, updates the track views and opens dialog 2.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio209690 activity;
    final AudioItem item;

    TrackInfoLoadListener(Audio209690 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.hideRefreshIndicator();
        this.activity.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with artist, album and year left blank, as
        // TrackInfoFallback does.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.updateTrackViews();
        this.activity.showDialog(2);
    }
}
