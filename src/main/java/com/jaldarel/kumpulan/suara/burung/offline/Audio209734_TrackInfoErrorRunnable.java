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
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
