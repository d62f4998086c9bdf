/*
 * Runnable for the failed-lookup case; it touches no track info field, only dialog 3 and a toast
 * that uses the activity as its context.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.widget.Toast;

final class Audio209651_TrackInfoErrorRunnable implements Runnable
{
    @Override
    public final void run()
    {
        // Dismisses dialog 3 and reports the failure with a long toast.
        owner.removeDialog (3);
        Toast.makeText (owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio209651 owner;

    Audio209651_TrackInfoErrorRunnable (Audio209651 activity)
    {
        this.owner = activity;
    }
}
