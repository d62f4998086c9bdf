/*
 * On Audio209740, run() only removes dialog 3 and shows a long toast. Unlike the fallback and the
 * load listener, it sets no track-info field and never shows dialog 2.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio209740_TrackInfoErrorRunnable implements Runnable
{
	final Audio209740 activity;

	Audio209740_TrackInfoErrorRunnable ( Audio209740 activity )
	{
		this.activity = activity;
	}

	@Override
	public final void run ()
	{
		this.activity.removeDialog ( 3 ) ;
		Toast.makeText ( this.activity , R.string.unable_to_get_track_info , Toast.LENGTH_LONG ).show() ;
	}
}
