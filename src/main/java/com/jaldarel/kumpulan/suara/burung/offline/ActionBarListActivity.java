/*
 * Abstract base that combines the app's activity base with list item-click handling.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements
        AdapterView.OnItemClickListener {

}
