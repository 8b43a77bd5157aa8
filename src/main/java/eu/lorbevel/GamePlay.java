/*
 * Shows one web game inside a WebView, chosen by a static game key that must be set before the
 * view is created. onViewCreated reads the host from the settings and converts the screen size
 * from pixels to density-independent units. It halves that size unless high_quality is on, then
 * picks a game page by key and passes width and height in the query. Screen rotation is locked
 * while the fragment is attached and released when its view is destroyed or it detaches. A load
 * error hides the WebView and shows a toast.
 */
package eu.lorbevel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

public class GamePlay extends Fragment {

    private static final String TAG = "GamePlay";

    private Context mContext;

    private OnFragmentInteractionListener mListener;

    private WebView mWebview;

    /**
     * Static, so one key is shared by every instance of this class; with no key set it stays 0 and
     * the fallback game.php?gk=0 page loads.
     */
    private static int gameKey;


    /**
     * Assigns the static field through this, so the last call made before a view is built decides
     * which game that view loads.
     */
    public void setGameKey(int gameKey) {
        this.gameKey = gameKey;
    }

    // Required empty public constructor
    public GamePlay() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // NOSENSOR keeps the screen from rotating with the device while a game runs; onDestroyView
        // and onDetach set SENSOR back.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The default host is used only when nothing is stored under settings_url.
        String domain = sharedPreferences.getString(getString(R.string.settings_url), "www.carmag-nl.example");

        //We need to know the size of the screen
    float pxWidth;
    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    Point size = new Point();

    display.getSize(size);
    final float scale = getContext().getResources().getDisplayMetrics().density;
    // Dividing by density gives dp, so a 1080 x 1920 screen at density 3.0 becomes 360 x 640.
    pxWidth = size.x / scale;
    float pxHeight = size.y / scale;

   // Without high_quality both sizes are halved, so the example above is sent as 180 x 320.
   if (!sharedPreferences.getBoolean("high_quality", false)) {
        pxWidth /= 2;
        pxHeight /=2;

    }

    mWebview = getView().findViewById(R.id.autotest_webview);
    mWebview.setWebChromeClient(new WebChromeClient());
    mWebview.getSettings().setJavaScriptEnabled(false);
        mWebview.getSettings().setDefaultFontSize(getResources().getInteger(R.integer.webview_font_size));

        mWebview.setHorizontalScrollBarEnabled(false);
        mWebview.setVerticalScrollBarEnabled(false);
        // The cache is cleared before loading, LOAD_NO_CACHE is set below, and each finished page
        // clears it again, so every game page is fetched from the host.
        mWebview.clearCache(true);

        mWebview.getSettings().setDomStorageEnabled(true);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // This setting exists from API 21 on; older devices still get the games, with a warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebview, false);

        // Game keys: 6 and 10 exotics, 9 flash, 5 trivia, 17 price, 16 memory, 7 garage
        if (gameKey == 6 || gameKey == 10){
            // The (int) casts truncate, so 180.5 would be sent as 180; keys 6 and 10 share this
            // page, so the key also goes along as gk.
            mWebview.loadUrl("https://"+domain+"/mobiel/Android/game_exotica.php?gk="+gameKey+"&w="+(int) pxWidth+"&h="+(int)pxHeight);

        }else if (gameKey == 9) {
            // Below API 21 the toast only warns; the page still loads.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                Toast.makeText(getActivity(), getString(R.string.api_too_old_for_game), Toast.LENGTH_LONG).show();

             mWebview.loadUrl("https://"+domain+"/mobiel/Android/game_flash.php?w=" + (int) pxWidth + "&h=" + (int) pxHeight);

        } else if (gameKey == 5) {

        mWebview.loadUrl("https://"+domain+"/mobiel/Android/game_trivia.php?w="+(int) pxWidth+"&h="+(int)pxHeight);

        } else if(gameKey == 17 ){

            // Doubling undoes the halving above, so the price, memory and garage pages always get
            // the full dp size, 360 x 640 in the example, whatever high_quality says.
            if (!sharedPreferences.getBoolean("high_quality", false)) {
                pxWidth *= 2;
                pxHeight *=2;
            }
            mWebview.loadUrl("https://"+domain+"/mobiel/Android/game_price.php?w="+(int) pxWidth+"&h="+(int)pxHeight);

        } else if(gameKey == 16){
            if (!sharedPreferences.getBoolean("high_quality", false)) {
                pxWidth *= 2;
                pxHeight *=2;
            }
            mWebview.loadUrl("https://"+domain+"/mobiel/Android/game_memory.php?w="+(int) pxWidth+"&h="+(int)pxHeight);

        } else if(gameKey == 7){

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                Toast.makeText(getActivity(), getString(R.string.api_too_old_for_game), Toast.LENGTH_LONG).show();

            if (!sharedPreferences.getBoolean("high_quality", false)) {
                pxWidth *= 2;
                pxHeight *=2;
            }
            // The garage page may open windows from JavaScript without a user tap.
            mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            mWebview.getSettings().setDomStorageEnabled(true);
            mWebview.loadUrl("https://"+domain+"/mobiel/Android/game_garage.php?w="+(int) pxWidth+"&h="+(int)pxHeight);

        } else {
            // Any key not handled above, including 0, goes to the generic page with the key as gk.
            mWebview.loadUrl("https://"+domain+"/mobiel/Android/game.php?gk="+gameKey+"&w="+(int) pxWidth+"&h="+(int)pxHeight);

        }

        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Clears again after every page, so nothing cached carries over to the next load.
                view.clearCache(true);
            }

@Override
public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The description follows the fixed text directly, and the WebView is hidden so the failed
        // page is not left on screen.
        Toast.makeText(getActivity(), "Error loading page"+ description, Toast.LENGTH_LONG).show();
    mWebview.setVisibility(View.INVISIBLE);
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
        // Same reset as in onDetach; it runs when only the view is torn down, so rotation comes
        // back even while the fragment stays attached.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
