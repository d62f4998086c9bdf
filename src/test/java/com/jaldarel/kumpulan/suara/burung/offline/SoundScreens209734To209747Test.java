/*
 * Opens five more sound screens, Audio209734, 738, 740, 746 and 747, by dashboard title and checks
 * that each lists three tracks and plays its second one. A fresh AppHost is made for every title
 * so that player state never carries over, and the static open() is shared with other tests in
 * this package.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Audio209734, 738, 740, 746 and 747 open from the dashboard, list their tracks and play one. */
@RunWith(RobolectricTestRunner.class)
public class SoundScreens209734To209747Test {

    @Test
    public void eachScreenOpensListsItsTracksAndPlaysOne() throws Exception {
        String[] titles = {"Suara Cendet", "Suara Trucukan", "Suara Perkutut", "Suara Ciblek", "Suara Prenjak"};
        for (String title : titles) {
            // A new host per screen, so isPlaying and getCurrentItem reflect only this screen's
            // click.
            AppHost host = new AppHost();
            Activity screen = open(title, host);
            RecyclerView list = screen.findViewById(R.id.recycler);
            assertEquals(title, 3, list.getAdapter().getItemCount());
            // getChildAt(1) is the second attached row. It equals adapter position 1 only because
            // the list is unscrolled after setup.
            String second = ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString();
            // substring(6) drops the leading "Suara ", so "Suara Cendet" gives "Nada Cendet Dua".
            assertEquals("Nada " + title.substring(6) + " Dua", second);

            list.getChildAt(1).performClick();
            host.run();
            assertTrue(title, host.audioService.isPlaying());
            assertEquals(second, host.audioService.getCurrentItem().title);
        }
    }

    /** Opens a dashboard entry by its title, as a tap on it does. */
    static Activity open(String title, AppHost host) throws Exception {
        MainDashboardActivity dashboard = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        ListView entries = dashboard.findViewById(R.id.list);
        // An unknown title gives index -1. Then no activity is started, and next.getComponent()
        // below throws NullPointerException.
        int index = Arrays.asList(dashboard.getResources().getStringArray(R.array.dashboard_titles)).indexOf(title);
        entries.performItemClick(null, index, index);
        // Runs the click's work so the dashboard's start intent is recorded before it is read.
        host.run();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Runs the work the new screen started during setup before the caller inspects it.
        host.run();
        return screen;
    }
}
