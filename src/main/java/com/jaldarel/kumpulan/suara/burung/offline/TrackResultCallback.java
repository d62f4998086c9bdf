/*
 * Passes metadata loader results for one AudioItem to the activity: a ShoutcastMetadata result
 * goes to showTrackInfo together with the item.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

final class TrackResultCallback implements MetadataLoader.ResultCallback {
    final Audio209690 activity;
    final AudioItem item;

    TrackResultCallback(Audio209690 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String error, int code) {
        // Only codes -3 and -1 keep the error text in lastBadHtml; other codes are dropped, and no
        // dialog or toast appears in either case.
        switch (code) {
            case -3:
            case -1:
                this.activity.lastBadHtml = error;
                return;
            default:
                return;
        }
    }
}
