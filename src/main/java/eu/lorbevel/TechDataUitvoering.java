/*
 * Shows the variants of one car model, given by modelKey, from a local SQLite cache and opens a
 * detail fragment for the chosen one. onViewCreated checks how old the model's cached rows are,
 * starts queryTask when a download is due and fills a UitvoeringAdapter from the uitvoering table;
 * on a big tablet in landscape it also loads the first variant into the side detail pane.
 * queryTask downloads JSON off the main thread, replaces the model's rows in the techniek table,
 * then requeries and swaps the adapter's cursor. modelKey is saved with the instance state and
 * restored in onCreate, and SQLite reference counting keeps the database open for a running task.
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

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UitvoeringAdapter calls onListItemClick with the tapped variant's key.
 */
public class TechDataUitvoering extends Fragment implements
        UitvoeringAdapter.ListItemClickListener {

    private OnFragmentInteractionListener mListener;
    private UitvoeringAdapter mAdapter;
    private RecyclerView mTechlist;
    private ProgressBar loadingIndicator;

    /**
     * Set through setModelKey before the fragment is added, and saved under MODEL_KEY for
     * recreation.
     */
    private int modelKey;
    private String TAG = "TechDataUitvoering";

    private static final String MODEL_KEY = "model_key";

    /**
     * Opened in onViewCreated, used by queryTask from a background thread, and closed in onDetach.
     */
    private SQLiteDatabase mDb;

    private Context mContext;

    /**
     * The framework recreates the fragment through this constructor, so after recreation modelKey
     * comes back only from the saved state read in onCreate.
     */
    public TechDataUitvoering() {
        // Required empty public constructor
    }

    /**
     * Must be called before the fragment is added, because onViewCreated builds its queries and
     * request from this key.
     */
    public void setModelKey(int model_k) { modelKey = model_k; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.techdata_uitvoering, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // set loadingIndicator
        loadingIndicator = view.findViewById(R.id.techdata_uitvoering_progressbar);

        // A local here, read both for the request host and for the share link.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        mDb = new LorbevelDbHelper(getActivity()).getWritableDatabase();

        // kijk of de data van vandaag op de database is gezet. Anders haalt ie sowieso opnieuw de gegevens op
        int datediff = 99;
        // Same truncating day count as for models: rows stored earlier in the same day give 0, and
        // no rows for the model leave 99.
        String sql = "SELECT julianday('now') , julianday(datum) FROM techniek WHERE model_key = " + modelKey + " LIMIT 1";
        Cursor date = mDb.rawQuery(sql, null);
        if (date.moveToFirst()) {
            datediff = date.getInt(0) - date.getInt(1);
        }
        date.close();


        // download data indien nodig
        Cursor cursor = mDb.query("uitvoering",
                    null,
                    "model_key = " + modelKey,
                    null, null, null, "brandstof_key, volgorde, LOWER(naam)");

        // With cached rows and no network nothing is fetched; with a network but rows from the
        // same day (datediff 0) nothing is fetched either.
        if (((cursor.getCount() == 0) || NetworkUtils.isNetworkAvailable(mContext)) && (datediff > 0)) {
            Uri builtUri = Uri.parse("https://" + sharedPreferences.getString(getString(R.string.settings_url), "www.carmagazine.example")
                    + "/api/json_uitvoering.php?mok=" + modelKey)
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

        // Het eerste item laden indien tablet
        if ((cursor.moveToFirst()) && (getResources().getBoolean(R.bool.is_big_tablet_in_landscape_mode))) {
            Uitvoering fragment = new Uitvoering();
            fragment.setUitvoeringKey(cursor.getInt(cursor.getColumnIndex("uitvoering_key")));
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.techdata_detail_fragment, fragment);
            ft.commit();
        }

        // setup recyclerview
        mTechlist = getView().findViewById(R.id.techdata_uitvoering_recylcer_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mTechlist.setLayoutManager(layoutManager);
        mTechlist.setHasFixedSize(true);
        mAdapter = new UitvoeringAdapter(getContext(), this, cursor);
        mTechlist.setAdapter(mAdapter);

        // zet de share intent
        ShareActionProvider mShareActionProvider = new ShareActionProvider(getActivity());


        // haal eerste deel van naam uit onderliggende tabel
        Cursor c = mDb.query("model",
                null,
                "model_key = " + modelKey,
                null, null, null, null);

        // Both the model row and its brand row must exist, or no share intent is set.
        if (c.moveToFirst()) {
            int mekKey = c.getInt(c.getColumnIndex("merk_key"));
            Cursor d = mDb.query("merk",
                    null,
                    "merk_key = " + mekKey,
                    null, null, null, null);
            if (d.moveToFirst()) {
                String merk = d.getString(d.getColumnIndex("naam"));
                String naam = c.getString(c.getColumnIndex("naam"));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // With brand "Grand" and model "Tour Sport" the subject is "Grand Tour Sport" and
                // the link ends in /grand/tour-sport.
                intent.putExtra(Intent.EXTRA_SUBJECT, merk  + " " + naam);
                intent.putExtra(Intent.EXTRA_TEXT,
                        "https://" + sharedPreferences.getString(getString(R.string.settings_url), "www.carmagazine.example")
                                + "/" + merk.toLowerCase().replace(" ", "-")
                                + "/" + naam.toLowerCase().replace(" ", "-"));
                mShareActionProvider.setShareIntent(intent);
            }
            d.close();
        }
        c.close();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so queryTask can show its error Toast after the fragment has detached.
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // If onViewCreated never ran, mDb is null and nothing is closed.
        if (mDb != null) {
            // The database opened in onViewCreated is closed here. A task that finishes after
            // detach holds its own reference until it ends.
            mDb.close();
        }
    }

    @Override
    public void onListItemClick(int uitvoeringKey) {
        // check of internet beschikbaar is
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            // succes! Keres naar ongelofelijke detailpagina
            Uitvoering fragment = new Uitvoering();
            fragment.setUitvoeringKey(uitvoeringKey);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // On a big landscape tablet the detail replaces the side pane without a back-stack
            // entry; elsewhere it is added over main_container and Back returns to this list.
            if (getResources().getBoolean(R.bool.is_big_tablet_in_landscape_mode)) {
                ft.replace(R.id.techdata_detail_fragment, fragment);
            } else {
                ft.add(R.id.main_container, fragment);
                ft.addToBackStack("uitvoering");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            }
            ft.commit();
        } else {
            // geen internetverbinding. Meld dit aan gebruiker
            Toast.makeText(getActivity(), getString(R.string.connection_required), Toast.LENGTH_LONG).show();
        }
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
/*
* Save the necessary data in case the user rotates the screen or the Activity is re-created.
*/
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putInt(MODEL_KEY, modelKey);
    }


    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Bundle is null on first creation, so the value from setModelKey stays; a saved
        // Bundle without the key also leaves modelKey unchanged.
        if (savedInstanceState != null) {
            // Restore state members from saved instance
            if (savedInstanceState.containsKey(MODEL_KEY)) {
                modelKey = savedInstanceState.getInt(MODEL_KEY);
            }
        }
    }


    /**
     * An inner class, so it shares modelKey, mDb and the views of the fragment that started it.
     */
    public class queryTask extends AsyncTask<URL, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Keeps the database open until onPostExecute, though the fragment may detach first.
            mDb.acquireReference();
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
                jsonString = NetworkUtils.getResponseFromHttpUrl(searchURL);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A null or empty reply skips the database and reaches onPostExecute as a failure.
            if ((jsonString != null) && (!jsonString.equals(""))) {

                // decodeer de data en vul database
                JSONArray ja = null;
                try {
                    ja = new JSONArray(jsonString);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not JSON is a failure
                    jsonString = null;
                }

                if (ja != null) {
                    // Clear database van dit model
                    mDb.delete("techniek", "model_key = " + modelKey, null);
                    for (int i = 0; i < ja.length(); i++) {
                        try {
                            JSONObject obj = ja.getJSONObject(i);
                            ContentValues cv = new ContentValues();
                            cv.put("naam", obj.getString("name"));
                            cv.put("model_key", modelKey);
                            cv.put("volgorde", obj.getInt("order"));
                            cv.put("uitvoering_key", obj.getInt("uitvoeringKey"));
                            cv.put("brandstof_key", obj.getInt("brandstofKey"));
                            // getInt also accepts numeric strings, but a missing or non-numeric
                            // value throws and drops the whole row.
                            cv.put("price", obj.getInt("price"));
                            cv.put("co2", obj.getInt("co2"));
                            cv.put("label", obj.getString("label"));
                            cv.put("fuel_economy", obj.getDouble("fuelEconomy"));

                            // insert returns -1 on failure without throwing, so a rejected row is
                            // skipped silently.
                            mDb.insert("techniek", null, cv);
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

            // stop progress indicator
            if (loadingIndicator != null) {
                // Hidden first, whatever the result.
                loadingIndicator.setVisibility(View.INVISIBLE);
            }
            // Replies of 32 characters or fewer count as failure. For example "[]" (2 characters)
            // parses and clears the model's rows in doInBackground, yet shows the error Toast.
            if ((jsonString != null) && (!jsonString.equals("")) && (jsonString.length() > 32)) {
                // Query data en zet naar adapter
                Cursor cursor = mDb.query("uitvoering",
                        null,
                        "model_key = " + modelKey,
                        null, null, null, "brandstof_key, volgorde, LOWER(naam)");
                mAdapter.swapCursor(cursor);

                // Het eerste item laden indien tablet (and the screen is still shown)
                if ((cursor.moveToFirst()) && isAdded() && (getResources().getBoolean(R.bool.is_big_tablet_in_landscape_mode))) {
                    Uitvoering fragment = new Uitvoering();
                    fragment.setUitvoeringKey(cursor.getInt(cursor.getColumnIndex("uitvoering_key")));
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.techdata_detail_fragment, fragment);
                    ft.commit();
                }


            } else {
                // mContext, not the fragment: the user may have left the screen meanwhile.
                Toast.makeText(mContext, mContext.getString(R.string.error_loading_data), Toast.LENGTH_LONG).show();
            }
            // Matches acquireReference in onPreExecute on both branches; if onDetach has already
            // closed the database, this releases the last reference and closes it.
            mDb.releaseReference();
        }
    }
}
