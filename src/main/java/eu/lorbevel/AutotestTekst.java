/*
 * Displays one review's HTML page in a WebView, keyed by the tekst key the caller sets before the
 * view is created. If the cache directory already holds "<key>.html", that file is loaded from
 * disk and nothing else happens. Otherwise NieuwsTekst.DownloadFileFromURL is started with the app
 * database, the WebView and the key. It fetches the review zip from the site stored in
 * preferences, with the app version code and a picture width in the query.
 */
package eu.lorbevel;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import eu.lorbevel.data.LorbevelDbHelper;

import java.io.File;

/**
 * Shows one review as local HTML in a WebView. As NieuwsTekst does for news, the review's zip is
 * downloaded and unpacked into the cache directory the first time, as "<tekstKey>.html".
 */
public class AutotestTekst extends Fragment {

    /**
     * Must be set through setTekstKey before onViewCreated runs, because it names both the cached
     * file and the requested zip.
     */
    private int tekstKey;

    public void setTekstKey(int tekstKey) {
        this.tekstKey = tekstKey;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.autotest_tekst, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        WebView webview = view.findViewById(R.id.autotest_webview);
        webview.getSettings().setDefaultFontSize(getResources().getInteger(R.integer.webview_font_size));
        webview.getSettings().setAllowFileAccess(true);

        File tekstFile = new File(getContext().getCacheDir(), tekstKey + ".html");
        // A page unpacked on an earlier visit is reused, so the download runs only once per key.
        if (tekstFile.exists()) {
            webview.loadUrl("file://" + tekstFile.getPath());
            return;
        }
        // The pictures are asked at the screen width, halved unless high quality is enabled.
        int width = getResources().getDisplayMetrics().widthPixels;
        // Example: a screen 1080 pixels wide asks for w=540, or w=1080 with high quality on.
        if (!sharedPreferences.getBoolean("high_quality", false)) width /= 2;
        int versionCode = 0;
        try {
            // If the package lookup fails, versionCode stays 0 and the request carries v=0.
            versionCode = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // The key goes both into the tk query and, as a string, into the task's second argument.
        new NieuwsTekst.DownloadFileFromURL(getContext(), new LorbevelDbHelper(getActivity()).getWritableDatabase(),
                webview, null, null, tekstKey).execute("https://"
                + sharedPreferences.getString(getString(R.string.settings_url), "www.lorbevel.nl")
                + "/mobiel/Android/zip_tekst.php?tk=" + tekstKey + "&v=" + versionCode + "&w=" + width, String.valueOf(tekstKey));
    }
}
