package com.jaldarel.kumpulan.suara.burung.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sound screens Audio209563, 209631, 209651 and 209659, and the slips mended in them. */
@RunWith(RobolectricTestRunner.class)
public class SoundScreensBTest {
    private static final String P = "com.jaldarel.kumpulan.suara.burung.offline.";

    @Test
    public void playlistManager631AnswersTheScreensLoadRequest() {
        Application app = RuntimeEnvironment.getApplication();
        Audio209631_PlaylistManager manager = Robolectric.buildService(Audio209631_PlaylistManager.class).create().get();
        manager.onHandleIntent(new Intent(P + "Audio209631.PlaylistManager.action.LOAD")
                .putExtra(P + "PlaylistManager.extra.FILENAME", "Audio209631_playlist.json"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(P + "Audio209631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", sent.get(sent.size() - 1).getAction());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio209631_PlaylistManager.readStatus(app));
    }
}
