/*
 * Shows news items cached in the local "nieuws" table and refreshes them from a server. When the
 * view is created, it reads the cached rows newest first, finds the highest stored news key, trims
 * the table to the configured count and starts queryTask with a URL carrying the thumbnail size,
 * that count and that key. The task inserts the returned items on a worker thread, then on the
 * main thread hands a fresh cursor to the adapter, which closes the old one. A click adds a text
 * fragment for the item to the back stack, and the selected key is saved and restored so that item
 * is reopened after recreation.
 */
package eu.lorbevel;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.lorbevel.data.LorbevelDbHelper;
import eu.lorbevel.utilities.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Nieuws extends Fragment implements NieuwsAdapter.ListItemClickListener {

    /**
     * Opened writable in onViewCreated and shared by the trim, the inserts queryTask makes on its
     * worker thread and the refresh query in onPostExecute.
     */
    private SQLiteDatabase mDb;
    /**
     * Both task callbacks check it for null before showing or hiding it.
     */
    ProgressBar loadingIndicator;
    private RecyclerView mNieuwsList;
    private NieuwsAdapter mAdapter;

    private String TAG = Nieuws.class.getSimpleName();

    final static private String SELECTED_NIEUWS_KEY = "selected_nieuws_key";

    /**
     * Set by a click or by the restore step, and saved only while above 0.
     */
    private int selectedNieuwsKey = 0;  // no news item selected.

    /**
     * Set in onAttach; onListItemClick needs it for the cache directory and the network check.
     */
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nieuws, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);

        // A key of 0 means no item is open, and an item closed again with Back has left the back
        // stack, so nothing is saved. The restore step in onViewCreated then reopens nothing.
        if (selectedNieuwsKey > 0 && getFragmentManager().getBackStackEntryCount() > 0) {
            // onViewCreated checks for this key with containsKey, so a bundle without it reopens
            // nothing.
            saveInstanceState.putInt(SELECTED_NIEUWS_KEY, selectedNieuwsKey);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        loadingIndicator = view.findViewById(R.id.nieuws_progressbar);

        // Thumbnail size requested from the server; halved unless high quality is enabled.
        int imageWidth = (int) getResources().getDimension(R.dimen.recyclerview_image_width);
        int imageHeight = (int) getResources().getDimension(R.dimen.recyclerview_image_height);

        // With no stored setting this is false and both sizes are halved.
        boolean betterImage = sharedPreferences.getBoolean("high_quality", false);

        if (!betterImage) {
            // Integer division drops the remainder, so for example 201 px becomes 100 px.
            imageWidth = imageWidth / 2;
            imageHeight = imageHeight / 2;
        }

        LorbevelDbHelper dbHelper = new LorbevelDbHelper(getActivity());

        mDb = dbHelper.getWritableDatabase();

        // All cached rows, newest date first with the higher key first on equal dates; the adapter
        // below takes this cursor and closes it when a new one is swapped in.
        Cursor mCursor = mDb.query(
                "nieuws",
                null,
                null,
                null,
                null,
                null,
                "datum DESC, nieuws_key DESC"
        );

        // Sent as the nk parameter; stays 0 when nothing is cached.
        int newestNewsItem = 0;      // default for empty database.
        if (mCursor.getCount() > 0) {
            // A separate query ordered by key alone, because the list cursor is ordered by date
            // and its first row need not hold the highest key.
            Cursor newestCursor = mDb.query(
                    "nieuws",
                    null,
                    null,
                    null,
                    null,
                    null,
                    "nieuws_key DESC"
            );

            newestCursor.moveToFirst();
            // The column index comes from the list cursor; both query the same table with all
            // columns, so the index is the same.
            newestNewsItem = newestCursor.getInt(mCursor.getColumnIndex("nieuws_key"));
            newestCursor.close();
        }

        // Trims only when more rows are cached than the configured count n.
        if (mCursor.getCount() > getResources().getInteger(R.integer.number_of_reviews_to_show)) {
            // Keeps the first n rows in display order and deletes up to 99 rows after them; with n
            // = 10 and 15 cached rows, rows 11 to 15 are deleted.
            String sqldeletestring =
                    "DELETE FROM nieuws WHERE _id IN (SELECT _id FROM nieuws ORDER BY datum DESC, nieuws_key DESC LIMIT 99 OFFSET "
                            + getResources().getInteger(R.integer.number_of_reviews_to_show) + ")";

            mDb.execSQL(sqldeletestring);
        }

        //make URL for the query.

        Uri nieuwsBuiltUri = Uri.parse("https://"
                + sharedPreferences.getString(getString(R.string.settings_url), "www.motorpress.example")
                + "/api/latest_news_JSON.php?tw=" + imageWidth + "&th=" + imageHeight + "&n="
                + getResources().getInteger(R.integer.number_of_reviews_to_show) + "&nk=" + newestNewsItem).buildUpon()
                .build();

        // If the host setting makes the URL malformed, no task is started and the list shows only
        // the cached rows.
        try {
            URL url = new URL(nieuwsBuiltUri.toString());
            // The task runs in the background, so the adapter below starts with the cached cursor
            // and is refreshed later.
            new queryTask().execute(url);

        } catch (MalformedURLException e) {
        }

        //binding to RecyclerView
        mNieuwsList = getView().findViewById(R.id.nieuws_recylcer_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mNieuwsList.setLayoutManager(linearLayoutManager);
        mNieuwsList.setHasFixedSize(true);

        // The adapter takes ownership of the cursor and closes it in swapCursor.
        mAdapter = new NieuwsAdapter(getContext(), this, mCursor);
        mNieuwsList.setAdapter(mAdapter);

        // The shared text is the news page on the configured host, using the same default host as
        // the request URL.
        ShareActionProvider shareActionProvider = new ShareActionProvider(getActivity());
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "autonieuws");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://" + sharedPreferences.getString(getString(R.string.settings_url), "www.motorpress.example") + "/nieuws/");
        shareActionProvider.setShareIntent(shareIntent);

        // Reopens the item that was open when state was saved, with the same transaction a click
        // uses.
        if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_NIEUWS_KEY)) {
            selectedNieuwsKey = savedInstanceState.getInt(SELECTED_NIEUWS_KEY);
            NieuwsTekst newNieuwsTekst = new NieuwsTekst();

            newNieuwsTekst.setNieuwsKey(selectedNieuwsKey);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.main_container, newNieuwsTekst);
            fragmentTransaction.addToBackStack("news");
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();
        }
    }

    @SuppressLint("LogNotTimber")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept so the click handler can reach the context.
        mContext = context;
    }

    @SuppressLint("LogNotTimber")
    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Opens the item when its page is cached as "<key>.html" in the cache directory or the network
     * is available; otherwise it shows a toast and keeps the previous selection.
     */
    @Override
    public void onListItemClick(int nieuwskey) {
        File file = new File(mContext.getCacheDir(), nieuwskey + ".html");

        if (!file.exists() && !NetworkUtils.isNetworkAvailable(mContext)) {
            Toast.makeText(getActivity(), getString(R.string.connection_required), Toast.LENGTH_LONG).show();
        } else {
            // Stored before the transaction so that a later onSaveInstanceState saves this key.
            selectedNieuwsKey = nieuwskey;

            NieuwsTekst newNieuwsTekst = new NieuwsTekst();

            newNieuwsTekst.setNieuwsKey(selectedNieuwsKey);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // Added over this fragment rather than replacing it, and put on the back stack so that
            // Back removes only the text fragment.
            fragmentTransaction.add(R.id.main_container, newNieuwsTekst);
            fragmentTransaction.addToBackStack("news");
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();
        }
    }

    /**
     * Fetches the news JSON, stores each item in doInBackground and refreshes the list in
     * onPostExecute; its result is the raw response, or null when the request threw.
     */
    public class queryTask extends AsyncTask<URL, Integer, String> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            if (loadingIndicator != null) {
                loadingIndicator.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(URL... params) {

            // Only the first URL passed to execute is used.
            URL searchUrl = params[0];
            String nieuwsSearchresults = null;
            try {
                nieuwsSearchresults = NetworkUtils.getResponseFromHttpUrl(searchUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A null or empty response skips parsing; an empty one is still returned, so the list
            // is requeried.
            if (nieuwsSearchresults != null && !nieuwsSearchresults.equals("")) {

            /*
            * Parse the JSON response and store the values in the nieuws table
            */
                JSONArray nieuwsArray = null;
                // A response that is not a JSON array leaves nieuwsArray null and nothing is
                // inserted.
                try {
                    nieuwsArray = new JSONArray(nieuwsSearchresults);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (nieuwsArray != null) {

                    for (int i = 0; i < nieuwsArray.length(); i++) {
                        // A JSONException from one item, such as a missing field, skips only that
                        // item and the loop goes on.
                        try {
                            JSONObject nieuwsItem = nieuwsArray.getJSONObject(i);

                            ContentValues cvnieuwsItem = new ContentValues();
                            cvnieuwsItem.put("nieuws_key", nieuwsItem.getString("newsKey"));
                            cvnieuwsItem.put("merk_key", nieuwsItem.getInt("merkKey"));
                            cvnieuwsItem.put("model_key", nieuwsItem.getInt("modelKey"));
                            cvnieuwsItem.put("titel", nieuwsItem.getString("title"));
                            cvnieuwsItem.put("datum", nieuwsItem.getString("date"));
                            cvnieuwsItem.put("summary", nieuwsItem.getString("summary"));
                            cvnieuwsItem.put("product_name", nieuwsItem.getString("productName"));

                            // Convert base 64 string to a blob

                            byte[] thumbnail = Base64.decode(nieuwsItem.getString("thumbnail"), Base64.DEFAULT);
                            cvnieuwsItem.put("thumbnail", thumbnail);

                            // insert reports an error by returning -1 rather than throwing, so a
                            // row that breaks a table constraint is not stored.
                            mDb.insert("nieuws", null, cvnieuwsItem);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
            // Returned even when parsing failed, so onPostExecute requeries whenever a response
            // arrived.
            return nieuwsSearchresults;
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread after doInBackground, so touching views here is allowed.
            if (loadingIndicator != null) {
                loadingIndicator.setVisibility(View.INVISIBLE);
            }

            // When the request failed, the adapter keeps the cursor it already has.
            if (s != null) {
                //update the recyclerview;
                Cursor newCursorNieuws = mDb.query(
                        "nieuws",
                        null,
                        null,
                        null,
                        null,
                        null,
                        "datum DESC, nieuws_key DESC"
                );
                // The adapter closes the previous cursor and redraws all rows.
                mAdapter.swapCursor(newCursorNieuws);
            }
        }
    }

}
