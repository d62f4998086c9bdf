package com.jaldarel.kumpulan.suara.burung.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The sound screens Audio209563, 209631, 209651 and 209659, and the slips mended in them. */
@RunWith(RobolectricTestRunner.class)
public class SoundScreensBTest {
    private static final String P = "com.jaldarel.kumpulan.suara.burung.offline.";

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void bindServices() {
        this.app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        this.audio = Robolectric.buildService(AudioService.class).create().get();
        this.cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, this.app, AudioService.class),
                new ComponentName(this.app, AudioService.class), this.audio.onBind(null));
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(this.app, AudioCacheService.class),
                new ComponentName(this.app, AudioCacheService.class), this.cache.onBind(null));
    }

    /** Opens the dashboard entry with this title, as a user would. */
    private Activity open(String title) throws Exception {
        MainDashboardActivity dashboard = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        ListView list = dashboard.findViewById(R.id.list);
        String[] titles = dashboard.getResources().getStringArray(R.array.dashboard_titles);
        for (int i = 0; i < titles.length; i++) {
            if (titles[i].equals(title)) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        idle();
        return screen;
    }

    /** Hands the intents the screen started to the audio service, then lets the main looper run. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i = shadowOf(this.app).getNextStartedService(); i != null; i = shadowOf(this.app).getNextStartedService()) {
            if (AudioService.class.getName().equals(i.getComponent().getClassName())) {
                this.audio.onStartCommand(i, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void eachScreenOpensListsItsTracksAndPlaysOne() throws Exception {
        String[] titles = {"Suara Kenari", "Suara Lovebird", "Suara Murai Batu", "Suara Kacer"};
        String[] second = {"Nada Kenari Dua", "Nada Lovebird Dua", "Nada Murai Batu Dua", "Nada Kacer Dua"};
        for (int s = 0; s < titles.length; s++) {
            Activity screen = open(titles[s]);
            RecyclerView list = screen.findViewById(R.id.recycler);
            assertEquals(titles[s], 3, list.getAdapter().getItemCount());
            ((TrackListAdapter.TrackClickListener) screen).onTrackClick(1);
            idle();
            assertTrue(titles[s], this.audio.isPlaying());
            assertEquals(second[s], this.audio.getCurrentItem().title);
        }
    }

    @Test
    public void playlistManager631AnswersTheScreensLoadRequest() {
        Audio209631_PlaylistManager manager = Robolectric.buildService(Audio209631_PlaylistManager.class).create().get();
        manager.onHandleIntent(new Intent(P + "Audio209631.PlaylistManager.action.LOAD")
                .putExtra(P + "PlaylistManager.extra.FILENAME", "Audio209631_playlist.json"));
        List<Intent> sent = shadowOf(this.app).getBroadcastIntents();
        assertEquals(P + "Audio209631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", sent.get(sent.size() - 1).getAction());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio209631_PlaylistManager.readStatus(this.app));
    }
}
