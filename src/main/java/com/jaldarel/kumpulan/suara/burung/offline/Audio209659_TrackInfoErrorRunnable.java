/*
 * On a failed lookup, removes dialog 3 and shows a long toast with the activity as its context; no
 * track info field changes.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.widget.Toast;

final class Audio209659_TrackInfoErrorRunnable implements Runnable {
    final Audio209659 owner;

    Audio209659_TrackInfoErrorRunnable(final Audio209659 audio209659) {
        super();
        owner = audio209659;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
