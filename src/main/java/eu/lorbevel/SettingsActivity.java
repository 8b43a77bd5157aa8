/*
 * Hosts SettingsFragment as the activity's whole content, adding it only on a first creation
 * because a recreated activity gets its fragment back from the fragment manager.
 */
package eu.lorbevel;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows SettingsFragment: the site and the high-quality switch.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
