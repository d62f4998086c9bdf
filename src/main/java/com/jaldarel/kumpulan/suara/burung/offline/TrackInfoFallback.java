/*
 * Runnable that shows track info built only from the AudioItem. It closes dialog 3 and the refresh
 * indicator, takes the title and description from the item, blanks artist, album, year and
 * shoutcast, then shows dialog 2.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class TrackInfoFallback implements Runnable {
    final Audio209690 activity;
    final AudioItem item;

    TrackInfoFallback(Audio209690 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideRefreshIndicator();
        // Here updateTrackViews runs before the fields are filled in; TrackInfoLoadListener calls
        // it after refreshTrackInfo.
        this.activity.updateTrackViews();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
