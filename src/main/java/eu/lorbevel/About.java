/*
 * Builds the about dialog: the message combines the installed version name, a contact line and a
 * website line, all taken from the settings_url preference with different fallbacks per use. The
 * dialog has an OK button that only dismisses it and a Website button that opens the stored host
 * over https in a browser. The text is assembled on each onCreateDialog call, so it reflects the
 * current preference value.
 */
package eu.lorbevel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

public class About extends DialogFragment {

    private String TAG = About.class.getSimpleName();
    private String version;


    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get app version
        String versionName = null;
        // A failed package lookup is only logged at debug level; versionName then stays null and
        // the string concatenation below still runs with it.
        try {
            final String packageName = getContext().getPackageName();
            versionName = getContext().getApplicationContext().getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, e.toString());
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String aboutMessage = "Drivepage app v" + versionName + "\nCopyright © 2024 Drivepage\n\nContact: info@" + preferences.getString(getString(R.string.settings_url), "drivepage.example").replace("www.","") + "\n\n" + getResources().getString(R.string.visit_us_at) + ": " + preferences.getString(getString(R.string.settings_url), "our website");
        // The extra telephone line is added only when the stored url equals one specific host,
        // ignoring case; the fallback "our website" never matches it.
        if (preferences.getString(getString(R.string.settings_url), "our website").equalsIgnoreCase("www.drivepage-uk.example")) {
            aboutMessage += "\n\ntel.: +31(0)70-5550100";
        }
        builder.setMessage(aboutMessage)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // nothing to do here at the moment
                    }
                });
        builder.setMessage(aboutMessage)
                .setNegativeButton("Website", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String url = "https://" + preferences.getString(getString(R.string.settings_url), "www.drivepage.example");
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
