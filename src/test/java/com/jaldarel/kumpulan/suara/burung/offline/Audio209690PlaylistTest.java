/*
 * Runs the screen's open-and-close cycle in the test host, then checks what the playlist manager
 * broadcasts and what it leaves on disk. Every cycle uses a fresh screen but the same files
 * directory, so later cycles build on earlier ones: the first expands and saves, and a later one
 * loads the saved file.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Audio209690's playlist manager as the screen uses it: load, expand and save the playlist file. */
@RunWith(RobolectricTestRunner.class)
public class Audio209690PlaylistTest {
    /**
     * Prefix of the manager's broadcast actions; the text after it is the event name the tests
     * compare.
     */
    private static final String BROADCAST = "com.jaldarel.kumpulan.suara.burung.offline.Audio209690.PlaylistManager.broadcast.";
    /**
     * Extra key giving the reason a playlist was not loaded; only some broadcasts carry it.
     */
    private static final String STATUS = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS";
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        this.host = new AppHost();
    }

    /** Opens and closes the screen; returns the manager's broadcasts, "NAME" or "NAME:STATUS". */
    private List<String> openAndClose() throws Exception {
        // Clears the broadcasts of earlier cycles, so the returned list starts with this cycle's
        // first event.
        shadowOf(this.app).clearBroadcastIntents();
        ActivityController<Audio209690> screen = Robolectric.buildActivity(Audio209690.class).setup();
        // The first run lets the manager load or expand the playlist; the second, after destroy,
        // lets it save.
        this.host.run();
        screen.pause().stop().destroy();
        this.host.run();
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(this.app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(BROADCAST)) {
                String status = intent.getStringExtra(STATUS);
                sent.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? ":" + status : ""));
            }
        }
        return sent;
    }

    @Test
    public void firstOpenFindsNoFileThenExpandsTheM3uAndSaves() throws Exception {
        List<String> sent = openAndClose();
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", sent.get(0));
        assertEquals("PLAYLIST_EXPANDED", sent.get(1));
        assertEquals("PLAYLIST_SAVED", sent.get(2));
        Playlist expanded = Audio209690_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());
        // Index 4 is the fifth and last entry; its URI is the bare asset file name.
        assertEquals("kolibri_5.ogg", expanded.getUri(4));
        assertEquals("Nada Kolibri Lima", expanded.getItem(4).title);
        assertTrue(new File(this.app.getFilesDir(), "Audio209690_playlist.json").isFile());
    }

    @Test
    public void aFreshFileIsLoadedAndAStaleOneExpandedAgain() throws Exception {
        openAndClose();
        List<String> sent = openAndClose();
        assertEquals("PLAYLIST_LOADED", sent.get(0));
        // A fresh file is used as saved, with no expansion at all.
        assertTrue(!sent.contains("PLAYLIST_EXPANDED"));
        assertEquals(5, Audio209690_PlaylistManager.getCurrentPlaylist().size());

        File file = new File(this.app.getFilesDir(), "Audio209690_playlist.json");
        // Two days back in milliseconds, which the manager treats as stale.
        file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        sent = openAndClose();
        assertEquals("PLAYLIST_NOT_LOADED:STALE", sent.get(0));
        assertEquals("PLAYLIST_EXPANDED", sent.get(1));
        // The stale pass saves again, so the stored status returns to SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio209690_PlaylistManager.readStatus(this.app));
    }
}
