/*
 * Checks that the playlist services of three audio screens react to save and load intents whose
 * action names carry the screen number, and that each one broadcasts its result. One playlist,
 * built from the first screen's bundled track arrays, is given to all three managers. Each manager
 * saves it and loads it back, and its stored status is read after every step. The request helper
 * builds the intent a screen would send, starts the service and runs the test host before status
 * is checked. Broadcasts are checked at the end by scanning every intent the application has sent.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist managers of 734, 738 and 740 handle the requests their screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerPrefixTest {
    /**
     * Package prefix shared by the action, extra and broadcast names built below.
     */
    private static final String P = "com.jaldarel.kumpulan.suara.burung.offline.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void saveAndLoadRequestsAreHandledAndAnswered() throws Exception {
        AppHost host = new AppHost();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this.app);
        builder.name = "Audio209734/playlist_684964_622955_209734";
        Playlist playlist = builder.withTracks(this.app, R.array.Audio209734_track_files, R.array.Audio209734_track_titles,
                R.array.Audio209734_track_descriptions, R.array.Audio209734_track_types).build();

        Audio209734_PlaylistManager.setLoadedPlaylist(playlist);
        request(host, "209734", "SAVE", Audio209734_PlaylistManager.class);
        // The status is read back from the application. It must be SAVED after the save and FRESH
        // once the same file has been loaded again.
        assertEquals(PlaylistStatus.SAVED, Audio209734_PlaylistManager.readStatus(this.app));
        request(host, "209734", "LOAD", Audio209734_PlaylistManager.class);
        assertEquals(PlaylistStatus.FRESH, Audio209734_PlaylistManager.readStatus(this.app));
        // The loaded playlist is expected to hold three tracks, the size built from the 209734
        // arrays.
        assertEquals(3, Audio209734_PlaylistManager.getLoadedPlaylist().size());

        Audio209738_PlaylistManager.setPlaylist(playlist);
        request(host, "209738", "SAVE", Audio209738_PlaylistManager.class);
        assertEquals(PlaylistStatus.SAVED, Audio209738_PlaylistManager.readStatus(this.app));
        request(host, "209738", "LOAD", Audio209738_PlaylistManager.class);
        assertEquals(PlaylistStatus.FRESH, Audio209738_PlaylistManager.readStatus(this.app));

        Audio209740_PlaylistManager.setCurrentPlaylist(playlist);
        request(host, "209740", "SAVE", Audio209740_PlaylistManager.class);
        // The 209740 manager exposes its status through getStatus instead of readStatus.
        assertEquals(PlaylistStatus.SAVED, Audio209740_PlaylistManager.getStatus(this.app));
        request(host, "209740", "LOAD", Audio209740_PlaylistManager.class);
        assertEquals(PlaylistStatus.FRESH, Audio209740_PlaylistManager.getStatus(this.app));

        // Order is not checked. Each screen's saved and loaded broadcasts only have to appear
        // somewhere among all intents sent during the test.
        for (String n : new String[]{"209734", "209738", "209740"}) {
            assertTrue(n, broadcast(P + "Audio" + n + ".PlaylistManager.broadcast.PLAYLIST_SAVED"));
            assertTrue(n, broadcast(P + "Audio" + n + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        }
    }

    /** Starts the manager with the intent its screen sends for this action. */
    private void request(AppHost host, String n, String action, Class<?> manager) throws Exception {
        // The action is the prefix, then "Audio", the screen number, ".PlaylistManager.action."
        // and SAVE or LOAD, as in "...Audio209738.PlaylistManager.action.LOAD". The extras below
        // use the prefix without a screen number.
        Intent intent = new Intent(P + "Audio" + n + ".PlaylistManager.action." + action, null, this.app, manager);
        intent.putExtra(P + "PlaylistManager.extra.FILENAME", "Audio" + n + "_playlist.json");
        // The maximum age is one day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
        intent.putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        this.app.startService(intent);
        host.run();
    }

    private boolean broadcast(String action) {
        // A linear scan over every broadcast sent so far, returning false when none has this
        // action.
        for (Intent sent : shadowOf(this.app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
