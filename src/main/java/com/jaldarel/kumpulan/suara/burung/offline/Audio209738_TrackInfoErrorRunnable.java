/*
 * Bound to one Audio209738 activity, which both owns the dialog and serves as the Context for the
 * toast. run() touches no track-info field and never shows dialog 2.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audio209738_TrackInfoErrorRunnable implements Runnable {
     Audio209738_TrackInfoErrorRunnable(Audio209738 activity) {
        owner = activity;
    }

    final Audio209738 owner;

     @Override
     public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }

}
