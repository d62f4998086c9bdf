/*
 * Checks that track info for a bundled track on Audio209734 and Audio209740 shows the tags
 * registered for that track's asset. AsyncTasks are sent to a paused executor, so each lookup runs
 * only when the test calls runAll(). The helper tags the asset, picks "Track info" on the third
 * row, runs the queued task, idles the main looper, and then returns the latest dialog.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Track info of a bundled track shows the file's tags on 734 and 740. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfo209734And209740Test {
    /**
     * Holds every AsyncTask until runAll(), so the test decides when the info lookup finishes.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();

    @Before
    public void runTasksByHand() {
        // Set before any screen is built, so every task from these screens lands in the paused
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    private Dialog trackInfo(SoundScreen<?> s, String asset, String bird) throws Exception {
        s.tag(asset, "Kumpulan Suara Burung", "Suara " + bird, "2024");
        // Row 2 is the third track, matching the "_3.ogg" asset tagged just above.
        s.choose(2, R.string.audio_context_menu_track_info);
        // Runs the queued lookup first, then idles so its main-thread result can show the dialog.
        tasks.runAll();
        SoundScreen.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void localTrackInfoShowsTheFilesTags() throws Exception {
        SoundScreen<Audio209734> cendet = new SoundScreen<>(Audio209734.class);
        Dialog info = trackInfo(cendet, "Audio209734/cendet_3.ogg", "Cendet");
        assertEquals("Nada Cendet Tiga", text(info, R.id.title_text));
        assertEquals("Kumpulan Suara Burung", text(info, R.id.artist_text));
        assertEquals("Suara Cendet", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        // Once the info is shown, the screen no longer holds its task.
        assertNull(cendet.screen.trackInfoTask);

        SoundScreen<Audio209740> perkutut = new SoundScreen<>(Audio209740.class);
        info = trackInfo(perkutut, "Audio209740/perkutut_3.ogg", "Perkutut");
        assertEquals("Nada Perkutut Tiga", text(info, R.id.title_text));
        assertEquals("Kumpulan Suara Burung", text(info, R.id.artist_text));
        assertEquals("Suara Perkutut", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
    }
}
