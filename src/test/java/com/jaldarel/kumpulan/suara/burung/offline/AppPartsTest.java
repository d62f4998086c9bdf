/*
 * Checks app pieces that sit outside any one sound screen: the Glide setup, the dashboard header's
 * sizing, opening a dashboard entry, the interstitial's pending-action modes, and a settings value
 * reaching a sound screen. Each test builds its own activities, and only the last one needs an
 * AppHost for the screen's services.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.widget.ListView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {

    @Test
    public void glideBuiltForTheAppPrefersArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide keeps the chosen decode format in a private field, so the test reads it by
        // reflection.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void dashboardHeaderKeepsItsAspectRatioAtFullWidth() {
        MainDashboardActivity dashboard = Robolectric.buildActivity(MainDashboardActivity.class).setup().visible().get();
        AspectRatioImageView header = dashboard.findViewById(R.id.header_image);
        Drawable picture = header.getDrawable();
        assertEquals(dashboard.findViewById(R.id.dashboard).getWidth(), header.getWidth());
        // The height follows the picture's proportions with integer division: a 720 px wide header
        // showing a 1200 by 600 picture must be 360 px tall.
        assertEquals(header.getWidth() * picture.getIntrinsicHeight() / picture.getIntrinsicWidth(), header.getHeight());
    }

    @Test
    public void dashboardEntryOpensOnceThroughTheInterstitial() {
        MainDashboardActivity dashboard = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        ListView list = dashboard.findViewById(R.id.list);
        // Position 7 is the dashboard entry that leads to Audio209690; the id argument repeats the
        // position.
        list.performItemClick(null, 7, 7);
        ShadowActivity shadow = shadowOf(dashboard);
        assertEquals(Audio209690.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // A null second start shows that the tap opened the screen exactly once.
        assertNull(shadow.getNextStartedActivity());

        final int[] runs = new int[1];
        Runnable action = new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        };
        // Run before the ad: not run a second time when no ad is shown
        assertFalse(new AdNetworkInterstitial(PendingActionMode.BEFORE_AD).show(dashboard, action));
        assertEquals(1, runs[0]);
        // Waiting for the ad to close: run at once, since there is no ad
        assertFalse(new AdNetworkInterstitial(PendingActionMode.ON_CLOSE).show(dashboard, action));
        assertEquals(2, runs[0]);
    }

    @Test
    public void playerTypeChosenInSettingsIsReadByASoundScreen() throws Exception {
        MainDashboardActivity dashboard = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        // Opens settings as a user would, so the test uses the intent the dashboard really sends.
        shadowOf(dashboard).clickMenuItem(R.id.settings);
        Intent settingsIntent = shadowOf(dashboard).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        // Idling lets the fragment transaction commit before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AndromoPreferencesFragment fragment = (AndromoPreferencesFragment)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        ListPreference playerType = (ListPreference) fragment.findPreference(PodcastPreferences.KEY_PLAYER_TYPE);
        // setValue persists the choice to shared preferences, where the new screen can read it
        // when it is created.
        playerType.setValue(PlayerType.DOWNLOAD.name());

        // Created only for what its constructor sets up: the track lengths and service binds the
        // sound screen needs when it starts.
        new AppHost();
        Audio209690 screen = Robolectric.buildActivity(Audio209690.class).setup().get();
        // playerType is private, so the screen's choice is read by reflection.
        Field read = Audio209690.class.getDeclaredField("playerType");
        read.setAccessible(true);
        assertEquals(PlayerType.DOWNLOAD, read.get(screen));
    }
}
