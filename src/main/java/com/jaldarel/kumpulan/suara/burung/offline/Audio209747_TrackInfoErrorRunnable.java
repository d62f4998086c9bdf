/*
 * On a failed track-info lookup for Audio209747, run() closes dialog 3 and shows a long toast,
 * changing no track-info field.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.widget.Toast;

final class Audio209747_TrackInfoErrorRunnable
   implements Runnable
{
   final Audio209747     owner;
   
   Audio209747_TrackInfoErrorRunnable(Audio209747 activity)
   {
      owner = activity;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      // Dialog 3 is removed first.
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
