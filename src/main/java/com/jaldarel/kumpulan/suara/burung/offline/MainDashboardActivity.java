package com.jaldarel.kumpulan.suara.burung.offline;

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
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openEntry(getResources().getStringArray(R.array.dashboard_classes)[position]);
    }
}
