/*
 * Offers a dialog for a free-text search. When the user submits the edit field, onEditorAction
 * empties the tekst_search_results table and builds a search URL on the host stored in shared
 * preferences, with thumbnail size, result count and the query as parameters. It then starts
 * queryTask, shows a toast and dismisses itself. queryTask fetches the response in the background.
 * Back on the main thread it parses the response as a JSON array and inserts one row per object,
 * with each Base64 thumbnail decoded to bytes. It then opens an Autotest fragment marked
 * is_search_result. The database handle and the fragment manager are fields filled in
 * onEditorAction, and the task uses them after the dialog has gone.
 */
package eu.lorbevel;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import eu.lorbevel.data.LorbevelDbHelper;
import eu.lorbevel.utilities.NetworkUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search extends DialogFragment implements TextView.OnEditorActionListener{

    private String TAG = Search.class.getSimpleName();
    /**
     * Only assigned in queryTask.onPostExecute, to the results fragment it opens.
     */
    private Fragment fragment;
    /**
     * This is captured from the activity before the dialog is dismissed, because queryTask commits
     * its transaction afterwards.
     */
    private FragmentManager fragmentManager;
    private EditText mEditText;
    private SQLiteDatabase mDb;
    private Context mContext;


    public Search() {
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);

        mContext = ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.search_fragment,container);
        mEditText = v.findViewById(R.id.search_input);
        mEditText.setOnEditorActionListener(this);
        mEditText.requestFocus();
        // Together with the focus request, this shows the keyboard as soon as the dialog opens so
        // the user can type at once.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        fragmentManager = getActivity().getSupportFragmentManager();
        return v;
    }

    /**
     * Any editor action starts a search, whatever its actionId. Returning true marks the event as
     * handled.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event){

        // getDimension gives pixels as a float, and the cast truncates them, for example 120.75
        // becomes 120.
        int thumbnailWidth = (int)getResources().getDimension(R.dimen.recyclerview_image_width);
        int thumbnailHeight = (int)getResources().getDimension(R.dimen.recyclerview_image_height);
        String query = v.getText().toString();
        fragmentManager = getActivity().getSupportFragmentManager();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        LorbevelDbHelper dbHelper = new LorbevelDbHelper(getActivity());
        mDb = dbHelper.getWritableDatabase();
        // Results from the previous search are removed first, so the table only ever holds rows
        // for the latest query. This happens even if the URL later turns out malformed.
        mDb.delete("tekst_search_results", null, null);

        // The host comes from the settings, with a built-in default when none is stored. The n
        // parameter carries the number_of_reviews_to_show resource.
        Uri builtUri = Uri.parse("https://" + sharedPrefs.getString(getString(R.string.settings_url), "www.lorbevel.nl") + "/api/search_text_JSON.php").buildUpon()
                .appendQueryParameter("tw", Integer.toString(thumbnailWidth))
                .appendQueryParameter("th", Integer.toString(thumbnailHeight))
                .appendQueryParameter("n", String.valueOf(getResources().getInteger(R.integer.number_of_reviews_to_show)))
                .build();
        // appendQueryParameter encodes the raw text, so a query of "golf gti" is sent as
        // q=golf%20gti.
        builtUri = builtUri.buildUpon()
                .appendQueryParameter("q", query)
                .build();

        URL url;
        try {
            url = new URL(builtUri.toString());
            // A MalformedURLException skips both the task and the toast, but the dialog is still
            // dismissed below.
            new Search.queryTask().execute(url);
            CharSequence text = getString(R.string.searching_for) + " " + query;
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(getActivity(), text, duration);
            toast.show();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        dismiss();
        return true;
    }

    public class queryTask extends AsyncTask<URL, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Returns null when the request throws an IOException. onPostExecute treats null like an
         * empty response.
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

            return queryResults;
        }

        @Override
        protected void onPostExecute(String results) {

            // A null or empty response inserts nothing, but the results fragment is still opened
            // below.
            if (results != null && !results.equals("")){
                JSONArray resultsArray = null;
                try {
                    resultsArray = new JSONArray(results);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A response that is not a JSON array leaves resultsArray null, so no rows are
                // inserted.
                if( resultsArray != null){
                    for ( int i=0; i<resultsArray.length(); i++) {
                        JSONObject resultsObject = null;
                        // If any key is missing or has the wrong type, a JSONException skips that
                        // one object before its insert, and the loop goes on with the next.
                        try {
                            resultsObject = resultsArray.getJSONObject(i);
                            ContentValues cv = new ContentValues();
                            // The JSON keys are mapped here to the table's column names, so a
                            // change on either side must be made in this list.
                            cv.put("tekst_key", resultsObject.getString("tekstKey"));
                            cv.put("merk_key", resultsObject.getInt("merkKey"));
                            cv.put("model_key", resultsObject.getInt("modelKey"));
                            cv.put("uitvoering_key", resultsObject.getInt("uitvoeringKey"));
                            cv.put("foto_key", resultsObject.getInt("photoKey"));
                            cv.put("kleur_licht", resultsObject.getString("colorLight"));
                            cv.put("kleur_midden", resultsObject.getString("colorMedium"));
                            cv.put("kleur_donker", resultsObject.getString("colorDark"));
                            cv.put("titel", resultsObject.getString("title"));
                            cv.put("datum", resultsObject.getString("date"));
                            cv.put("summary", resultsObject.getString("summary"));
                            cv.put("product_name", resultsObject.getString("productName"));
                            cv.put("product_type", resultsObject.getString("productType"));
                            byte[] binaryFormat = Base64.decode(resultsObject.getString("thumbnail"), Base64.DEFAULT);
                            cv.put("thumbnail", binaryFormat);

                            mDb.insert("tekst_search_results", null, cv);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // The fragment is added on top of main_container under the back-stack name "search",
            // so Back returns to the screen underneath.
            fragment = new Autotest();
            Bundle args = new Bundle();
            args.putBoolean("is_search_result", true);
            fragment.setArguments(args);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.main_container, fragment);
            transaction.addToBackStack("search");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // The results may come after the app went to the background and saved its state.
            transaction.commitAllowingStateLoss();
        }
    }
}
