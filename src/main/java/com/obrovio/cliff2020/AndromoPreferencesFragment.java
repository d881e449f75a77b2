/*
 * Preference fragment that adds no preferences, so it shows an empty settings list.
 */
package com.obrovio.cliff2020;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
