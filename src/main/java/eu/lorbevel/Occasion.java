/*
 * Lists used cars for one model in a RecyclerView. Data is fetched as a JSON array from the
 * configured server, on first display, when the network is up or on pull-to-refresh. queryTask
 * parses the rows off the UI thread into its own list. On the UI thread, that list replaces the
 * shared gebruikteAutos, which is then sorted by year before the adapter is notified. Tapping a
 * car opens a server redirect URL, built from the car's keys, in an outside app.
 */
package eu.lorbevel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import eu.lorbevel.utilities.NetworkUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Occasion extends Fragment implements OccasionAdapter.ListItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private String TAG = "Occasion";

    // The list that displays the used cars
    private RecyclerView mOccasionList;

    private ProgressBar loadingIndicator;

    private Context mContext;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Must be set before the view is created; it is sent as the mok parameter, for example mok=17.
     */
    private int modelKey;

    // For screen density and size
    private Boolean isTablet;

    //SharedPreferences
    private SharedPreferences sharedPreferences;

    // Used cars loaded from the server
    private ArrayList<GebruikteAuto> gebruikteAutos;

    /**
     * The adapter is given the same list object that queryTask clears and refills in place, so
     * notifyDataSetChanged is enough to show new data.
     */
    private OccasionAdapter mAdapter;

    public void setModelKey(int modelKey) {
        this.modelKey = modelKey;
    }

    private OnFragmentInteractionListener mListener;

    public Occasion() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is created once per fragment instance; each completed download replaces its
        // contents.
        gebruikteAutos = new ArrayList<GebruikteAuto>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mView = inflater.inflate(R.layout.techdata_model, container, false);

        swipeRefreshLayout = mView.findViewById(R.id.techdata_model_refresh);

        // setup SwipeRefreshLayout.OnRefreshListener
        swipeRefreshLayout.setOnRefreshListener(this);

        return mView;
    }

    @Override
    public void onRefresh() {
        // The spinner is stopped again in onPostExecute, or right away if the URL cannot be built.
        swipeRefreshLayout.setRefreshing(true);
        refreshData();
    }

    public void refreshData() {

        URL url = null;

        String serverURL = sharedPreferences.getString(getString(R.string.settings_url), "www.lorbevel.nl");
        Uri.Builder builder = Uri.parse("https://" + serverURL + "/mobiel/Android/" + "occasion_JSON.php?mok=" + modelKey).buildUpon();
        Uri uri = builder.build();

        try {
            url = new URL(uri.toString());
            new queryTask().execute(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(mContext, mContext.getString(R.string.error_loading_data), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingIndicator   = view.findViewById(R.id.techdata_model_progressbar);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Loads when the list is empty or whenever the network is available; the cars then
        // replace the ones shown.
        if ((gebruikteAutos.size() == 0) || NetworkUtils.isNetworkAvailable(mContext)) {
            // This starts the task before the adapter exists. onPostExecute is posted to the UI
            // thread and only runs after onViewCreated returns, so mAdapter is set by then.
            refreshData();
        }

        mOccasionList = getView().findViewById(R.id.techdata_model_recylcer_view);

        // Tablets use a grid whose column count comes from a resource; phones use a single-column
        // list.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            // use a grid layout manager on tablets
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.gridview_number_of_columns));
            mOccasionList.setLayoutManager(layoutManager);
        }
        else {
            // use a linear layout manager
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            mOccasionList.setLayoutManager(layoutManager);
        }

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mOccasionList.setHasFixedSize(true);

        // specify an adapter
        mAdapter = new OccasionAdapter(this, gebruikteAutos);
        mOccasionList.setAdapter(mAdapter);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        isTablet = getResources().getBoolean(R.bool.is_tablet);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onListItemClick(int clickedItemIndex) {
        // Needs a connection; otherwise only a toast appears. The tapped car's klantKey and
        // affiliatesKey become the kk and ak parameters.
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            String klantKey = gebruikteAutos.get(clickedItemIndex).klantKey;
            String affiliatesKey = gebruikteAutos.get(clickedItemIndex).affiliatesKey;
            String serverURL = sharedPreferences.getString(mContext.getResources().getString(R.string.settings_url), "www.lorbevel.nl");
            String url = "https://" + serverURL + "/redirect.php?kk=" + klantKey + "&ak=" + affiliatesKey;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        } else {
            Toast.makeText(getActivity(), getString(R.string.connection_required), Toast.LENGTH_LONG).show();
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Fetches the JSON array off the UI thread; the cars found replace the shared list on the UI
     * thread, where the adapter reads it.
     */
    public class queryTask extends AsyncTask<URL, Void, String> {

        /**
         * Filled on the background thread and private to this task, so the shared list is only
         * touched on the UI thread.
         */
        private final ArrayList<GebruikteAuto> found = new ArrayList<GebruikteAuto>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (loadingIndicator != null) {
                loadingIndicator.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(URL... params) {
            URL searchURL = params[0];
            String responseText = null;
            try {
                responseText = NetworkUtils.getResponseFromHttpUrl(searchURL);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A null response after an IOException, or an empty body, skips parsing and leads to
            // the error toast.
            if ((responseText != null) && !responseText.equals("")) {

                JSONArray productDataJSON = null;

                try {
                    // If the text is not a JSON array, productDataJSON stays null and found stays
                    // empty.
                    productDataJSON = new JSONArray(responseText);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (productDataJSON != null) {
                    for (int i = 0; i < productDataJSON.length(); i++) {

                        JSONObject tempObject = null;

                        try {
                            tempObject =  productDataJSON.getJSONObject(i);
                            // Each row needs all ten fields with the right types; a row with a
                            // missing or mistyped field throws, is skipped, and the other rows are
                            // kept.
                            GebruikteAuto FoundGebruikteAuto = new GebruikteAuto(
                                    tempObject.getString("productName"),
                                    tempObject.getInt("price"),
                                    tempObject.getString("URL"),
                                    tempObject.getInt("km"),
                                    tempObject.getInt("year"),
                                    tempObject.getString("photoURL"),
                                    tempObject.getString("label"),
                                    tempObject.getString("fuelType"),
                                    tempObject.getString("affiliatesKey"),
                                    tempObject.getString("klantKey")
                            );

                            found.add(FoundGebruikteAuto);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return responseText;
        }

        @Override
        protected void onPostExecute(String responseText) {

            // Notify the user if an error occured getting the data

            // mContext, not the fragment: the user may have left the screen meanwhile.
            if ((responseText == null) || responseText.equals("")) {
                Toast.makeText(mContext, mContext.getString(R.string.error_loading_data), Toast.LENGTH_LONG).show();
            } else {
                // Any non-empty response replaces the list, so both "[]" and text that fails to
                // parse clear it without a toast.
                gebruikteAutos.clear();
                gebruikteAutos.addAll(found);
            }

            // Hide progresbar
            if (loadingIndicator != null) {
                loadingIndicator.setVisibility(View.INVISIBLE);
            }

            // sort on year
            Collections.sort(gebruikteAutos, new Comparator<GebruikteAuto>() {
                @Override
                public int compare(GebruikteAuto gebruikteAuto1, GebruikteAuto gebruikteAuto2) {
                    // Ascending by year; for example, 2015 against 2018 gives -3, so the 2015 car
                    // comes first. The sort also runs after a failed load, on the old contents.
                    return gebruikteAuto1.jaar - gebruikteAuto2.jaar;
                }
            });

            mAdapter.notifyDataSetChanged();
            // Stops the pull-to-refresh spinner on both the success path and the error path.
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
