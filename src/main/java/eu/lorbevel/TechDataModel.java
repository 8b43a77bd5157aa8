/*
 * Lists the car models of one brand, given by merkKey, from a local SQLite cache, and refreshes
 * that cache from a JSON web service. onViewCreated reads the preferences and thumbnail sizes and
 * queries the cached rows. From the age of those rows and the network state it decides whether to
 * start queryTask, then hands the cursor to a ModelAdapter shown as a grid on tablets and a list
 * on phones. queryTask downloads on a background thread and replaces this brand's rows in the
 * model table, and back on the main thread it swaps a fresh cursor into the adapter. Tapping a
 * model pushes a TechDataUitvoering for it, and setMerkKey must be called before the view is
 * created because the list queries and requests read merkKey.
 */
package eu.lorbevel;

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

/**
 * ModelAdapter calls onListItemClick with the tapped model's key, and the SwipeRefreshLayout
 * registered in onCreateView calls onRefresh on a pull-down.
 */
public class TechDataModel extends Fragment implements
            ModelAdapter.ListItemClickListener,
            SwipeRefreshLayout.OnRefreshListener {

    private OnFragmentInteractionListener mListener;
    private ModelAdapter mAdapter;
    private RecyclerView mModelList;
    private ProgressBar loadingIndicator;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * thumbnailWidth and thumbnailHeight are pixel sizes sent to the server as tw and th;
     * onViewCreated sets them and refreshData reads them.
     */
    private int merkKey, thumbnailWidth, thumbnailHeight;
    private String mURL, TAG = "TechDataModel";
    private SharedPreferences sharedPreferences;

    /**
     * Opened in onViewCreated and shared with queryTask, which writes to it from a background
     * thread, and with onListItemClick.
     */
    private SQLiteDatabase mDb;

    private Context mContext;
    /**
     * Filled in onAttach; queryTask.onPostExecute reads it instead of calling getResources(),
     * which would throw if the fragment were no longer attached.
     */
    private Boolean isTablet;


    public TechDataModel() {
        // Required empty public constructor
    }

    // methode om de merkkey door te geven
    public void setMerkKey(int mk) { merkKey = mk; }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.techdata_model, container, false);
        swipeRefreshLayout = v.findViewById(R.id.techdata_model_refresh);
        // onRefresh can only fire once this view exists, and by then onViewCreated has also set
        // sharedPreferences for refreshData.
        swipeRefreshLayout.setOnRefreshListener(this);
        return v;
    }

    // soft refresh
    @Override
    public void onRefresh() {
        // Also covers a refresh not started by a swipe gesture; queryTask.onPostExecute sets it
        // back to false on both success and failure.
        swipeRefreshLayout.setRefreshing(true);
        refreshData();
    }

    // haal data opnieuw op en plaats in database
    public void refreshData() {
        Uri builtUri = Uri.parse("https://" + sharedPreferences.getString(getString(R.string.settings_url), "www.carmagazine.example")
                + "/api/json_model.php?mek=" + merkKey
                + "&tw=" + thumbnailWidth + "&th=" + thumbnailHeight)
                .buildUpon()
                .build();

        // maak url van uri.
        try {
            URL url = new URL(builtUri.toString());
            // A new task starts on every call; execute() runs AsyncTasks one after another, so two
            // quick refreshes download in turn.
            new queryTask().execute(url);
        } catch (MalformedURLException e) {
            // A host preference that yields an invalid URL only logs the stack trace; no task
            // starts.
            e.printStackTrace();
        }

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set loadingIndicator
        loadingIndicator = view.findViewById(R.id.techdata_model_progressbar);

        // lees de shared preferences
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // getDimension gives pixels as a float, and the cast drops the fraction.
        thumbnailWidth = (int) getResources().getDimension(R.dimen.recyclerview_image_width);
        thumbnailHeight = (int) getResources().getDimension(R.dimen.recyclerview_image_height);
        // standaard is het redelijk hoge resolutie. Dit kan worden verlaagd.
        if (!sharedPreferences.getBoolean("high_quality", false)) {
            thumbnailWidth /= 2;
            thumbnailHeight /= 2;
        }

        // maak database voor cached data
        mDb = new LorbevelDbHelper(getActivity()).getWritableDatabase();

        // download data indien nodig
        Cursor cursor;
        // Tablets show only rows whose nieuw_koop is 'J', ordered by volgorde and then name
        // ignoring case, while phones show every row grouped by nieuw_koop first;
        // queryTask.onPostExecute repeats both queries and they must stay in step.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            cursor = mDb.query("model",
                    null,
                    "merk_key = " + merkKey + " AND nieuw_koop = 'J'",
                    null, null, null, "volgorde, LOWER(naam)");
        } else {
            cursor = mDb.query("model",
                    null,
                    "merk_key = " + merkKey,
                    null, null, null, "nieuw_koop, volgorde, LOWER(naam)");
        }

        // kijk of de data van vandaag op de database is gezet. Anders haalt ie sowieso opnieuw de gegevens op
        int datediff = 99;
        // julianday gives fractional days and getInt truncates each one, so 10.8 and 9.9 give 10 -
        // 9 = 1 and a fetch, while 10.8 and 10.1 give 0. With no cached row for the brand datediff
        // stays 99.
        String sql = "SELECT julianday('now') , julianday(datum) FROM model WHERE merk_key = " + merkKey + " LIMIT 1";
        Cursor date = mDb.rawQuery(sql, null);
        if (date.moveToFirst()) {
            datediff = date.getInt(0) - date.getInt(1);
        }
        date.close();


        // A fetch needs a positive day difference plus either an empty list or a network. On a
        // tablet, today's rows with none flagged 'J' give an empty cursor but datediff 0, so
        // nothing is fetched.
        if (((cursor.getCount() == 0) || NetworkUtils.isNetworkAvailable(mContext)) && (datediff > 0)) {

            refreshData();
        }

        // citieer de recyclerview
        mModelList = getView().findViewById(R.id.techdata_model_recylcer_view);

        RecyclerView.LayoutManager layoutManager;

        // zet het aantal kolommen, afhankelijk van telefoon of tablet
        if (getResources().getBoolean(R.bool.is_tablet)) {
            layoutManager = new GridLayoutManager(getActivity(),
                    getResources().getInteger(R.integer.gridview_number_of_columns));
            mModelList.setLayoutManager(layoutManager);
        } else {
            layoutManager = new LinearLayoutManager(getActivity());
            mModelList.setLayoutManager(layoutManager);
        }

        mModelList.setHasFixedSize(true);
        // The adapter starts on the cached cursor even while a download runs; queryTask swaps in a
        // new cursor when it finishes.
        mAdapter = new ModelAdapter(getContext(), this, cursor);
        mModelList.setAdapter(mAdapter);

        // zet de share intent
        ShareActionProvider mShareActionProvider = new ShareActionProvider(getActivity());

        Cursor c = mDb.query("merk",
                null,
                "merk_key = " + merkKey,
                null, null, null, null);

        // Without a row in merk for this brand no share intent is set. The link is the brand name
        // lower-cased with spaces turned into hyphens, so "Grand Tour" becomes /grand-tour.
        if (c.moveToFirst()) {
            String naam = c.getString(c.getColumnIndex("naam"));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, naam);
            intent.putExtra(Intent.EXTRA_TEXT,
                    "https://" + sharedPreferences.getString(getString(R.string.settings_url), "www.carmagazine.example")
                        + "/" + naam.toLowerCase().replace(" ", "-"));
            mShareActionProvider.setShareIntent(intent);
        }
        c.close();


    }


    /**
     * Builds the same request as refreshData, but computes the halved thumbnail sizes into locals
     * and leaves the fields alone; the URL carries merkKey, and sharedPreferences must already be
     * set.
     */
    public void getModelsForBrand(int brandkey) {
        int thumbWidth = (int) getResources().getDimension(R.dimen.recyclerview_image_width);
        int thumbHeight = (int) getResources().getDimension(R.dimen.recyclerview_image_height);
        // standaard is het redelijk hoge resolutie. Dit kan worden verlaagd.
        if (!sharedPreferences.getBoolean("high_quality", false)) {
            thumbWidth /= 2;
            thumbHeight /= 2;
        }

        Uri builtUri = Uri.parse("https://" + sharedPreferences.getString(getString(R.string.settings_url), "www.carmagazine.example")
                + "/api/json_model.php?mek=" + merkKey
                + "&tw=" + thumbWidth + "&th=" + thumbHeight)
                .buildUpon()
                .build();

        // maak url van uri.
        try {
            URL url = new URL(builtUri.toString());
            new queryTask().execute(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for network checks and for the error Toast in queryTask, which can run after the
        // fragment has left the screen.
        mContext = context;
        isTablet = getResources().getBoolean(R.bool.is_tablet);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Opens the variants of the tapped model when the techniek table already has rows for it, or
     * when the network is up; otherwise it only shows a Toast.
     */
    @Override
    public void onListItemClick(int modelKey) {
        // check of die modelkey database is opgeslagen. Dit gebeurt in TechDataUitvoering

        Cursor cursor = mDb.query("techniek",
                null,
                "model_key = " + modelKey,
                null, null, null, null);
        if (cursor.moveToFirst()) {
            // succes! Keres naar ongelofelijke detailpagina
            TechDataUitvoering fragment = new TechDataUitvoering();
            fragment.setModelKey(modelKey);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Added on top of main_container under back-stack name "uitvoering", so Back removes
            // it and shows this list again.
            ft.add(R.id.main_container, fragment);
            ft.addToBackStack("uitvoering");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
        } else {
            // hmmm, geen data opgeslagen over dit model. Meld dit aan gebruiker
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                TechDataUitvoering fragment = new TechDataUitvoering();
                fragment.setModelKey(modelKey);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.main_container, fragment);
                ft.addToBackStack("uitvoering");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            } else {
                Toast.makeText(getActivity(), getString(R.string.connection_required), Toast.LENGTH_LONG).show();
            }
        }
        cursor.close();
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * An inner class, so it reads merkKey, mDb and the views of the fragment that started it.
     */
    public class queryTask extends AsyncTask<URL, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Show progress bar
            if (loadingIndicator != null) {
                loadingIndicator.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(URL... params) {
            // Only the first URL passed to execute() is used.
            URL searchURL = params[0];
            String jsonString = null;
            try {
                // On an IOException jsonString stays null, and onPostExecute then shows the error
                // Toast.
                jsonString = NetworkUtils.getResponseFromHttpUrl(searchURL);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if ((jsonString != null) && (!jsonString.equals(""))) {
                // decodeer de data en vul database
                JSONArray ja = null;
                try {
                    // A reply that is not a JSON array leaves ja null, so the cached rows stay as
                    // they were; the string is still non-empty, so onPostExecute requeries and
                    // shows those rows.
                    ja = new JSONArray(jsonString);
                } catch (JSONException j) {
                }

                if (ja != null) {
                    // Clear database van dit merk
                    mDb.delete("model", "merk_key = " + merkKey, null);
                    for (int i=0; i < ja.length(); i++) {
                        try {
                            JSONObject obj = ja.getJSONObject(i);
                            ContentValues cv = new ContentValues();
                            cv.put("naam",          obj.getString("name"));
                            // The brand key comes from this fragment, not from the reply.
                            cv.put("merk_key",      merkKey);
                            cv.put("model_key",     obj.getInt("modelKey"));
                            cv.put("volgorde",      obj.getInt("order"));
                            cv.put("nieuw_koop",    obj.getString("nieuwTekoop"));
                            // decodeer het plaatje
                            byte[] imageAsBytes = Base64.decode(obj.getString("thumbnail"), Base64.DEFAULT);
                            cv.put("thumbnail",    imageAsBytes);

                            mDb.insert("model", null, cv);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
            return jsonString;
        }

        @Override
        protected void onPostExecute(String jsonString) {

            // Any non-empty reply counts as success here, including one that did not parse.
            if ((jsonString != null) && (!jsonString.equals(""))) {
                // Query data en zet naar adapter
                Cursor cursor;
                if (isTablet) {
                    cursor = mDb.query("model",
                            null,
                            "merk_key = " + merkKey + " AND nieuw_koop = 'J'",
                            null, null, null, "volgorde, LOWER(naam)");
                } else {
                    cursor = mDb.query("model",
                            null,
                            "merk_key = " + merkKey,
                            null, null, null, "nieuw_koop, volgorde, LOWER(naam)");

                }
                // The requeried cursor replaces the adapter's data on the main thread.
                mAdapter.swapCursor(cursor);


            } else {
                // mContext, not the fragment: the user may have left the screen meanwhile.
                Toast.makeText(mContext, mContext.getString(R.string.error_loading_data), Toast.LENGTH_LONG).show();
            }
            // stop refreshing icon
            if (loadingIndicator != null) {
                loadingIndicator.setVisibility(View.INVISIBLE);
            }
            // Runs on both paths, so the pull-to-refresh spinner always stops.
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
