package com.jaldarel.kumpulan.suara.burung.offline;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {


    /**
     * The body is empty and the method is final, so no subclass can add behaviour here.
     */
    @Override
    public final void a() {
    }

}
