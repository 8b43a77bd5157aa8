/*
 * Dialog that shows a web page for one plate. setKenteken must be called before show, and the
 * value is written to the saved state so a recreated dialog still has it. onCreateView turns
 * JavaScript off in its WebView and loads the plate page with the plate in the k parameter.
 */
package eu.lorbevel;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

public class KentekenShow extends DialogFragment {

    private String kenteken;
    private WebView mWebview;

    private String TAG = "KentekenShow";
    private static final String KENTEKEN = "kenteken";

    public void setKenteken(String kenteken) {
        this.kenteken = kenteken;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KENTEKEN, kenteken);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dialog recreated after rotation gets its plate back from the saved state.
        if (savedInstanceState != null) {
            // A recreated instance gets no setter call, so after a restart this is the only source
            // of the plate.
            kenteken = savedInstanceState.getString(KENTEKEN);
        }

        View v = inflater.inflate(R.layout.kenteken, container);
        mWebview = v.findViewById(R.id.kenteken_webview);
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(false);
        // Always uses the fixed host, not the domain from settings; the plate is URL-encoded.
        mWebview.loadUrl("https://www.carmag-nl.example/mobiel/Android/kenteken.php?k=" + Uri.encode(kenteken));
        return v;
    }
}
