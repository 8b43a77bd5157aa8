/*
 * Shows a list of reviews from local SQLite tables in a RecyclerView: either the stored search
 * results or the main tekst table, newest datum first. For the main table, when the network is up,
 * it asks a JSON endpoint for items newer than the latest stored tekst_key on a background
 * AsyncTask, inserts them into tekst, and then swaps a fresh cursor into the adapter; it also
 * trims surplus old rows. Tapping an item opens an AutotestTekst detail fragment on the back
 * stack, and the selected key is saved so that the detail reopens after recreation. The database
 * opened in onAttach must exist before onViewCreated queries it.
 */
package eu.lorbevel;

import android.content.ContentValues;
import android.content.Context;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class Autotest extends Fragment
        implements AutotestAdapter.ListItemClickListener {
    private static final String SELECTED_TEKST_KEY = "selected_tekst_key";


    private RecyclerView mAutotestList;
    private AutotestAdapter mAdapter;
    /**
     * Opened in onAttach and shared by the view setup, the background insert loop and
     * onPostExecute.
     */
    private SQLiteDatabase mDb;
    private Context mContext;

    /**
     * Set from the fragment arguments in onCreateView; it picks which table onViewCreated queries
     * and whether any fetch happens.
     */
    private Boolean showSearchResult = false;
    /**
     * Zero means no review has been selected yet.
     */
    private int selectedTekstKey = 0;

    private ProgressBar loadingIndicator;
    private String TAG = Autotest.class.getSimpleName();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;

        // initialize the database
        LorbevelDbHelper dbHelper = new LorbevelDbHelper(getActivity());
        // Opened here because attach runs before onCreateView and onViewCreated, which both rely
        // on mDb.
        mDb = dbHelper.getWritableDatabase();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A key of 0 means nothing is selected, and a review closed again with Back has left the
        // back stack, so it is not saved. A restore after that does not reopen any detail view.
        if (selectedTekstKey > 0 && getFragmentManager().getBackStackEntryCount() > 0) {
            outState.putInt(SELECTED_TEKST_KEY, selectedTekstKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle i = this.getArguments();
        if (i != null) {
            // Bundle.getBoolean gives false when the key is absent, so the main table is the
            // default.
            showSearchResult = i.getBoolean("is_search_result");
        }

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.autotest, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        this.loadingIndicator = view.findViewById(R.id.autotest_progressbar);
        // The cast truncates the float dimension, and integer division halves it unless
        // high_quality is set; for example 241 becomes 120.
        int width = (int) getResources().getDimension(R.dimen.recyclerview_image_width);
        int height = (int) getResources().getDimension(R.dimen.recyclerview_image_height);
        if (!preferences.getBoolean("high_quality", false)) {
            width = width / 2;
            height = height /2;
        }

        // initialize the database
        Cursor mCursor;
        if(showSearchResult){
            mCursor = mDb.query("tekst_search_results", null, null, null, null, null, "_id");
        } else {
            mCursor = mDb.query("tekst", null, null, null, null, null, "datum DESC");

            boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(mContext);
            // add new data to database
            if(isNetworkAvailable) {
                // Stays 0 when the table is empty; otherwise it holds the tekst_key of the first
                // row in datum-descending order.
                int latestTekstKey = 0;
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    latestTekstKey = mCursor.getInt(mCursor.getColumnIndex("tekst_key"));
                }
                // The request carries the thumbnail size (tw, th), the number of reviews (n) and
                // the latest stored key (tk).
                Uri builtUri = Uri.parse("https://" + preferences.getString(getString(R.string.settings_url), "www.drivepage-nl.example")
                        + "/api/latest_text_JSON.php?tw=" + width + "&th=" + height
                        + "&n=" + getResources().getInteger(R.integer.number_of_reviews_to_show)
                        + "&tk=" + latestTekstKey).buildUpon()
                        .build();
                URL url = null;
                try {
                    url = new URL(builtUri.toString());
                    // The task runs asynchronously, so the adapter first shows the rows already
                    // stored and only sees new ones after onPostExecute swaps the cursor.
                    new queryTask().execute(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                // refresh database: limit number of rows
                if (mCursor.getCount() > getResources().getInteger(R.integer.number_of_reviews_to_show)) {
                    mDb.execSQL("DELETE FROM tekst WHERE _id IN (SELECT _id FROM tekst ORDER BY datum DESC, tekst_key DESC LIMIT 99 OFFSET " + getResources().getInteger(R.integer.number_of_reviews_to_show) + ")");
                }
            }

        }

        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        mAutotestList = getView().findViewById(R.id.autotest_recylcer_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mAutotestList.setLayoutManager(layoutManager);
        mAutotestList.setHasFixedSize(true);
        mAdapter = new AutotestAdapter(getContext(), this, mCursor);
        mAutotestList.setAdapter(mAdapter);

        // if the fragment is re-created, check if there was a selected review when saving state
        if(savedInstanceState != null){
            if(savedInstanceState.containsKey(SELECTED_TEKST_KEY)) {
                selectedTekstKey = savedInstanceState.getInt(SELECTED_TEKST_KEY);
                AutotestTekst detailsFragment = new AutotestTekst();
                detailsFragment.setTekstKey(selectedTekstKey);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.main_container, detailsFragment);
                transaction.addToBackStack("autotest");
                transaction.commit();
            }
        }
    }


    /**
     * As an inner class, it reaches the fragment's loadingIndicator, mDb and mAdapter directly.
     */
    public class queryTask extends AsyncTask<URL, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(loadingIndicator != null) {
                loadingIndicator.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(URL... params) {
            URL searchUrl = params[0];
            String jsonTopResponse = null;
            try {
                // On IOException the response stays null, nothing is inserted, and onPostExecute
                // skips the requery.
                jsonTopResponse = NetworkUtils.getResponseFromHttpUrl(searchUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // insert new reviews directly in database to reduce array data to handle
            if(jsonTopResponse != null && !jsonTopResponse.equals("")) {
                JSONArray jArray = null;
                try {
                    jArray = new JSONArray(jsonTopResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(jArray != null) {
                    for (int i = 0; i < jArray.length(); i++) {
                        try {
                            // Each element is handled on its own: a missing or mistyped field
                            // throws for that element only, so its row is skipped before insert
                            // while the others are still stored.
                            JSONObject reviewObject = jArray.getJSONObject(i);
                            // insert in database
                            ContentValues cv = new ContentValues();
                            cv.put("tekst_key", reviewObject.getString("tekstKey"));
                            cv.put("merk_key", reviewObject.getInt("merkKey"));
                            cv.put("model_key", reviewObject.getInt("modelKey"));
                            cv.put("uitvoering_key", reviewObject.getInt("uitvoeringKey"));
                            cv.put("foto_key", reviewObject.getInt("photoKey"));
                            cv.put("kleur_licht", reviewObject.getString("colorLight"));
                            cv.put("kleur_midden", reviewObject.getString("colorMedium"));
                            cv.put("kleur_donker", reviewObject.getString("colorDark"));
                            cv.put("titel", reviewObject.getString("title"));
                            cv.put("datum", reviewObject.getString("date"));
                            cv.put("summary", reviewObject.getString("summary"));
                            cv.put("product_name", reviewObject.getString("productName"));
                            cv.put("product_type", reviewObject.getString("productType"));
                            // The Base64 thumbnail is decoded to bytes and stored as a blob
                            // alongside the text columns.
                            byte[] decodedString = Base64.decode(reviewObject.getString("thumbnail"), Base64.DEFAULT);
                            cv.put("thumbnail", decodedString);
                            mDb.insert("tekst", null, cv);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return jsonTopResponse;
        }

        @Override
        protected void onPostExecute(String JsonData) {
            if(loadingIndicator != null) {
                loadingIndicator.setVisibility(View.INVISIBLE);
            }
            // A non-null result means the request returned, so the table is requeried newest first
            // and handed to the adapter.
            if (JsonData != null) {
                Cursor mCursor = mDb.query("tekst", null, null, null, null, null, "datum DESC");
                mAdapter.swapCursor(mCursor);
            }
        }
    }

    @Override
    public void onListItemClick(int tekstKey) {
        selectedTekstKey = tekstKey;

        // A detail can open offline only if a cached file named after the key exists, for example
        // key 42 maps to 42.html in the cache directory; otherwise a connection is required and a
        // toast is shown.
        boolean cachedReviewExists = (new File(mContext.getCacheDir(), tekstKey + ".html")).exists();
        if(cachedReviewExists || NetworkUtils.isNetworkAvailable(mContext)) {
            // show details of text
            AutotestTekst detailsFragment = new AutotestTekst();
            detailsFragment.setTekstKey(selectedTekstKey);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // add rather than replace keeps this list underneath, and the "autotest" back stack
            // entry lets Back remove the detail again.
            transaction.add(R.id.main_container, detailsFragment);
            transaction.addToBackStack("autotest");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        } else {
            Toast.makeText(getActivity(), getString(R.string.connection_required), Toast.LENGTH_LONG).show();
        }
    }
}
