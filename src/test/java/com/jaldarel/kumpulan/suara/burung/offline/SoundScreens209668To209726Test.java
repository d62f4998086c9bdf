/*
 * Drives the four sound screens Audio209668, 209681, 209687 and 209726 the way a user reaches
 * them, by tapping their entry on the dashboard, and checks what each one does: lists and plays
 * tracks, shows track info, blinks the clock while paused, and deletes cached files. Every test
 * goes through open(), which stores the screen's controller in a field so that @After can tear it
 * down. Loops that visit several screens destroy each screen themselves and null the field before
 * moving on. One AppHost, made fresh for each test, supplies the audio and cache services, and
 * host.run() must follow any action that starts work before the test asserts on it.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The sound screens Audio209668, 209681, 209687 and 209726, opened from the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class SoundScreens209668To209726Test {
    /**
     * Each row holds the dashboard title, the simple class name of the activity it opens, and the
     * bird name that track titles and asset names are built from.
     */
    private static final String[][] SCREENS = {
            {"Suara Cucak Ijo", "Audio209668", "Cucak Ijo"},
            {"Suara Jalak Suren", "Audio209681", "Jalak Suren"},
            {"Suara Pleci", "Audio209687", "Pleci"},
            {"Suara Anis Merah", "Audio209726", "Anis Merah"},
    };

    /**
     * The Robolectric application, which is used to read started services, the cache directory and
     * the assets.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private ActivityController<? extends Activity> controller;

    @Before
    public void startHost() throws Exception {
        // Asset descriptors are known by their offset, so a track reopened later is the same source.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        // Makes external storage read as mounted for the whole test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.host = new AppHost();
    }

    @After
    public void closeScreen() {
        // Loops set this to null after destroying a screen themselves, so a screen is never taken
        // down twice.
        if (this.controller != null) {
            this.controller.pause().stop().destroy();
        }
    }

    @Test
    public void eachScreenOpensFromTheDashboardListsItsTracksAndPlaysOne() throws Exception {
        for (String[] screen : SCREENS) {
            Activity activity = open(screen[0]);
            assertEquals(screen[1], activity.getClass().getSimpleName());
            // list() lays out the RecyclerView so that view holders exist for the row lookups
            // below.
            RecyclerView list = list(activity);
            assertEquals(3, list.getAdapter().getItemCount());
            assertEquals("Nada " + screen[2] + " Dua", rowTitle(list, 1));

            // Clicks adapter position 1, the second track, whose title ends in "Dua".
            list.findViewHolderForAdapterPosition(1).itemView.performClick();
            // Runs what the click started before the player state is checked.
            this.host.run();
            assertTrue(this.host.audioService.isPlaying());
            assertEquals("Nada " + screen[2] + " Dua", this.host.audioService.getCurrentItem().title);
            // Tears the screen down before the next one opens and clears the field, so @After has
            // nothing left to destroy.
            this.controller.pause().stop().destroy();
            this.controller = null;
        }
    }

    /** A bundled track's info shows its own tags in every one of the four screens. */
    @Test
    public void trackInfoShowsTheBundledTracksTags() throws Exception {
        for (String[] screen : SCREENS) {
            // Builds the third bundled asset's path from the row data, for example
            // "Audio209668/cucak_ijo_3.ogg" for Cucak Ijo: the name is lower-cased and its spaces
            // become underscores.
            tag(screen[1] + "/" + screen[2].toLowerCase().replace(' ', '_') + "_3.ogg", "Suara " + screen[2]);
            Activity activity = open(screen[0]);
            // Position 2 is the third row, the one whose asset was tagged just above.
            Dialog info = trackInfo(activity, 2);
            assertEquals("Nada " + screen[2] + " Tiga", text(info, R.id.title_text));
            assertEquals("Kumpulan Suara Burung", text(info, R.id.artist_text));
            assertEquals("Suara " + screen[2], text(info, R.id.album_text));
            // Artist, album and year come from the tags registered by tag(). Title and description
            // come from the item itself.
            assertEquals("2024", text(info, R.id.year_text));
            assertEquals("Kicauan " + screen[2] + " ketiga", text(info, R.id.description_text));
            info.dismiss();
            this.controller.pause().stop().destroy();
            this.controller = null;
        }
    }

    /** Showing track info in Audio209726 starts no playlist expansion. */
    @Test
    public void trackInfoInAudio209726StartsNoPlaylistExpansion() throws Exception {
        Activity activity = open("Suara Anis Merah");
        // Drains the queue of started services so that only services started by the info request
        // are checked below.
        while (shadowOf(this.app).getNextStartedService() != null) {
            // the services of opening the screen are done already
        }
        Dialog info = trackInfo(activity, 0);
        assertEquals("Nada Anis Merah Satu", text(info, R.id.title_text));
        // Every service the info request started is checked, and none of them may carry an action
        // ending in "action.EXPAND".
        for (Intent started; (started = shadowOf(this.app).getNextStartedService()) != null; ) {
            assertFalse(String.valueOf(started.getAction()).endsWith("action.EXPAND"));
        }
    }

    /** A live stream's info in Audio209726 shows the stream's status under the item's title. */
    @Test
    public void liveStreamInfoInAudio209726ShowsItsStatus() throws Exception {
        // Port 0 lets the system pick a free local port, which is read back below to build the
        // stream URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The status page's comma fields. Per the assertions below, 3 is the listener count, 4
            // is the unique listener count, and the last field, "Kicau Pagi", is shown under the
            // title.
            byte[] body = "<html><body>3,1,5,100,4,128,Kicau Pagi</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Audio209726 activity = (Audio209726) open("Suara Anis Merah");
            // The stream URI has the path "/;stream", but only the "/7.html" context is served, so
            // the status request is made to that page on the same host and port.
            activity.pendingItem = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream",
                    "Radio Burung", "Siaran langsung", AudioItem.TrackType.LIVE);
            // Showing dialog 3 while pendingItem is set starts the info fetch for that item.
            activity.showDialog(3);
            Dialog info = waitForTrackInfo();
            // The item title, a blank line, then the song from the status page.
            assertEquals("Radio Burung\n\nKicau Pagi", text(info, R.id.title_text));
            // The status text must contain the listener line formatted with 3 listeners and 4
            // unique ones, taken from the page above.
            assertTrue(text(info, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 3, 4)));
        } finally {
            server.stop(0);
        }
    }

    /** The time blinks while paused and stays steady while playing (681 and 726). */
    @Test
    public void timeBlinksOnlyWhilePaused() throws Exception {
        for (String title : new String[]{"Suara Jalak Suren", "Suara Anis Merah"}) {
            Activity activity = open(title);
            View time = activity.findViewById(R.id.time_current);
            list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
            this.host.run();
            assertTrue(this.host.audioService.isPlaying());
            assertEquals(View.VISIBLE, time.getVisibility());
            // While playing, half a second of main-looper time passes and the time view stays
            // VISIBLE, so it does not blink.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());

            activity.findViewById(R.id.pause).performClick();
            this.host.run();
            assertTrue(this.host.audioService.isPaused());
            // Records the visibility before the wait. Half a second while paused must flip it,
            // which is how the blink is detected.
            int first = time.getVisibility();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertNotEquals(first, time.getVisibility());
            this.controller.pause().stop().destroy();
            this.controller = null;
        }
    }

    /** "delete" removes the track's file through the bound cache service. */
    @Test
    public void deleteRemovesTheCachedFileThroughTheCacheService() throws Exception {
        for (String[] screen : SCREENS) {
            Activity activity = open(screen[0]);
            // The first bundled track's uri, for example "pleci_1.ogg" for Pleci. It is registered
            // as downloaded so the delete has a cached file to remove.
            String uri = screen[2].toLowerCase().replace(' ', '_') + "_1.ogg";
            File file = new File(this.app.getCacheDir(), screen[1] + ".ogg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(1);
            }
            this.host.cacheService.setFilePath(uri, file.getPath());
            this.host.cacheService.setDownloaded(uri, true);

            // onContextItemSelected with this item, group 19, is taken as the delete for the first
            // track whose uri was registered above.
            RoboMenuItem delete = new RoboMenuItem(0);
            delete.setGroupId(19);
            activity.onContextItemSelected(delete);
            // The delete may finish off the main thread, so this polls for up to 200 × 10 ms = 2 s
            // before checking.
            for (int i = 0; i < 200 && file.exists(); i++) {
                Thread.sleep(10);
            }
            // Lets any posted main-thread follow-up run before asserting.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(file.exists());
            assertFalse(this.host.cacheService.isCached(uri));
            // No started service is involved; the removal goes through the bound cacheService
            // alone.
            assertNull(shadowOf(this.app).getNextStartedService());
            this.controller.pause().stop().destroy();
            this.controller = null;
        }
    }

    /** Opens the dashboard entry with this title and runs what the screen starts. */
    private Activity open(String title) throws Exception {
        // A fresh dashboard is built for every open, so earlier started-activity intents never
        // leak in.
        Activity dashboard = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        String[] titles = dashboard.getResources().getStringArray(R.array.dashboard_titles);
        ListView entries = dashboard.findViewById(R.id.list);
        for (int i = 0; i < titles.length; i++) {
            if (titles[i].equals(title)) {
                // Position and id are both the index of the matching title. If no title matches,
                // nothing is clicked, no activity is started, and next.getComponent() below throws
                // NullPointerException.
                entries.performItemClick(null, i, i);
            }
        }
        // Runs the click's posted main-thread work so the start intent is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        // Builds the started class with the very intent the dashboard sent, so the screen sees its
        // extras. The controller is kept for teardown.
        this.controller = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        this.host.run();
        return this.controller.get();
    }

    private static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition returns null. A fixed 480 × 800 frame holds all three
        // rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String rowTitle(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title))
                .getText().toString();
    }

    /** Registers the tags the bundled track carries (Robolectric's retriever reads none itself). */
    private void tag(String asset, String album) throws Exception {
        // Opens the same asset the screen will read. With the transform set in startHost, the
        // DataSource key is "asset@" plus the start offset, so the screen's own retriever lookup
        // finds these tags.
        AssetFileDescriptor fd = this.app.getAssets().openFd(asset);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kumpulan Suara Burung");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2024");
    }

    /** Long-presses a row, taps "Track info" and waits for the info dialog. */
    private static Dialog trackInfo(Activity activity, int position) throws Exception {
        // A long press opens the context menu as an AlertDialog list. Its entries are matched by
        // label text, not by position.
        list(activity).findViewHolderForAdapterPosition(position).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(activity.getString(R.string.audio_context_menu_track_info))) {
                menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
            }
        }
        return waitForTrackInfo();
    }

    private static Dialog waitForTrackInfo() throws Exception {
        // Polls for up to 500 × 10 ms = 5 s, because the info is gathered in the background. A
        // showing dialog without title_text, such as a progress dialog, is passed over.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && latest.findViewById(R.id.title_text) != null) {
                return latest;
            }
            Thread.sleep(10);
        }
        // Fails the test when no info dialog appears within the polling limit.
        throw new AssertionError("no track info dialog");
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Fails with an assertion instead of a NullPointerException when the dialog lacks that
        // view.
        assertNotNull(view);
        return view.getText().toString();
    }
}
