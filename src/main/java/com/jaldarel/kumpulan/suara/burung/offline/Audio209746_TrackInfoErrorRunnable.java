/*
 * On a failed track-info lookup, run() closes Audio209746's dialog 3 and shows a long toast,
 * leaving the track-info fields unchanged.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.widget.Toast;

final class Audio209746_TrackInfoErrorRunnable implements Runnable
{
   final Audio209746 outer;

   Audio209746_TrackInfoErrorRunnable(Audio209746 hostActivity)
   {
      outer = hostActivity;
   }

   @Override
   public final void
   run()
   {
      outer.removeDialog(3);

      Toast.makeText(outer,
                     R.string.unable_to_get_track_info,
                     Toast.LENGTH_LONG).
         show();
   }
}
