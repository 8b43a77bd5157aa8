/*
 * Shows a web page for a pair of model and uitvoering keys in a WebView, and holds the screen
 * orientation fixed while the fragment is attached. The keys are static and are set through
 * setModelKey and setUitvoeringKey before the view is created; onViewCreated builds the URL from
 * them and the stored host setting and loads it. A WebViewClient intercepts every link: techdata,
 * review and forum schemes push Uitvoering, AutotestTekst or Forum fragments onto the back stack,
 * and any other link is ignored. onAttach locks the orientation, and onDestroyView and onDetach
 * both allow sensor rotation again.
 */
package eu.lorbevel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import eu.lorbevel.utilities.NetworkUtils;

/**
 * A simple {@link Fragment} subclass.
 */
public class Value extends Fragment {

    private OnFragmentInteractionListener mListener;
    private WebView mWebview;

    /**
     * Static, so the keys belong to the class: every Value instance reads the last values set,
     * even when the setters are called through an instance, as in Uitvoering.
     */
    private static int modelKey;
    private static int uitvoeringKey;

    private static final String TAG = "Value";
    private Context mContext;

    public Value() {
        // Required empty public constructor
    }

    public static void setModelKey(int key) {
        modelKey = key;
    }

    public static void setUitvoeringKey(int key) {
        uitvoeringKey = key;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // NOSENSOR ignores the rotation sensor while this screen is attached; onDestroyView and
        // onDetach switch back to SENSOR.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String baseURL = sharedPreferences.getString(getString(R.string.settings_url), "www.lorbevel.nl");
        mWebview = getView().findViewById(R.id.autotest_webview);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setDefaultFontSize(getResources().getInteger(R.integer.webview_font_size));
        mWebview.loadUrl("https://" + baseURL +"/mobiel/Android/dagwaarde.php?mok=" + modelKey + "&uk=" + uitvoeringKey);
        mWebview.setWebViewClient(new WebViewClient(){
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // Clears only the in-memory cache after each page, the same as in Uitvoering.
                view.clearCache(false);
            }

            // Custom URL schemes in the page open the matching screen in the app
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("techdata://")) {
                    // A URL with no digits, or a number too large for an int, gives key 0 and
                    // nothing opens, here and in the branches below.
                    int key = NetworkUtils.linkKey(url);
                    // Opens the technical data screen of that key.
                    if (key > 0) {
                        Uitvoering uitvoering = new Uitvoering();
                        uitvoering.setUitvoeringKey(key);

                        // The new screen is added over this one with a back stack entry, so Back
                        // returns here; the review and forum links below use the same pattern.
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.add(R.id.main_container, uitvoering);
                        ft.addToBackStack("uitvoering");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        ft.commit();
                    }

                } else
                if (url.startsWith("review://")) {
                    int key = NetworkUtils.linkKey(url);
                    if (key > 0) {
                        AutotestTekst autotest = new AutotestTekst();
                        autotest.setTekstKey(key);

                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.add(R.id.main_container, autotest);
                        ft.addToBackStack("review");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        ft.commit();
                    }
                } else if (url.startsWith("forum://")) {
                    int key = NetworkUtils.linkKey(url);
                    if (key > 0) {
                        Forum forum = new Forum();
                        forum.setModelKey(key);

                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.add(R.id.main_container, forum);
                        ft.addToBackStack("forum");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        ft.commit();
                    }
                }
                // Returns true for every URL, so the WebView never follows a link by itself, and
                // unmatched links, https ones included, do nothing here.
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.autotest_tekst, container, false);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onDestroyView runs before onDetach, so rotation is allowed again as soon as the view is
        // gone; onDetach then sets the same orientation again.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
