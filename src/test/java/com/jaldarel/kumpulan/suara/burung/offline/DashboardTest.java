/*
 * Checks the main dashboard under Robolectric: the custom application is in use, the list shows
 * fifteen entries from the first bird screen to the store entry, and tapping the store entry
 * starts a view intent. The store test runs twice on one activity. The first run has no handler
 * for the market link, so the web store address is expected. The second run adds a fake resolver
 * entry, so the market link is expected. A last check covers how the package id is cut from a
 * store sub-link.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void startShowsEveryEntry() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        MainDashboardActivity dashboard = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        ListView list = dashboard.findViewById(R.id.list);
        // Fifteen rows means positions 0 to 14, and the store entry is expected last, at 14; the
        // click tests below depend on that position.
        assertEquals(15, list.getAdapter().getCount());
        assertEquals("Suara Kenari", list.getAdapter().getItem(0));
        assertEquals(dashboard.getString(R.string.Market143874_activity_title), list.getAdapter().getItem(14));
    }

    @Test
    public void storeEntryOpensTheMarketOrElseTheWebPage() {
        MainDashboardActivity dashboard = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        ListView list = dashboard.findViewById(R.id.list);
        String link = dashboard.getString(R.string.Market143874_sublink);

        // No activity is registered for the market scheme yet, so the dashboard is expected to
        // fall back to the web store page built from the same sub-link.
        list.performItemClick(null, 14, 14);
        // The main looper is drained so work posted by the click handler runs before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(dashboard.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("http://play.google.com/store/apps/" + link), web.getData());

        // A resolver entry registered for exactly the market intent makes the package manager
        // report a handler, so the second click should use the market link.
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "store.app";
        market.activityInfo.name = "Store";
        shadowOf(dashboard.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + link)), market);
        list.performItemClick(null, 14, 14);
        Intent opened = shadowOf(dashboard.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("market://" + link), opened.getData());
    }

    @Test
    public void storeLinkIdIsTakenFromTheSubLink() {
        // The id is the text after "id=". A sub-link without that parameter is expected to give an
        // empty string, not null.
        assertEquals("a.b", MarketUtils.extractPackageId("details?id=a.b"));
        assertEquals("", MarketUtils.extractPackageId("developer?name=x"));
    }
}
