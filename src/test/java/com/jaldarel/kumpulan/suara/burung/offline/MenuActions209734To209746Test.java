/*
 * Drives the long-press menu actions of four audio screens through the shared SoundScreen helper:
 * share, track info, cache sync and delete. Background tasks go to a paused executor, so each test
 * decides when they run. runTasks drains that executor and then the main looper, so results the
 * tasks post back to the UI are handled. The cached helper fakes a downloaded remote track by
 * writing entries into the host's cache service, and can also create the file on disk.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Menu actions of 734, 738, 740 and 746, each through its screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuActions209734To209746Test {
    /**
     * Every AsyncTask started during a test queues here, and nothing runs until runTasks calls
     * runAll.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // External storage is reported as mounted before any screen is built, because the cache
        // and file steps below depend on it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void runTasks() {
        // The executor runs first and the looper second: tasks that finish on the executor post
        // their results to the main thread, and idle then delivers them.
        tasks.runAll();
        SoundScreen.idle();
    }

    /** Makes a row a downloaded remote track whose file is (or is not) in the cache. */
    private File cached(SoundScreen<?> s, int position, boolean fileThere) throws Exception {
        AudioItem item = s.item(position);
        item.source = AudioItem.TrackType.REMOTE;
        item.uri = "http://127.0.0.1/track" + position + ".ogg";
        // The path comes from the cache service itself, so the screen and the test agree on where
        // the file lives. Parent directories are made first because createNewFile fails when they
        // are missing.
        File file = new File(s.host.cacheService.generateFilePath(item.uri));
        file.getParentFile().mkdirs();
        if (fileThere) {
            assertTrue(file.createNewFile());
        }
        // The path and the downloaded flag are both set, so the entry counts as downloaded whether
        // or not the file exists. Row 1, created with fileThere false, is the case cache sync has
        // to drop.
        s.host.cacheService.setFilePath(item.uri, file.getPath());
        s.host.cacheService.setDownloaded(item.uri, true);
        return file;
    }

    @Test
    public void shareTextNamesArtistAlbumAndYear() throws Exception {
        SoundScreen<Audio209740> s = new SoundScreen<>(Audio209740.class);
        s.item(0).artist = "Burung";
        s.item(0).album = "Suara Perkutut";
        s.item(0).year = "2024";
        s.choose(0, R.string.audio_context_menu_share);
        Intent share = shadowOf(s.screen).getNextStartedActivity();
        // The expected text is the title followed by artist, album and year in parentheses, as in
        // "Nada Perkutut Satu (Burung, Suara Perkutut, 2024)", formatted through the listening_to
        // string.
        assertEquals(s.screen.getString(R.string.listening_to, "Nada Perkutut Satu (Burung, Suara Perkutut, 2024)"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void finishedTrackInfoLookupIsCleared() throws Exception {
        SoundScreen<Audio209738> s = new SoundScreen<>(Audio209738.class);
        s.choose(1, R.string.audio_context_menu_track_info);
        runTasks();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Once the dialog shows, the screen is expected to have cleared both its task reference
        // and its pending track.
        assertNull(s.screen.trackInfoTask);
        assertNull(s.screen.pendingTrack);
    }

    @Test
    public void cacheSyncKeepsOnlyDownloadsWhoseFileIsThere() throws Exception {
        SoundScreen<Audio209746> s = new SoundScreen<>(Audio209746.class);
        cached(s, 0, true);
        cached(s, 1, false);
        // CacheSyncTask is an inner class, so it is created from the screen instance, and its
        // activity field is set by hand before execute.
        Audio209746.CacheSyncTask sync = s.screen.new CacheSyncTask();
        sync.activity = s.screen;
        sync.execute();
        runTasks();
        assertTrue(s.host.cacheService.isCached(s.item(0).uri));
        assertFalse(s.host.cacheService.isCached(s.item(1).uri));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        for (Class<? extends Activity> type : java.util.Arrays.asList(Audio209734.class, Audio209738.class, Audio209746.class)) {
            SoundScreen<? extends Activity> s = new SoundScreen<>(type);
            File file = cached(s, 2, true);
            // Item id 2 is the row position and group 19 selects the delete action. The same pair
            // is sent to each screen type in turn.
            RoboMenuItem delete = new RoboMenuItem(2);
            delete.setGroupId(19);
            s.screen.onContextItemSelected(delete);
            runTasks();
            // The class name in the message shows which of the three screens failed.
            assertFalse(type.getSimpleName(), file.exists());
            assertFalse(type.getSimpleName(), s.host.cacheService.isCached(s.item(2).uri));
        }
    }
}
