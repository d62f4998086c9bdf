/*
 * Runnable for a failed track info lookup; it removes dialog 3 and shows a long toast, and none of
 * the activity's track info fields change.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.widget.Toast;

final class Audio209631_TrackInfoErrorRunnable implements Runnable {
	Audio209631_TrackInfoErrorRunnable(
		Audio209631 _outer
	) {
		this.outer = _outer;
	}
	
	final Audio209631 outer;
	
	// configure UI in callback
	/**
	 * Closes the wait dialog and reports that the track info could not
	 * be retrieved.
	 **/
	@Override
	public final void run() {
		// removeDialog discards the managed dialog, so a later showDialog(3) builds it anew.
		outer.removeDialog(3);
		// outer is passed as the Context for the toast.
		android.widget.Toast.makeText(outer, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
