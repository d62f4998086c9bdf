package com.jaldarel.kumpulan.suara.burung.offline;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {


    /**
     * Loads the app's settings; the method is final, so no subclass can add behaviour here.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
    }

}
