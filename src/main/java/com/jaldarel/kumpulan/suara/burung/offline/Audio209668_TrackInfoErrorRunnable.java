/*
 * Failed-lookup path: dialog 3 is removed and a long toast, with the activity as its context,
 * reports the failure; track info fields stay as they were.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.widget.Toast;

final class Audio209668_TrackInfoErrorRunnable
    implements Runnable
{
    final Audio209668 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio209668_TrackInfoErrorRunnable(Audio209668 activity)
    {
        outer = activity;
    }
}
