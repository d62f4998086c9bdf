/*
 * Failure path of a track info lookup: dialog 3 is removed, and a long toast built with the
 * activity as its context reports that no info could be read.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.widget.Toast;

 /**
  * Error path: closes dialog 3 and leaves all track info fields untouched.
  */
 final class Audio209563_TrackInfoErrorRunnable implements Runnable {
    final Audio209563 audio;

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

     Audio209563_TrackInfoErrorRunnable(Audio209563 activity) {
        audio = activity;


    }
}
