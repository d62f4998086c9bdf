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
        // The 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(outer, com.jaldarel.kumpulan.suara.burung.offline.R.string.unable_to_get_track_info, 1).show();
    }

    Audio209668_TrackInfoErrorRunnable(Audio209668 activity)
    {
        outer = activity;
    }
}
