/*
 * Lists the rows of the local merk table, sorted case-insensitively by naam, through a
 * MerkAdapter. The list is a grid on tablets or in landscape and a single column otherwise. When
 * the table is empty as the view is created, or when the user swipes to refresh, refreshData
 * builds a json_merk.php request on the configured host with a thumbnail width based on the screen
 * size. It then runs queryTask, which downloads, parses and inserts rows in the background, then
 * requeries the table and swaps the adapter's cursor. Tapping a brand opens TechDataModel for that
 * merk_key, but only if models are stored locally or the network is available; otherwise a toast
 * asks for a connection.
 */
package eu.lorbevel;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import eu.lorbevel.data.LorbevelDbHelper;
import eu.lorbevel.utilities.NetworkUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TechData extends Fragment
        implements MerkAdapter.ListItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private String TAG = TechData.class.getSimpleName();
    private RecyclerView mMerkList;
    private MerkAdapter mAdapter;
    private String mURL;
    /**
     * View setup, click handling and queryTask all share this handle. It is valid from onAttach
     * until onDetach closes it.
     */
    private SQLiteDatabase mDb;
    private Context mContext;
    /**
     * This stays null until onViewCreated, so queryTask checks it before each use.
     */
    ProgressBar loadingIndicator;
    private SwipeRefreshLayout swipeRefreshLayout;

    public TechData(){
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        mContext = ctx;
        LorbevelDbHelper dbHelper = new LorbevelDbHelper(getActivity());
        // The database is opened when the fragment attaches and closed when it detaches; a
        // download still running holds its own reference until it ends.
        mDb = dbHelper.getWritableDatabase();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mDb != null) {
            mDb.close();
        }
    }

    @Override
    public void onRefresh() {
        // queryTask.onPostExecute turns the spinner off again.
        swipeRefreshLayout.setRefreshing(true);
        refreshData();
    }

    public void refreshData(){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The screen size is converted to dp and the longer side divided by four. For example,
        // 1080x2340 px at density 3 is 360x780 dp, which gives a thumbnail width of round(780 / 4)
        // = 195.
        float density = getContext().getResources().getDisplayMetrics().density;
        float dpWidth = size.x / density;
        float dpHeight = size.y / density;
        int thumbnailWidth = Math.round(Math.max(dpHeight,dpWidth) / 4);

        // The host comes from the settings, with a built-in default when none is stored.
        Uri builtUri = Uri.parse("https://" + sharedPrefs.getString(getString(R.string.settings_url), "www.lorbevel.nl") + "/api/json_merk.php").buildUpon()
                .appendQueryParameter("tw", Integer.toString(thumbnailWidth))
                .build();
        URL url;
        try {
            url = new URL(builtUri.toString());
            new queryTask().execute(url);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Passing false leaves attaching the view to the fragment manager. Attaching it here as
        // well would add it twice.
        View v = inflater.inflate(R.layout.techdata, container, false);
        swipeRefreshLayout = v.findViewById(R.id.techdata_merk_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingIndicator = view.findViewById(R.id.techdata_progressbar);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // This cursor goes to MerkAdapter and is not closed here. It stays in use until swapCursor
        // replaces it after a download.
        Cursor cursor = mDb.query(
                "merk",  // The table to query
                null,               // The array of columns to return (pass null to get all)
                null,            // The columns for the WHERE clause
                null,               // The values for the WHERE clause
                null,               // don't group the rows
                null,               // don't filter by row groups
                "LOWER(naam)" // The sort order
        );

        // An empty table on first display starts a download. Meanwhile the adapter is built on the
        // empty cursor and receives the filled one through swapCursor.
        if ( cursor.getCount() == 0 ) {
            refreshData();
        }

        // getView() is non-null here because onCreateView has already returned the view.
        mMerkList = getView().findViewById(R.id.techdata_recylcer_view);

        // Tablets and landscape mode get a grid whose column count comes from resources; anything
        // else gets a single column.
        if ( getResources().getBoolean(R.bool.is_tablet) || getResources().getBoolean(R.bool.in_landscape_mode)) {
            GridLayoutManager layoutManager =
                    new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.gridview_number_of_columns));
            mMerkList.setLayoutManager(layoutManager);
        }
        else{
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            mMerkList.setLayoutManager(layoutManager);
        }

        // The layout is told its size does not depend on the adapter's contents, so content
        // changes do not trigger a relayout of the RecyclerView itself.
        mMerkList.setHasFixedSize(true);
        mAdapter = new MerkAdapter(getContext(),this, cursor);

        mMerkList.setAdapter(mAdapter);
        ShareActionProvider mShareActionProvider = new ShareActionProvider(getActivity());
        // The plain-text share intent points at the alle-autos page on the configured host.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://" + sharedPrefs.getString(getString(R.string.settings_url), "www.lorbevel.nl") + "/alle-autos/");
        mShareActionProvider.setShareIntent(shareIntent);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(int merkKey) {
        // merkKey is an int, so the concatenated WHERE clause contains only digits. The query
        // checks whether any models for this brand are stored locally.
        Cursor cursor = mDb.query(
                "model",  // The table to query
                null,               // The array of columns to return (pass null to get all)
                "merk_key = " + merkKey,            // The columns for the WHERE clause
                null,               // The values for the WHERE clause
                null,               // don't group the rows
                null,               // don't filter by row groups
                null // The sort order
        );

        // moveToFirst returns true only if at least one model row exists for this merk_key.
        boolean modelsStored = cursor.moveToFirst();
        // The model screen opens only if it has local data to show or a network to fetch it with;
        // otherwise a toast says a connection is needed.
        if (modelsStored || NetworkUtils.isNetworkAvailable(mContext)){
            TechDataModel fragment = new TechDataModel();
            fragment.setMerkKey(merkKey);
            // Begin the transaction
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // Add the new fragment on top of the container
            transaction.add(R.id.main_container, fragment);
            transaction.addToBackStack("model");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Commit the transaction
            transaction.commit();
        }
        else{
            CharSequence text = getString(R.string.connection_required);
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(getActivity(), text, duration);
            toast.show();
        }
        // The cursor is closed in both branches, because it was only used to test for stored rows.
        cursor.close();

    }

    public class queryTask extends AsyncTask<URL, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Keeps the database open until onPostExecute, though the fragment may detach first.
            mDb.acquireReference();
            if (loadingIndicator != null) loadingIndicator.setVisibility(View.VISIBLE);
        }

        /**
         * Download, parsing and inserts all run off the main thread. The raw response is returned,
         * but onPostExecute only uses the finish as a signal to requery.
         */
        @Override
        protected String doInBackground(URL... urls) {

            URL searchUrl = urls[0];
            String queryResults = null;

            try {
                queryResults = NetworkUtils.getResponseFromHttpUrl(searchUrl);

            } catch (IOException e) {
                e.printStackTrace();
            }

            // A null or empty response inserts nothing, and the cursor is still requeried and
            // swapped in onPostExecute.
            if (queryResults != null && !queryResults.equals("")){
                JSONArray resultsArray = null;
                try {
                    resultsArray = new JSONArray(queryResults);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if( resultsArray != null){
                    for ( int i=0; i<resultsArray.length(); i++) {
                        JSONObject resultsObject = null;
                        try {
                            // If an object lacks name, merkkey or thumbnail, a JSONException skips
                            // it, and the loop goes on with the next.
                            resultsObject = resultsArray.getJSONObject(i);
                            ContentValues cv = new ContentValues();
                            cv.put("naam", resultsObject.getString("name"));
                            cv.put("merk_key", resultsObject.getInt("merkkey"));
                            // The Base64 thumbnail is stored as raw bytes in the logo column.
                            byte[] binaryFormat = Base64.decode(resultsObject.getString("thumbnail"), Base64.DEFAULT);
                            cv.put("logo", binaryFormat);

                            mDb.insert("merk", null, cv);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
            return queryResults;
        }

        @Override
        protected void onPostExecute(String results) {

            // INVISIBLE hides the spinner but keeps its space in the layout.
            if (loadingIndicator != null) loadingIndicator.setVisibility(View.INVISIBLE);

            // This uses the same table and LOWER(naam) order as onViewCreated, so the list order
            // does not change after a refresh.
            Cursor cursor = mDb.query(
                    "merk",  // The table to query
                    null,               // The array of columns to return (pass null to get all)
                    null,            // The columns for the WHERE clause
                    null,               // The values for the WHERE clause
                    null,               // don't group the rows
                    null,               // don't filter by row groups
                    "LOWER(naam)" // The sort order
            );

            mAdapter.swapCursor(cursor);
            // This stops the swipe spinner even when the download was started by an empty table
            // rather than by a swipe.
            swipeRefreshLayout.setRefreshing(false);
            // This balances acquireReference in onPreExecute. If the fragment has already detached
            // and called close, this last release is what actually closes the database.
            mDb.releaseReference();
        }
    }
}
