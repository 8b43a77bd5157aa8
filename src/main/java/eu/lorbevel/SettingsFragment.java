/*
 * Shows the app's preference screen, filled from the settings_visualizer XML resource.
 */
package eu.lorbevel;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings_visualizer);
    }
}
