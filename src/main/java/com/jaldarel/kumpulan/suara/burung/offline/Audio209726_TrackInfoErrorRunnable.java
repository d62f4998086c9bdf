/*
 * On a failed track-info lookup for Audio209726, run() closes dialog 3 and then shows a long toast
 * with the unable-to-get-track-info message.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.widget.Toast;

final class Audio209726_TrackInfoErrorRunnable implements Runnable {
  final Audio209726 audio;

  Audio209726_TrackInfoErrorRunnable(Audio209726 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    // No track-info fields change.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
