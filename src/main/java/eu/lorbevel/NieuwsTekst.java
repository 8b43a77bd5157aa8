/*
 * Shows one news article in a WebView. The article is downloaded once as a zip, unpacked into the
 * app cache directory as <key>.html plus its files, and on later visits that cached HTML is loaded
 * directly. onViewCreated sets up the WebView and then either starts DownloadFileFromURL or loads
 * the cached file. The task saves the zip and hands it to UnzipUtil, which writes the entries and
 * records their names in the cache table; the task then loads the page or shows an error. Links in
 * the page use custom schemes that push other screens onto the back stack of main_container.
 */
package eu.lorbevel;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import eu.lorbevel.data.LorbevelDbHelper;
import eu.lorbevel.utilities.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NieuwsTekst extends Fragment {

    private static final String TAG = "NieuwsTekst";
    private OnFragmentInteractionListener mListener;

    /**
     * The article of this instance; the download task and unzip are handed it.
     */
    private int nieuwsKey;

    private SharedPreferences sharedPreferences;

    /**
     * Set in onAttach, which runs before onViewCreated, so the cache directory and the string
     * lookups in onViewCreated can rely on it.
     */
    private Context mContext;

    private WebView mWebview;
    private String title;

    private ProgressBar loadingIndicator;
    private TextView loadingLabel;

    /**
     * Opened writable in onViewCreated and shared by the link handlers, the title lookup and the
     * download task; it is closed in onDetach.
     */
    private SQLiteDatabase mDb;

    public NieuwsTekst() {
        // Required empty public constructor
    }

    /**
     * Must be called before the view is created, because onViewCreated builds the cache file name,
     * the download URL and the title query from this key; a fragment created by the framework with
     * the empty constructor keeps the default 0.
     */
    public void setNieuwsKey(int nieuwsKey) {
        this.nieuwsKey = nieuwsKey;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.nieuws_tekst, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        loadingIndicator = view.findViewById(R.id.nieuws_tekst_progressbar2);
        loadingLabel     = view.findViewById(R.id.nieuws_tekst_progresslabel);

        mDb = new LorbevelDbHelper(getActivity()).getWritableDatabase();

        mWebview = getView().findViewById(R.id.nieuws_webview);
        mWebview.getSettings().setJavaScriptEnabled(false);
        mWebview.getSettings().setDefaultFontSize(getResources().getInteger(R.integer.webview_font_size));
        mWebview.getSettings().setAllowContentAccess(true);
        mWebview.getSettings().setDomStorageEnabled(true);
        mWebview.getSettings().setAllowFileAccess(true);
        mWebview.setWebViewClient(new WebViewClient(){
           @Override
           public void onPageFinished(WebView view, String url){
                super.onPageFinished(view, url);
                // With false, only the in-memory cache is cleared; the unpacked files on disk stay
                // for later visits.
                view.clearCache(false);
           }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each recognised scheme is handled here and returns true, so the WebView itself
                // never navigates. Keys come from NetworkUtils.linkKey, and a key of 0 or less
                // does nothing but still consumes the link.
                if (url.startsWith("techdata://")) {
                    int uitvoeringKey = NetworkUtils.linkKey(url); // uitvoeringKey

                    if (uitvoeringKey > 0) {

                        Uitvoering uitvoering = new Uitvoering();
                        uitvoering.setUitvoeringKey(uitvoeringKey);

                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.add(R.id.main_container, uitvoering);
                        fragmentTransaction.addToBackStack("uitvoering");
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.commit();
                    }
                    return true;
                }
                if (url.startsWith("modeldata://")) {
                    int modelKey = NetworkUtils.linkKey(url);

                    if (modelKey > 0) {

                        // Checks whether the linked model is present in the local model table.
                        Cursor mCursor = mDb.query("model",                     // The table to query
                                null,                                           // The columns to return (null = all)
                                "model_key = " + modelKey,                      // The columns for the WHERE clause
                                null,                                           // The values for the WHERE clause
                                null,                            // don't group the rows
                                null,                             // don't filter by row groups
                                null);                                 // The sort order

                        // When the model is missing locally, the brand of this article (merk_key
                        // from its nieuws row) is opened first in a TechDataModel screen. The
                        // TechDataUitvoering below is added in either case, so a missing model
                        // puts the model screen on top of the brand screen.
                        if (!mCursor.moveToFirst()) {

                            Cursor nieuwsCursor = mDb.query("nieuws",
                                    null,
                                    "nieuws_key = " + nieuwsKey,
                                    null,
                                    null,
                                    null,
                                    null);

                            if (nieuwsCursor.moveToFirst()) {

                                int merkKey = nieuwsCursor.getInt(nieuwsCursor.getColumnIndex("merk_key"));

                                TechDataModel techDataModel = new TechDataModel();
                                techDataModel.setMerkKey(merkKey);

                                FragmentManager fragmentManager = getFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.add(R.id.main_container, techDataModel);
                                fragmentTransaction.addToBackStack("merk");
                                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                fragmentTransaction.commit();
                                nieuwsCursor.close();
                            }

                        }
                        mCursor.close();

                        TechDataUitvoering techDataUitvoering = new TechDataUitvoering();
                        techDataUitvoering.setModelKey(modelKey);

                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.add(R.id.main_container, techDataUitvoering);
                        fragmentTransaction.addToBackStack("model");
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.commit();
                    }

                    return true;
                }
                if (url.startsWith("branddata://")) {
                    int merkKey = NetworkUtils.linkKey(url); // merkKey

                    if (merkKey > 0) {

                        TechDataModel techDataModel = new TechDataModel();
                        techDataModel.setMerkKey(merkKey);

                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.add(R.id.main_container, techDataModel);
                        fragmentTransaction.addToBackStack("brand");
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.commit();
                    }
                    return true;
                }
                if (url.startsWith("review://")) {
                    int tekstKey = NetworkUtils.linkKey(url);
                    if (tekstKey > 0) {
                        AutotestTekst autotestTekst = new AutotestTekst();
                        autotestTekst.setTekstKey(tekstKey);
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.add(R.id.main_container, autotestTekst);
                        fragmentTransaction.addToBackStack("review");
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.commit();
                    }
                    return true;
                }
                if (url.startsWith("occasion://")) {
                    int modelKey = NetworkUtils.linkKey(url);
                    if (modelKey > 0) {
                        Occasion occasion = new Occasion();
                        occasion.setModelKey(modelKey);
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.add(R.id.main_container, occasion);
                        fragmentTransaction.addToBackStack("occasion");
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.commit();
                    }
                    return true;
                }
                if (url.startsWith("video://")) {
                    String youtubeKey = url.replaceAll("video://","");
                    Intent intent = new Intent(getActivity(), Video.class);
                    intent.putExtra(MainActivity.YOUTUBE_KEY, youtubeKey);
                    startActivity(intent);

                    return true;
                }
                if (url.startsWith("forum://")) {
                    int modelKey = NetworkUtils.linkKey(url);
                    if (modelKey > 0) {
                        Forum forum = new Forum();
                        // Both setters are called on the Forum class rather than on the new
                        // instance; the tekst key is set to 0.
                        Forum.setModelKey(modelKey);
                        Forum.setTekstKey(0);
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.add(R.id.main_container, forum);
                        fragmentTransaction.addToBackStack("forum");
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.commit();
                    }
                    return true;
                }
                if (url.startsWith("https://")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
                return true;
            }
        });

        // Whether this file exists decides between downloading and loading straight from disk; it
        // is named after the article key, for example 42.html.
        File nieuwsFile = new File(mContext.getCacheDir(), nieuwsKey + ".html");

        // if file does not exist download nieuws zip from server
        if (!nieuwsFile.exists()) {

            // get width of screen, halved unless high quality is enabled
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            // For example, a 1080-pixel-wide screen sends w=540 unless the high_quality preference
            // is on.
            if (!sharedPreferences.getBoolean("high_quality", false)) {
                screenWidth = screenWidth / 2;
            }

            // get app versionCode
            int versionCode = 0;

            try {
                // get App versionCode
                PackageManager packageManager = getContext().getApplicationContext().getPackageManager();
                String packageName = getContext().getPackageName();
                int flags = 0;
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, flags);
                // If the package lookup fails, versionCode stays 0 and is sent as v=0.
                versionCode = packageInfo.versionCode;
            } catch(PackageManager.NameNotFoundException e) {
            }

            String serverURL = sharedPreferences.getString(mContext.getResources().getString(R.string.settings_url), "www.lorbevel.nl");
            // The first parameter is the download URL and the second names the zip, for example
            // key 42 gives nieuws_42.zip in the cache directory.
            new DownloadFileFromURL(mContext, mDb, mWebview, loadingIndicator, loadingLabel, nieuwsKey).execute("https://" + serverURL + "/mobiel/Android/zip_nieuws.php?nk=" + nieuwsKey + "&v=" + versionCode + "&w=" + screenWidth, String.valueOf(nieuwsKey));
        }
        else {
            // open text and images from file system
            mWebview.loadUrl("file://" + mContext.getCacheDir() + "/" + nieuwsKey + ".html");
        }

        // Share provider with the title and a link to the article
        ShareActionProvider shareActionProvider = new ShareActionProvider(getActivity());

        // Reads the article title from its nieuws row for the share subject and text.
        Cursor cursor = mDb.query("nieuws", null, "nieuws_key = " + nieuwsKey, null, null, null, null);
        cursor.moveToFirst();
        title = cursor.getString(cursor.getColumnIndex("titel"));

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, title + " https://" + sharedPreferences.getString(mContext.getResources().getString(R.string.settings_url), "www.lorbevel.nl") + "/nieuws/nieuws_archief.php?nk=" + nieuwsKey);
        shareActionProvider.setShareIntent(shareIntent);

        cursor.close();
    }

    // Downloads an article's zip in a background thread, unpacks it into the cache dir and shows
    // <key>.html in the WebView; news and reviews (AutotestTekst) both use it.
    static class DownloadFileFromURL extends AsyncTask<String, Integer, String> {
        /**
         * Being a static nested class, the task keeps its own references instead of the
         * fragment's, so it can still finish after the fragment has detached.
         */
        private final Context mContext;
        private final SQLiteDatabase mDb;
        private final WebView mWebview;
        private final ProgressBar loadingIndicator;
        private final TextView loadingLabel;
        private final int key;

        /**
         * loadingIndicator and loadingLabel may be null; every method checks them before use.
         */
        DownloadFileFromURL(Context context, SQLiteDatabase db, WebView webview,
                            ProgressBar loadingIndicator, TextView loadingLabel, int key) {
            this.mContext = context;
            this.mDb = db;
            this.mWebview = webview;
            this.loadingIndicator = loadingIndicator;
            this.loadingLabel = loadingLabel;
            this.key = key;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Keeps the database open for the unzip until onPostExecute, even when the screen that
            // started the task closes its own handle first.
            mDb.acquireReference();
            if (loadingIndicator != null && loadingLabel != null) {
                loadingIndicator.setVisibility(View.VISIBLE);
                loadingIndicator.setMax(100);
                // Starts the bar at 5 of 100, so something is visible before any bytes arrive.
                loadingIndicator.setProgress(5);
                loadingLabel.setVisibility(View.VISIBLE);
                loadingLabel.setText(mContext.getString(R.string.connecting) + "...");
            }
        }

        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(String... params) {
            int count;

            File file = new File(mContext.getCacheDir(), "nieuws_" + params[1] + ".zip");

            try {
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                // Asks for an uncompressed body, so the reported content length matches the number
                // of bytes read.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();

                // getting file length
                int lengthOfFile = connection.getContentLength();

                // Below 1 KiB, or with an unknown length of -1, the bar switches to indeterminate.
                // The view is changed on the UI thread.
                if (lengthOfFile < 1024 && loadingIndicator != null) {
                    loadingIndicator.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingIndicator.setIndeterminate(true);
                        }
                    });
                }

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream to write file
                OutputStream output = new FileOutputStream(file);

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;

                    // publishing the progress....
                    if (lengthOfFile > 0) {
                        // Publishes the percentage, the bytes so far and the total. For example,
                        // with a length of 50000, each percent is 500 bytes, so after 12500 bytes
                        // the value is 25.
                        publishProgress(Math.round(total / (lengthOfFile / 100)), (int) total, lengthOfFile);
                    }

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // A zip cut short by the failure is deleted, so it is not unzipped as if complete.
                Log.e(TAG, "Error: " + e.getMessage());
                file.delete();
            }

            // Reached after a complete download and after a failure alike; in the failure case the
            // file was already deleted.
            if (file.exists()) {

                // A zip of 8192 bytes or less is deleted without being unzipped. onPostExecute
                // then finds no <key>.html, unless one already exists, and shows the error toast.
                if (file.length() > 8192) {
                    // The target is the cache directory with a trailing slash, so the entries land
                    // next to where onPostExecute looks for <key>.html.
                    new UnzipUtil(file.getPath(), file.getParent() + "/", key, mDb).unzip();
                }
                // delete the orignal file
                file.delete();
            }

            // onPostExecute ignores this path and judges success by the HTML file alone.
            return file.toString();
        }

        /**
         * Updating progress bar
         * */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (loadingIndicator == null || loadingLabel == null) return;

            // update progress bar only if current progress is larger than previous progress and smaller than max progress
            if ( progress[0] > loadingIndicator.getProgress() && progress[0] < loadingIndicator.getMax()) {
                loadingIndicator.setProgress(progress[0]);
            }

            if (progress[2] > 1024) {
                // Integer division truncates before the cast. For example, 12500 of 50000 bytes
                // shows "(12 / 48 KiB)".
                loadingLabel.setText(mContext.getString(R.string.loading) + String.format(" (%.0f / %.0f KiB)", (float) (progress[1] / 1024), (float) (progress[2] / 1024)));
            }
            else {
                loadingLabel.setText(R.string.loading);
            }
        }

        /**
         * After completing background task
         * hide the progress views and show the downloaded text
         * **/
        @Override
        protected void onPostExecute(String browsePath) {
            // Balances acquireReference from onPreExecute; if the fragment has already closed its
            // handle, this release lets the database close.
            mDb.releaseReference();
            if (loadingIndicator != null) {
                loadingIndicator.setVisibility(View.INVISIBLE);
            }
            if (loadingLabel != null) {
                loadingLabel.setVisibility(View.INVISIBLE);
            }
            // Success is judged by whether <key>.html now exists, not by how the download went.
            File nieuwsFile = new File(mContext.getCacheDir(), key + ".html");
            if (nieuwsFile.exists()) {
                // open text and images from file system
                mWebview.loadUrl("file://" + mContext.getCacheDir() + "/" + key + ".html");
            }
            else {
                Toast.makeText(mContext, mContext.getString(R.string.error_loading_text), Toast.LENGTH_LONG).show();
            }
        }
    }


    // Extracts a zip file into a location and records each entry in the cache table under key
    public static class UnzipUtil {
        private String location;
        private String zipFile;
        private int key;
        private SQLiteDatabase mDb;

        /**
         * Creates the target directory up front, so that files at the top level of the zip can be
         * written.
         */
        public UnzipUtil(String zipFile, String location, int key, SQLiteDatabase db) {
            this.zipFile = zipFile;
            this.location = location;
            this.key = key;
            this.mDb = db;
            dirChecker("");
        }

        /**
         * Reads the entries in stream order. Any exception ends the loop silently, which leaves
         * the entries written so far on disk and in the cache table.
         */
        public void unzip() {
            try  {
                FileInputStream fileInputStream = new FileInputStream(zipFile);
                ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
                ZipEntry zipEntry = null;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    // Entries whose path resolves outside the location, such as ../x, are neither
                    // written nor recorded.
                    if (!isInsideLocation(zipEntry.getName())) {
                        zipInputStream.closeEntry();
                        continue;
                    }

                    // Save filename to the cache table
                    ContentValues cv = new ContentValues();
                    // The name is recorded before extraction, relative to the location, for
                    // directory and file entries alike.
                    cv.put("filename", zipEntry.getName());
                    cv.put("tekst_key", key);
                    mDb.insert("cache", null, cv);

                    if(zipEntry.isDirectory()){
                        dirChecker(zipEntry.getName());
                    } else{
                        // Only directory entries create folders, so a file in a subfolder depends
                        // on its directory already existing.
                        FileOutputStream fileOutputStream = new FileOutputStream(location + zipEntry.getName());

                        byte[] bytes = new byte[8192];
                        int length;
                        while ((length = zipInputStream.read(bytes)) != -1) {
                            fileOutputStream.write(bytes, 0, length);
                        }
                        fileOutputStream.close();
                        zipInputStream.closeEntry();
                    }
                }
                zipInputStream.close();
            } catch(Exception e) {
            }
        }
        /**
         * Canonical paths resolve .. and symbolic links. For a location of /cache/, the name
         * a/b.jpg is inside, while ../x resolves to the parent and is rejected. The name "" counts
         * as inside because it equals the base.
         */
        private boolean isInsideLocation(String name) throws IOException {
            String base = new File(location).getCanonicalPath();
            String target = new File(location + name).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        }

        private void dirChecker(String dir) {
            File file = new File(location + dir);
            // mkdirs also creates any missing parent directories.
            if(!file.isDirectory()) {
                file.mkdirs();
            }
        }
    }
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The database opened in onViewCreated is closed here, after which the link handlers can no
        // longer use it; a download still in progress holds its own reference until it ends.
        if (mDb != null) mDb.close();
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
