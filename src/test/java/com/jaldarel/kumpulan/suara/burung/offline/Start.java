/*
 * Runs the app headless under Robolectric and reports what a user would see. It builds the
 * dashboard, opens the entry named by the "entry" system property, taps the row named by "tap",
 * then prints every visible text and draws the window to target/screen.png. NATIVE graphics mode
 * makes the drawing produce real pixels, and the qualifiers fix the screen at 360 × 640 dp at
 * xhdpi. One AppHost carries the services from the dashboard into the opened screen.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the app and its dashboard in Robolectric, opens the
 * entry named by -Dentry, taps the track named by -Dtap (plays it for a second), prints the texts
 * on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Activity activity = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        idle();
        // An empty or absent property stays on the dashboard and prints it.
        String entry = System.getProperty("entry", "");
        if (!entry.isEmpty()) {
            ListView list = activity.findViewById(R.id.list);
            String[] titles = activity.getResources().getStringArray(R.array.dashboard_titles);
            for (int i = 0; i < titles.length; i++) {
                // Titles match without regard to case. Every matching entry is clicked.
                if (titles[i].equalsIgnoreCase(entry)) {
                    list.performItemClick(null, i, i);
                }
            }
            idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // An intent without a component cannot be built as an activity, so only its action and
            // data are printed, and the dashboard stays the screen that is reported.
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> screen =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(screen, next).setup().get();
                host.run();
                // An empty "tap" property leaves the screen as it opened.
                tap(activity, System.getProperty("tap", ""), host);
            } else if (next != null) {
                System.out.println("Started: " + next.getAction() + " " + next.getData());
            }
        }
        View root = activity.getWindow().getDecorView().getRootView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(root);
        // The bitmap takes the decor view's laid-out size; at xhdpi, 360 × 640 dp comes to 720 ×
        // 1280 px.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory. If target does not exist, opening the
        // stream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void tap(Activity activity, String title, AppHost host) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows currently attached are searched, so a track scrolled out of view cannot be
        // tapped. A missing RecyclerView or an empty title makes the loop do nothing.
        for (int i = 0; list != null && !title.isEmpty() && i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.row_title);
            if (row != null && title.equalsIgnoreCase(row.getText().toString())) {
                list.getChildAt(i).performClick();
                host.run();
                // Advances the main looper by one second so the track plays for that long.
                // host.run() before and after handles work started at play time and during it.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                host.run();
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View view) {
        // An invisible or gone view and all its children are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // A ListView's children are not descended into, so its visible rows are not printed a
        // second time.
        if (view instanceof ListView) {
            // Every entry, the ones scrolled off the screen too
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                // Prints each item's toString(), not its row view's text.
                System.out.println("  " + list.getItemAtPosition(i));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
