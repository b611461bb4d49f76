/*
 * Preferences screen that builds its whole preference tree from the one_signal_preferences XML
 * resource and ignores rootKey.
 */
package com.galbetra.FelizCumpleHermana;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
        this.addPreferencesFromResource(R.xml.one_signal_preferences);
    }
}
