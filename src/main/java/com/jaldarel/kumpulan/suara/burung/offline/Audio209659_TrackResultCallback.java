/*
 * Each instance serves one item. onResult forwards whatever metadata arrives, null included, to
 * showTrackInfo together with that item.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

/**
 * Metadata callback bound to one item. It passes results to the owner and keeps the raw response
 * text for later use.
 */
final class Audio209659_TrackResultCallback implements MetadataLoader.ResultCallback {
    final Audio209659 owner;
    final AudioItem item;

    Audio209659_TrackResultCallback(final Audio209659 audio209659, final AudioItem audioItem) {
        super();
        owner = audio209659;
        item = audioItem;
    }

    @Override
    public final void onResult(final ShoutcastMetadata trackResult) {
        // No null check; the owner receives the result as is.
        owner.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(final String lastBadResponse, final int n) {
        // Only codes -3 and -1 store the response. Any other code is ignored.
        switch (n) {
            case -3:
            case -1: {
                // Each later matching error overwrites this, and nothing in this class ever clears
                // it.
                owner.lastBadHtml = lastBadResponse;
                break;
            }
            default: {}
        }
    }
}
