/*
 * Shows the preference screen inflated from the preferences XML resource, whose values
 * PreferenceActivity keeps in the default shared preferences.
 */
package com.quaronex.runescapetimers.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.quaronex.runescapetimers.R;

/**
 * The preferences that SettingsProvider reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
