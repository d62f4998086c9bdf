/*
 * Runnable for a failed track info fetch; it leaves every track info field as it was.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.widget.Toast;

final class Audio209681_TrackInfoErrorRunnable implements Runnable {
	final Audio209681 audio;

	Audio209681_TrackInfoErrorRunnable(Audio209681 activity) {
		this.audio = activity;
	}

	@Override
	public final void run() {
		// Remove dialog 3 before telling the user that track info could not be fetched.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
