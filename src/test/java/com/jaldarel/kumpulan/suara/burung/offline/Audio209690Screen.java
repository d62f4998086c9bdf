package com.jaldarel.kumpulan.suara.burung.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Opens Audio209690 for a test as the app does: its two services bound, its playlist loaded by the
 * playlist manager; then a user's long-press menu on a track row.
 */
final class Audio209690Screen {
    final Application app = RuntimeEnvironment.getApplication();
    // The screen holds the services through weak references: the test keeps them alive.
    final AudioService audioService = Robolectric.setupService(AudioService.class);
    final AudioCacheService cacheService = Robolectric.setupService(AudioCacheService.class);
    final Audio209690 screen;

    Audio209690Screen() {
        Intent bind = new Intent("com.jaldarel.kumpulan.suara.burung.offline.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioService.class), audioService.onBind(bind));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(cache));
        screen = Robolectric.buildActivity(Audio209690.class).setup().get();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; idle()) {
            if (started.getComponent().getClassName().equals(Audio209690_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio209690_PlaylistManager.class, started).create().handleIntent();
            }
        }
    }

    AudioItem item(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return (AudioItem) ((TrackListAdapter) list.getAdapter()).getItem(position);
    }

    /** The texts of the long-press menu of a track row. */
    ListView menu(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Long-presses a track row and taps the menu entry with the given text. */
    void choose(int position, int entry) {
        ListView menu = menu(position);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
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
