/*
 * Opens four bird-sound screens from the dashboard as a user would, then checks playback, track
 * info, stream info, pause blinking, cache deletion and one playlist load request. open clicks the
 * dashboard row whose title matches, then builds the activity named by the intent that click
 * started. It runs the shared AppHost before and after building the activity. startHost gives each
 * test a fresh host. menu sends context-menu picks directly, and blinks moves the main looper
 * clock forward to watch a view's visibility.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The sound screens Audio209563, 209631, 209651 and 209659, and the faults mended in them. */
@RunWith(RobolectricTestRunner.class)
public class SoundScreens209563To209659Test {
    private static final String P = "com.jaldarel.kumpulan.suara.burung.offline.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @Before
    public void startHost() throws Exception {
        this.host = new AppHost();
    }

    /** Opens the dashboard entry with this title, as a user would. */
    private Activity open(String title) throws Exception {
        MainDashboardActivity dashboard = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        ListView list = dashboard.findViewById(R.id.list);
        // Titles come from the dashboard_titles array, and their order is expected to match the
        // list positions.
        String[] titles = dashboard.getResources().getStringArray(R.array.dashboard_titles);
        for (int i = 0; i < titles.length; i++) {
            if (titles[i].equals(title)) {
                list.performItemClick(null, i, i);
            }
        }
        this.host.run();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        // The screen is built from the started intent, so it gets the same extras as after a real
        // tap; its class comes from the intent's component name.
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        this.host.run();
        return screen;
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
            this.host.run();
            assertTrue(titles[s], this.host.audioService.isPlaying());
            assertEquals(second[s], this.host.audioService.getCurrentItem().title);
        }
    }

    /** Picks the context-menu entry of this group for a track, as a long press would. */
    private static void menu(Activity screen, int group, int track) {
        // The item id carries the track position and the group selects the action. In these tests
        // group 6 opens track info and group 19 deletes.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /** Whether the view turns invisible at some point in the next second and a half. */
    private static boolean blinks(View view) {
        boolean hidden = false;
        // Three steps of 500 ms cover 1.5 seconds. Visibility is sampled only at the end of each
        // step, and one invisible sample is enough.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            hidden |= view.getVisibility() == View.INVISIBLE;
        }
        return hidden;
    }

    @Test
    public void bundledTrackInfoShowsTheTrackTags() throws Exception {
        // AsyncTasks run inline on the calling thread, so the track-info lookup finishes inside
        // the menu call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every asset descriptor maps to "asset@" plus its start offset. That is how the metadata
        // below is keyed to each bundled file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String[][] screens = {{"Suara Kenari", "Audio209563/kenari_1.ogg"},
                {"Suara Murai Batu", "Audio209651/murai_batu_1.ogg"}, {"Suara Kacer", "Audio209659/kacer_1.ogg"}};
        for (String[] s : screens) {
            // The key is built from the asset's start offset, matching what the transform produces
            // when the screen opens the same file.
            DataSource file = DataSource.toDataSource("asset@" + this.app.getAssets().openFd(s[1]).getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kumpulan Suara Burung");
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, s[0]);
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_DATE, "2024");
            Activity screen = open(s[0]);
            menu(screen, 6, 0);
            this.host.run();
            View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertEquals(s[0], "Kumpulan Suara Burung", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
            // The album tag was set to the screen title, so the title is also the expected album
            // text.
            assertEquals(s[0], ((TextView) info.findViewById(R.id.album_text)).getText().toString());
            assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        }
    }

    @Test
    public void murai651TrackInfoErrorClosesTheWaitDialog() throws Exception {
        Activity screen = open("Suara Murai Batu");
        // Dialog 3 is shown directly. After the host runs, the test expects the dialog to be gone
        // and the track-info error to be toasted.
        screen.showDialog(3);
        this.host.run();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lovebird631StreamInfoShowsUniqueBesideCurrentAndMaxApart() throws Exception {
        Audio209631 screen = (Audio209631) open("Suara Lovebird");
        ShoutcastMetadata status = new ShoutcastMetadata();
        status.online = 1;
        status.currentListeners = 5;
        status.uniqueListeners = 7;
        status.maxListeners = 9;
        // A live item is passed together with the status built above, as if the status had been
        // fetched for that stream.
        screen.showTrackInfo(new AudioItem("http://127.0.0.1/live", "Radio", "", AudioItem.TrackType.LIVE), status);
        this.host.run();
        String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
        // Current and unique listeners (5 and 7) share one formatted line, and the maximum (9) has
        // its own line.
        assertTrue(text, text.contains(screen.getString(R.string.metadata_current_listeners, 5, 7)));
        assertTrue(text, text.contains(screen.getString(R.string.metadata_max_listeners, 9)));
    }

    @Test
    public void lovebird631TimeBlinksOnlyWhilePaused() throws Exception {
        Activity screen = open("Suara Lovebird");
        ((TrackListAdapter.TrackClickListener) screen).onTrackClick(0);
        this.host.run();
        View time = screen.findViewById(R.id.time_current);
        // While playing, the time view must stay visible at all three samples. After pausing, it
        // must be hidden at least once.
        assertFalse(blinks(time));
        screen.findViewById(R.id.pause).performClick();
        this.host.run();
        assertTrue(this.host.audioService.isPaused());
        assertTrue(blinks(time));
    }

    @Test
    public void deletingACachedTrackTakesItOutOfTheCache() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String[][] screens = {{"Suara Kenari", "kenari_1.ogg"}, {"Suara Lovebird", "lovebird_1.ogg"},
                {"Suara Murai Batu", "murai_batu_1.ogg"}, {"Suara Kacer", "kacer_1.ogg"}};
        for (String[] s : screens) {
            Activity screen = open(s[0]);
            // The cache entry is keyed by the bare file name, and its path does not exist, so
            // deleting must clear the entry even when there is no file to remove.
            this.host.cacheService.setDownloaded(s[1], true);
            this.host.cacheService.setFilePath(s[1], "/gone/" + s[1]);
            menu(screen, 19, 0);
            assertFalse(s[0], this.host.cacheService.isCached(s[1]));
        }
    }

    @Test
    public void playlistManager631AnswersTheScreensLoadRequest() {
        Audio209631_PlaylistManager manager = Robolectric.buildService(Audio209631_PlaylistManager.class).create().get();
        // onHandleIntent is called directly on a created service, so the intent needs no
        // component. With no saved file, the manager should broadcast PLAYLIST_NOT_LOADED and
        // record NOT_FOUND.
        manager.onHandleIntent(new Intent(P + "Audio209631.PlaylistManager.action.LOAD")
                .putExtra(P + "PlaylistManager.extra.FILENAME", "Audio209631_playlist.json"));
        List<Intent> sent = shadowOf(this.app).getBroadcastIntents();
        assertEquals(P + "Audio209631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", sent.get(sent.size() - 1).getAction());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio209631_PlaylistManager.readStatus(this.app));
    }
}
