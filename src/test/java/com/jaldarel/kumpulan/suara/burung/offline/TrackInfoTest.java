/*
 * Tests track info from Audio209690's long-press menu for bundled, file and live items. It covers
 * cancelling the fetch, fetching across a rotation, and remembering a bad status page. AsyncTasks
 * queue on a paused executor until runAll(), so each test controls when a fetch finishes. A local
 * HttpServer serves a status page, and every requested path is recorded so the tests can check
 * which page was read and how often.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Track info from Audio209690's long-press menu: a bundled track's tags, a live stream's status. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Queues AsyncTasks until runAll(). It is installed before the screen opens.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    /**
     * Paths the status server was asked for, in order. Used to check the page requested and that a
     * bad page is not fetched again.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private Audio209690Screen s;

    @Before
    public void open() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        s = new Audio209690Screen();
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves a status page from this machine and makes the first track a live stream there. */
    private void liveStream(String statusPage) throws Exception {
        // Binds to port 0 on the loopback address, so the system picks a free port, which is used
        // in the item's uri below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path is served the same page. Only the recording shows which path the screen
            // asked for.
            requests.add(exchange.getRequestURI().getPath());
            byte[] body = statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Turns the first item into a live stream on this server, with the stream path
        // "/;stream.mp3".
        s.item(0).source = AudioItem.TrackType.LIVE;
        s.item(0).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private Dialog showTrackInfo(int position) {
        s.choose(position, R.string.audio_context_menu_track_info);
        // Runs the queued fetch, then idles so the dialog it produces is shown before it is
        // returned.
        tasks.runAll();
        Audio209690Screen.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void bundledTrackShowsTitleTagsAndDescription() throws Exception {
        AssetFileDescriptor fd = s.app.getAssets().openFd("Audio209690/kolibri_2.ogg");
        // Keys asset descriptors by their start offset, so the DataSource built here equals the
        // one the screen builds for the same asset, and the tags below are found.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset at " + offset);
        DataSource track = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kumpulan Suara Burung");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Suara Kolibri");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_DATE, "2024");

        Dialog info = showTrackInfo(1);
        assertTrue(info.isShowing());
        assertEquals("Nada Kolibri Dua", text(info, R.id.title_text));
        assertEquals("Kumpulan Suara Burung", text(info, R.id.artist_text));
        assertEquals("Suara Kolibri", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        // The description comes from the item, not from the tags.
        assertEquals("Nada 1320 Hz", text(info, R.id.description_text));
    }

    @Test
    public void fileTrackIsReadFromItsPath() {
        s.item(0).source = AudioItem.TrackType.FILE;
        s.item(0).uri = "file:///sdcard/Download/burung.ogg";
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Download/burung.ogg", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Rekaman Sendiri");
        assertEquals("Rekaman Sendiri", text(showTrackInfo(0), R.id.album_text));
    }

    @Test
    public void bundledTrackThatCannotBeOpenedShowsTitleAndDescriptionOnly() {
        // An asset that cannot be opened leaves only the item's own title and description. The
        // album view is GONE.
        s.item(1).uri = "missing.ogg";
        Dialog info = showTrackInfo(1);
        assertTrue(info.isShowing());
        assertEquals("Nada Kolibri Dua", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("Nada 1320 Hz", text(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsStatusLines() throws Exception {
        liveStream("<html><body>12,1,30,100,9,128,Burung Pagi</body></html>");
        Dialog info = showTrackInfo(0);
        String n = System.lineSeparator();
        // The stream uri's path is ignored: exactly one request is made, to "/7.html" on the same
        // host and port.
        assertEquals("[/7.html]", requests.toString());
        // The item title, a blank line, then the last field of the status page.
        assertEquals("Nada Kolibri Satu" + n + n + "Burung Pagi", text(info, R.id.title_text));
        // Per these lines the page's fields are read as listeners 12, 1 for online, peak 30, max
        // 100, unique 9, bitrate 128, then the song.
        assertEquals("Stream is online" + n + "Listeners: 12 (9 unique)" + n + "Peak listeners: 30" + n
                + "Max listeners: 100" + n + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() {
        s.choose(1, R.string.audio_context_menu_track_info);
        // The fetch is still queued, so the latest dialog is the progress dialog and the task is
        // held by the screen.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        TrackInfoTask task = s.screen.trackInfoTask;
        progress.cancel();
        // Idles once so the cancel listener runs before the queued task is let loose. Then
        // runAll() finds it already cancelled.
        Audio209690Screen.idle();
        tasks.runAll();
        Audio209690Screen.idle();
        assertTrue(task.isCancelled());
        assertNull(s.screen.trackInfoTask);
        assertFalse(progress.isShowing());
        // No info dialog follows a cancel; the progress dialog stays the latest one.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rotatingWhileBundledTrackInfoIsFetchedStillShowsIt() {
        s.choose(1, R.string.audio_context_menu_track_info);
        Bundle state = new Bundle();
        // Saves state while the fetch is still queued, then destroys the screen as a rotation
        // does.
        s.controller.saveInstanceState(state).pause().stop().destroy();
        Audio209690 rotated = Robolectric.buildActivity(Audio209690.class).setup(state).get();
        // The platform re-prepares the saved progress dialog before the playlist is loaded again;
        // Robolectric keeps no managed dialogs across a rotation, so the test shows it as the
        // platform would.
        rotated.showDialog(3);
        // The queued fetch finishes only after the rotated screen exists, and its result must
        // appear there.
        tasks.runAll();
        Audio209690Screen.idle();
        assertEquals("Nada Kolibri Dua", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void unusableStatusPageIsRememberedAndNotAskedAgain() throws Exception {
        liveStream("<html><body>no status here</body></html>");
        Dialog info = showTrackInfo(0);
        // A page without usable status is remembered by the stream uri, and the title then shows
        // no song line.
        assertEquals(s.item(0).uri, s.screen.lastBadHtml);
        assertEquals("Nada Kolibri Satu", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();

        assertTrue(showTrackInfo(0).isShowing());
        // The second info request reuses what was remembered and does not contact the server
        // again, so there is still one request.
        assertEquals(1, requests.size());
    }
}
