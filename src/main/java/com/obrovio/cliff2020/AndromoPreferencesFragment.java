package com.obrovio.cliff2020;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * The override is empty, so this fragment adds nothing beyond what the base class sets up.
     */
    @Override
    public final void a() {
    }
}
