/*
 * On a failed track-info lookup, run() closes dialog 3 of Audio209734 and shows a long toast; no
 * track-info field changes.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.widget.Toast;

final class Audio209734_TrackInfoErrorRunnable implements Runnable {
	final Audio209734 audio;

	Audio209734_TrackInfoErrorRunnable(final Audio209734 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
