package eu.lorbevel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

/**
 * The forum page of a model, and of a review when a tekst key is set, in a WebView.
 */
public class Forum extends Fragment {

    /**
     * Static, so NieuwsTekst can set them on the class; the last keys set win.
     */
    private static int modelKey;
    /**
     * Both keys are 0 until set. They keep their last value for every later Forum, because nothing
     * here resets them.
     */
    private static int tekstKey;

    public static void setModelKey(int key) {
        modelKey = key;
    }

    public static void setTekstKey(int key) {
        tekstKey = key;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.autotest_tekst, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The model forum is asked with tk=0 when no review key was set.
        loadPage(this, view, "/mobiel/Android/forum.php?mok=" + modelKey + "&tk=" + tekstKey);
    }

    /**
     * Loads the site's page at path into the fragment's WebView (layout autotest_tekst).
     */
    static void loadPage(Fragment fragment, View view, String path) {
        WebView webview = view.findViewById(R.id.autotest_webview);
        // JavaScript is on for these site pages. AutotestTekst loads only local files and leaves
        // it off.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDefaultFontSize(fragment.getResources().getInteger(R.integer.webview_font_size));
        // The host is read from the settings on each load, so a changed site applies to the next
        // page opened.
        webview.loadUrl("https://" + PreferenceManager.getDefaultSharedPreferences(fragment.getContext())
                .getString(fragment.getString(R.string.settings_url), "www.lorbevel.nl") + path);
    }
}
