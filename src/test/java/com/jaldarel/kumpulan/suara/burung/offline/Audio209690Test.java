/*
 * Drives the first sound screen through taps, menu items and looper time, checking both the views
 * and the AudioService state that the host shares. Every action is followed by host.run, so
 * service starts and broadcasts settle before the asserts. waitMillis moves the paused main
 * looper's clock so playback can progress. The tall-screen qualifier keeps all five rows laid out,
 * which getChildAt relies on.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The first sound screen with its audio service, as a user works them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio209690Test {
    private AppHost host;
    private ActivityController<Audio209690> controller;
    private Audio209690 screen;

    @Before
    public void setUp() throws Exception {
        this.host = new AppHost();
    }

    /**
     * setup takes the activity to resumed; run then delivers the service starts it made, which
     * loads the playlist.
     */
    private void open() throws Exception {
        this.controller = Robolectric.buildActivity(Audio209690.class).setup();
        this.screen = this.controller.get();
        this.host.run();
    }

    /**
     * Takes the old screen through its whole teardown first, then builds a new one against the
     * same services.
     */
    private void reopen() throws Exception {
        this.controller.pause().stop().destroy();
        this.host.run();
        open();
    }

    private void tapRow(int row) throws Exception {
        RecyclerView list = this.screen.findViewById(R.id.recycler);
        // getChildAt counts laid-out children, which match adapter positions only while the list
        // is unscrolled.
        list.getChildAt(row).performClick();
        this.host.run();
    }

    private void click(int id) throws Exception {
        this.screen.findViewById(id).performClick();
        this.host.run();
    }

    private void menu(int id) throws Exception {
        shadowOf(this.screen).clickMenuItem(id);
        this.host.run();
    }

    private String text(int id) {
        return ((TextView) this.screen.findViewById(id)).getText().toString();
    }

    private static void waitMillis(long millis) {
        // Advances the looper's clock and runs everything due in that span, including the screen's
        // progress updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String sharedText() {
        // Consumes the next started activity, so each share must be followed by exactly one call.
        Intent send = shadowOf(this.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensFromTheDashboardAndListsItsTracks() throws Exception {
        MainDashboardActivity dashboard = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        ((ListView) dashboard.findViewById(R.id.list)).performItemClick(null, 7, 7);
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        this.screen = Robolectric.buildActivity(Audio209690.class, opened).setup().get();
        this.host.run();

        RecyclerView list = this.screen.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Nada Kolibri Satu", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText());
        assertEquals("Nada Kolibri Lima", ((TextView) list.getChildAt(4).findViewById(R.id.row_title)).getText());
        assertTrue(this.screen.isParentReachable());
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        open();
        tapRow(1);
        assertEquals(AudioService.PlayerState.Playing, this.host.audioService.getState());
        assertEquals("Nada Kolibri Dua", text(R.id.track_title));
        // The total comes from the length AppHost read from the Ogg file: anything from 3000 to
        // 3999 ms shows as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.pause).getVisibility());

        waitMillis(1500);
        // After 1.5 s of looper time at least a second has played, and 1500 ms is shown rounded
        // down to 0:01.
        assertTrue(((SeekBar) this.screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayGoesOn() throws Exception {
        open();
        tapRow(0);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, this.host.audioService.getState());
        View time = this.screen.findViewById(R.id.time_current);
        waitMillis(500);
        int shown = time.getVisibility();
        waitMillis(500);
        // Two samples half a second apart must differ, which shows the paused time label is
        // blinking.
        assertNotEquals(shown, time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, this.host.audioService.getState());
        // Resuming must leave the label shown, not stuck in the hidden half of a blink.
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("Nada Kolibri Satu", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousChangeTheTrack() throws Exception {
        open();
        tapRow(0);
        click(R.id.next);
        assertEquals("Nada Kolibri Dua", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        // Previous from the first track wraps to the last: Dua, then Satu, then Lima.
        assertEquals("Nada Kolibri Lima", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, this.host.audioService.getState());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        open();
        tapRow(2);
        SeekBar bar = this.screen.findViewById(R.id.seekbar);
        // fromUser true marks the change as a user's drag rather than a progress update.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        this.host.run();
        assertTrue(this.host.audioService.getPosition() >= 2500);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        open();
        tapRow(0);
        waitMillis(1000);
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, this.host.audioService.getState());
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
        // Stopping also resets the shown position to the start.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void goToCurrentTrackFromTheMenu() throws Exception {
        open();
        menu(R.id.goto_current_track);
        // Nothing has played yet, so there is no current track to go to.
        assertEquals(this.screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatAreKeptAfterReopening() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(this.screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        // One tap on the repeat indicator repeats the current song; the menu item then sets
        // repeat-all.
        assertEquals(this.screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);

        reopen();
        Menu options = ((Toolbar) this.screen.findViewById(R.id.toolbar)).getMenu();
        // Called directly because the test never opens the menu; it sets the check marks from the
        // restored modes.
        this.screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        tapRow(0);
        // The service's modes are checked after a tap starts playback on the reopened screen.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.host.audioService.getShuffleMode());
    }

    @Test
    public void shareSaysWhatIsPlayingOrNamesTheApp() throws Exception {
        open();
        menu(R.id.share);
        // With nothing playing, the text names the app instead of a track.
        assertEquals("Listening to Kumpulan Suara Burung Offline", sharedText());

        tapRow(1);
        menu(R.id.share);
        assertEquals("Listening to Nada Kolibri Dua", sharedText());
    }

    @Test
    public void theScreenHoldsTheCacheServiceToItsOwnFileWhileShown() {
        this.controller = Robolectric.buildActivity(Audio209690.class).setup();
        String loaded = null;
        // Reads the start requests before the host runs them, to see which cache file the loader
        // is told to use.
        for (Intent started; (started = shadowOf(this.controller.get()).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(AudioCacheLoader.class.getName())) {
                loaded = started.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FILENAME");
            }
        }
        assertEquals("Audio209690_cache.dat", loaded);
        this.controller.pause().stop();
        // Stopping unbinds two service connections, so the cache service is held only while the
        // screen is shown.
        assertEquals(2, shadowOf(this.controller.get().getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void nextWithoutAPlaylistShowsAnError() {
        // There is no host.run here, so the playlist is never loaded when Next is pressed.
        this.screen = Robolectric.buildActivity(Audio209690.class).setup().get();
        this.screen.findViewById(R.id.next).performClick();
        assertEquals(this.screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFinishedTrackMovesOnByTheRepeatMode() throws Exception {
        open();
        tapRow(4);
        // Four seconds outlast the last track, so its end is reached.
        waitMillis(4000);
        this.host.run();
        // With no repeat mode, the end of the last track stops the player.
        assertEquals(AudioService.PlayerState.Stopped, this.host.audioService.getState());

        click(R.id.indicator_repeat);
        tapRow(4);
        waitMillis(4000);
        this.host.run();
        // Repeating the current song plays the same track again.
        assertEquals(AudioService.PlayerState.Playing, this.host.audioService.getState());
        assertEquals("Nada Kolibri Lima", text(R.id.track_title));

        click(R.id.indicator_repeat);
        waitMillis(4000);
        this.host.run();
        // A second tap switches to a mode that continues past the last track to the first.
        assertEquals("Nada Kolibri Satu", text(R.id.track_title));
    }
}
