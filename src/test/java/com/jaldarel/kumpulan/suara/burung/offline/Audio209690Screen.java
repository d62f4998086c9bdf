/*
 * Shared fixture for menu tests. The constructor builds the AppHost before the screen so that
 * binds and track lengths are ready, then runs the host so the playlist is loaded before any row
 * is touched.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Audio209690 opened in the test host with its playlist loaded; a user's long-press menu on a track row. */
final class Audio209690Screen {
    final Application app = RuntimeEnvironment.getApplication();
    final AppHost host;
    final ActivityController<Audio209690> controller;
    final Audio209690 screen;

    Audio209690Screen() throws Exception {
        host = new AppHost();
        controller = Robolectric.buildActivity(Audio209690.class).setup();
        screen = controller.get();
        host.run();
    }

    AudioItem item(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The adapter returns Object, hence the cast; it returns null only while no playlist is
        // set.
        return (AudioItem) ((TrackListAdapter) list.getAdapter()).getItem(position);
    }

    /** Long-presses a track row; returns its context menu. */
    ListView menu(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition finds only rows that are laid out, so the position must
        // be on screen.
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
        // Takes the newest dialog, the context menu just opened, and returns the list that holds
        // its entries.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Long-presses a track row and taps the menu entry with the given text. */
    void choose(int position, int entry) {
        ListView menu = menu(position);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Compares each entry's shown text with the string resource, so every entry with that
            // text is clicked, and none if nothing matches.
            if (menu.getAdapter().getItem(i).toString().equals(screen.getString(entry))) {
                menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
            }
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
