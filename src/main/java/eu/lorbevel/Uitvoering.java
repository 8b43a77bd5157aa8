/*
 * Shows a web page of technical data for one uitvoering key in a WebView and turns the links in
 * that page into app navigation. The host code sets the key with setUitvoeringKey before the view
 * exists. onViewCreated then builds the page URL from the stored host setting, the key, the app's
 * version code and the screen width, and loads it. A WebViewClient hides the WebView and shows a
 * toast on main-frame or SSL errors, and it intercepts every link. Custom schemes push Dealer,
 * AutotestTekst, Forum, Occasion or Value fragments onto the back stack or start the Video
 * activity, and https links open outside the app.
 */
package eu.lorbevel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import eu.lorbevel.utilities.NetworkUtils;

/**
 * A simple {@link Fragment} subclass.
 */
public class Uitvoering extends Fragment {

    private OnFragmentInteractionListener mListener;
    private WebView mWebview;

    /**
     * The version of this instance.
     */
    private int uitvoeringKey;

    private static final String TAG = "Uitvoering";

    public Uitvoering() {
        // Required empty public constructor
    }

    /**
     * Must be called before the view is created, because onViewCreated puts this key into the page
     * URL; value links also pass it on to the Value screen.
     */
    public void setUitvoeringKey(int uitvoeringKey) {
        this.uitvoeringKey = uitvoeringKey;
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Sets the night mode for the whole app, not only for this fragment, so that it follows
        // the system setting; it is called before super.onCreate.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        super.onCreate(savedInstanceState);

    }



    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Read here for the host name in the page URL below; when the setting is absent, the
        // default host is used.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mWebview = getView().findViewById(R.id.autotest_webview);
        mWebview.setVisibility(View.VISIBLE);

        mWebview.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Hide the half-loaded page and show only the toast, when the page itself failed;
                // a failing sub-resource such as an image leaves the page shown.
                if (request.isForMainFrame()) {
                    mWebview.setVisibility(View.INVISIBLE);
                    Toast toast = Toast.makeText(getActivity(), getString(R.string.error_loading_data), Toast.LENGTH_LONG);
                    toast.show();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error, whether for the page or for a sub-resource, hides the whole
                // WebView and shows the same toast as a failed page.
                mWebview.setVisibility(View.INVISIBLE);
                Toast toast = Toast.makeText(getActivity(), getString(R.string.error_loading_data), Toast.LENGTH_LONG);
                toast.show();
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // With false, only the in-memory resource cache is cleared after each page load
                // and disk files stay; this cache is shared by all WebViews of the app.
                view.clearCache(false);
            }

            // Custom URL schemes in the page open the matching screen in the app
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The schemes are tested in turn and only the first matching prefix is handled; a
                // link key of 0 or less opens nothing.
                if (url.startsWith("DUMMY-REMOVE_ME-dealer://")) {
                    int key = NetworkUtils.linkKey(url);
                    // Zero means no screen to open, as for a URL with no digits at all or a
                    // number too large for an int.
                    if (key > 0) {
                        Dealer dealer = new Dealer();
                        dealer.setMerkKey(key);

                        // The new screen is added on top of this one in main_container instead of
                        // replacing it, and the back stack entry lets Back remove it again; the
                        // branches below repeat the same transaction pattern.
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.add(R.id.main_container, dealer);
                        ft.addToBackStack("dealer");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        ft.commit();

                    }

                }
                else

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
                }
                else
                if (url.startsWith("video://")) {
                    String youtubeKey = url.replaceAll("video://", "");

                    Intent videoIntent = new Intent(Uitvoering.this.getActivity(), Video.class);
                    videoIntent.putExtra(MainActivity.YOUTUBE_KEY, youtubeKey);
                    startActivity(videoIntent);
                }
                else

                if (url.startsWith("forum://")) {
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
                else
                if (url.startsWith("occasion://")) {
                    int key = NetworkUtils.linkKey(url);
                    if (key > 0) {
                        Occasion occasion = new Occasion();
                        occasion.setModelKey(key);

                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.add(R.id.main_container, occasion);
                        ft.addToBackStack("occasion");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        ft.commit();
                    }
                }
                else
                if (url.startsWith("value://")) {
                    int key = NetworkUtils.linkKey(url);
                    if (key > 0) {
                        Value value = new Value();
                        value.setModelKey(key);
                        // The value screen gets two keys: the key from the link as its model key,
                        // and this screen's own uitvoering key.
                        value.setUitvoeringKey(uitvoeringKey);

                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.add(R.id.main_container, value);
                        ft.addToBackStack("value");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        ft.commit();
                    }
                }
                else
                if (url.startsWith("https://")) {
                    // Plain https links leave the app for whatever activity handles ACTION_VIEW
                    // for that URL.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                // Returning true for every URL stops the WebView from navigating by itself, so
                // links with any other scheme are ignored.
                return true;
            }
        });

        // Stays 0 if the package lookup fails, and 0 is then sent as the version in the URL.
        int appVersion = 0;
        try {
            String packageName = getContext().getPackageName();
            PackageInfo packageInfo = getContext().getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
            appVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenHeight = metrics.heightPixels;
        // Width in density-independent pixels: for example, 1080 pixels at density 2.625 gives
        // 411, since the int cast drops the fraction.
        int screenWidth = (int) (metrics.widthPixels / metrics.density);

        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.loadUrl("https://" + sharedPreferences.getString(getString(R.string.settings_url), "www.lorbevel.nl")+"/mobiel/Android/techniek.php?uk="
                + uitvoeringKey + "&v=" + appVersion + "&w=" + screenWidth);

        mWebview.getSettings().setDefaultFontSize(getResources().getInteger(R.integer.webview_font_size));

    }


    /**
     * Uses the autotest_tekst layout, and onViewCreated looks up its autotest_webview.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.autotest_tekst, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
