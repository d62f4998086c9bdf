/*
 * Shows the preferences fragment in the settings layout, with the settings title on the toolbar.
 * The fragment is added only on a first create, because after a recreate the fragment manager
 * restores it. Its parent screens come from activity_000_classes. The parent counts as reachable
 * when ActivityChecker says so for "material".
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.os.Bundle;

/** The settings screen, reached from the dashboard's options menu. */
public class SettingsActivity extends AndromoActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.settings);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new AndromoPreferencesFragment()).commit();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.settings);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return new ActivityChecker().isReachable(this, "material");
    }
}
