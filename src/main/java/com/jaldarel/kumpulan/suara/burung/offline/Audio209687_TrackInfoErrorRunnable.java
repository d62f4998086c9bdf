package com.jaldarel.kumpulan.suara.burung.offline;

import android.widget.Toast;

final class Audio209687_TrackInfoErrorRunnable implements Runnable {
    
    final Audio209687 this$0;

    Audio209687_TrackInfoErrorRunnable(Audio209687 audio) {
        super();
        this$0 = audio;
    }

 
    @Override
    public final void run()
        {		// begin run
            this$0.removeDialog(3);
            // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed before the message appears.
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();

        } // end run

}
