/*
 * On a failed lookup this removes dialog 3 and shows a long toast with the activity as its
 * context; no track info field or task reference changes.
 */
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
            // Dialog 3 is removed before the message appears.
            Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

        } // end run

}
