/*
 * Shows the settings screen by placing an AndromoPreferencesFragment as the whole content of an
 * app-compat activity.
 */
package com.galbetra.FelizCumpleHermana;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts AndromoPreferencesFragment; opened from the options menu.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the fragment it
        // already holds, and replacing again would build a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AndromoPreferencesFragment())
                    .commit();
        }
    }
}
