/*
 * Gives every screen the same onCreate. The subclass's setContentView hook runs first. If the
 * toolbar is enabled and found in the layout, it becomes the support action bar. The up arrow is
 * shown only when isParentReachable says so, and the theme's primary color goes to
 * onToolbarSwatchReady. A press on that arrow is handled in onOptionsItemSelected, which starts
 * the first parent class by name. Subclasses steer this by overriding the protected hooks, whose
 * defaults here turn the toolbar on and up navigation off.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view through the setContentView() hook, sets up the
 * toolbar as the action bar, and navigates up to the parent activity.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent activity is there to go up to. */
    public static class ActivityChecker {
        public boolean isReachable(AndromoActivity activity, String style) {
            // Only the first parent name counts. An empty array or an empty first name gives false
            // before the package manager is asked; otherwise the parent is reachable when an
            // activity of that class resolves in this package.
            String[] parents = activity.getParentClassNamesArray();
            return parents != null && parents.length > 0 && parents[0].length() > 0
                    && activity.getPackageManager().resolveActivity(
                            new Intent().setComponent(new ComponentName(activity, parents[0])), 0) != null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, since the toolbar lives in the layout this hook sets.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        TypedValue primary = new TypedValue();
        boolean hasPrimary = getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // The swatch is always -1 here, and the primary color is -1 too when the theme does not
        // define colorPrimary.
        onToolbarSwatchReady(-1, hasPrimary ? primary.data : -1);
    }

    protected abstract void setContentView();

    public void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /** Adds the items every screen shares; the dashboard passes true to get the settings entry. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSettings) {
        if (showSettings) {
            menu.add(Menu.NONE, R.id.settings, Menu.CATEGORY_SECONDARY, R.string.settings);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // isParentReachable also gates this branch, so with its default of false the home press
        // falls through to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent().setComponent(new ComponentName(this, getParentClassNamesArray()[0]));
            // CLEAR_TOP brings back a parent already in the task and closes the screens above it,
            // and finish() then removes this screen as well.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }
}
