/*
 * Hosts a single preference fragment that fills the activity's content area, with its preferences
 * inflated from the settings XML resource.
 */
package com.rennelin.remixlampung;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The settings screen: whether the launcher grid adapts its columns to the screen's width.
 */
public class SettingsActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a first start: after a recreation the fragment manager restores the fragment
        // itself, and replacing it again would rebuild it for nothing.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // rootKey lets the fragment show a sub-screen of the XML when one is asked for.
            setPreferencesFromResource(R.xml.settings, rootKey);
        }
    }
}
