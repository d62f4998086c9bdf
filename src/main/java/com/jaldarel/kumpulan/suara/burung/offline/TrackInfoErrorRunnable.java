/*
 * Runnable that removes dialog 3 from the given activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio209690 activity;

    TrackInfoErrorRunnable(Audio209690 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
