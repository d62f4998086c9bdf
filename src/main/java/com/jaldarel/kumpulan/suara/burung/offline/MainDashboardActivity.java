/*
 * Builds the list from dashboard_titles and, on a click, opens the class name at the same position
 * in dashboard_classes through openEntry, so the two arrays must have the same order and length.
 * Choosing the settings item opens SettingsActivity; every other menu item goes to the base class.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the dashboard's entries from resources and opens the one chosen. */
public class MainDashboardActivity extends ActionBarListDashboardActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dashboard_titles)));
        // The activity itself is the click listener, so taps arrive in onItemClick below.
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position indexes dashboard_classes directly, so title N always opens class N.
        openEntry(getResources().getStringArray(R.array.dashboard_classes)[position]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
