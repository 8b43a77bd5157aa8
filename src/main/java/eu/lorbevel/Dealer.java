/*
 * Shows a brand's dealer page from the configured site in a WebView, reusing the review layout and
 * Forum.loadPage. merkKey must be set through setMerkKey before the view is created, since it
 * fills the mek query.
 */
package eu.lorbevel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * The dealers of a brand in a WebView.
 */
public class Dealer extends Fragment {

    private int merkKey;

    public void setMerkKey(int merkKey) {
        this.merkKey = merkKey;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.autotest_tekst, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Forum.loadPage(this, view, "/mobiel/Android/dealer.php?mek=" + merkKey);
    }
}
