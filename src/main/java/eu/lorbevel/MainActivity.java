/*
 * Hosts the app's tabs in a bottom navigation bar and swaps the tab fragments into main_container.
 * On create it checks the stored host, or picks one from the device locale when none is stored,
 * then opens the SQLite database and restores the last tab. Options menu items open search, plate
 * lookup, about, share, settings and a valuation screen; search, plate lookup and valuation open
 * only when a connection is reported. Changing the host empties the article tables. On stop, and
 * after a host change, cached files that no article or news row references are deleted with their
 * rows.
 */
package eu.lorbevel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

import eu.lorbevel.data.LorbevelDbHelper;
import eu.lorbevel.utilities.NetworkUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;


public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

    private final String TAG = MainActivity.class.getSimpleName();

    public static final String YOUTUBE_KEY = "eu.lorbevel.YOUTUBE_KEY";
    private Fragment fragment;
    private FragmentManager fragmentManager;
    private SharedPreferences sharedPreferences;
    private ShareActionProvider mShareActionProvider;
    /**
     * Menu item id of the tab on screen, saved under ACTIVE_FRAGMENT; it stays 0 until a tab is
     * tapped or restored.
     */
    private int activeFragment;
    private static final String ACTIVE_FRAGMENT = "active_fragment";
    /**
     * Writable handle shared by the preference listener and clearCache; both skip their database
     * work while it is null.
     */
    private SQLiteDatabase mDb;


    /**
     * Each tap creates a new fragment for the tab and replaces whatever is in main_container
     * without touching the back stack, then records the item id so it can be saved.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            switch (item.getItemId()) {
                case R.id.navigation_news:
                    fragment = new Nieuws();
                    break;
                case R.id.navigation_tests:
                    fragment = new Autotest();
                    break;
                case R.id.navigation_techdata:
                    fragment = new TechData();
                    break;
                case R.id.navigation_games:
                    fragment = new Game();
                    break;
            }
            fragmentManager.beginTransaction().replace(R.id.main_container, fragment).commit();
            activeFragment = item.getItemId();
            // Returning true lets the bar show the tapped item as selected.
            return true;
        }
    };

    //Catch the new intent
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // The requested tab is selected, which shows it through the navigation listener.
        setIntent(intent);

        Bundle extras = getIntent().getExtras();
        // With no extras, or no type key, the current tab stays; a type of news in any letter case
        // opens the news tab, and any other value opens the tests tab.
        if (extras == null || !extras.containsKey("type")) {
            return;
        } else if (extras.get("type").toString().equalsIgnoreCase("news")) {
            activeFragment = R.id.navigation_news;
        } else activeFragment = R.id.navigation_tests;
        ((BottomNavigationView) findViewById(R.id.navigation)).setSelectedItemId(activeFragment);

    }

    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
       // Called before super.onCreate, so the activity is created in the mode that follows the
       // system setting.
       AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered before the host checks below, so their writes reach
        // onSharedPreferenceChanged; the null checks on mDb there matter because the database is
        // opened only further down.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // Reset the preferences when the stored host does not form a valid URL
        if(sharedPreferences.getString(getString(R.string.settings_url),null) != null) {
            Uri builtUri = Uri.parse("https://"+sharedPreferences.getString(getString(R.string.settings_url), null))
                    .buildUpon()
                    .build();
            try {
                new URL(builtUri.toString());
            } catch (MalformedURLException mue) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.clear();
                // commit writes synchronously, so the null check below already sees no host and
                // picks a new one.
                editor.commit();
            }

        }

        if (sharedPreferences.getString(getString(R.string.settings_url), null) == null) {
            //We have to set a value and we find the country of the phone.
            String countryCode = Locale.getDefault().getCountry();
            // Trace: country BE with language fr fails the BE branch and the fr branch, which
            // excludes BE, and lands on the fr-be host; country CH with language fr gets the fr
            // host; country US with language en falls through to the uk host.
            String lorbeVelDomain;
            // Country code is checked first, then the language; the first match wins. French-speaking
            // Belgium gets its own site.
            if (countryCode.equalsIgnoreCase("nl"))
                lorbeVelDomain = "www.carmag-nl.example";
            else if (countryCode.equalsIgnoreCase("be") && !Locale.getDefault().getLanguage().equalsIgnoreCase("fr"))
                lorbeVelDomain = "www.carmag-be.example";
            else if (countryCode.equalsIgnoreCase("de") || (Locale.getDefault().getLanguage().equalsIgnoreCase("de")))
                lorbeVelDomain = "www.carmag-de.example";
            else if (countryCode.equalsIgnoreCase("dk") || (Locale.getDefault().getLanguage().equalsIgnoreCase("da")))
                lorbeVelDomain = "www.carmag-dk.example";
            else if (countryCode.equalsIgnoreCase("it") || (Locale.getDefault().getLanguage().equalsIgnoreCase("it")))
                lorbeVelDomain = "www.carmag-it.example";
            else if (countryCode.equalsIgnoreCase("es") || (Locale.getDefault().getLanguage().equalsIgnoreCase("es")))
                lorbeVelDomain = "www.carmag-es.example";
            else if (countryCode.equalsIgnoreCase("se"))
                lorbeVelDomain = "www.carmag-se.example";
            else if (countryCode.equalsIgnoreCase("fr") || (Locale.getDefault().getLanguage().equalsIgnoreCase("fr") && !countryCode.equalsIgnoreCase("be")))
                lorbeVelDomain = "www.carmag-fr.example";
            else if (countryCode.equalsIgnoreCase("be") || (Locale.getDefault().getLanguage().equalsIgnoreCase("fr")))
                lorbeVelDomain = "www.carmag-fr-be.example";
            else lorbeVelDomain = "www.carmag-uk.example";

            // All other preferences are cleared before the chosen host is stored, and the write is
            // committed at once.
            sharedPreferences.edit().clear().putString(getString(R.string.settings_url), lorbeVelDomain).commit();
        }


        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        navigation.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);

        //Init of SQLiteDb
        LorbevelDbHelper dbHelper = new LorbevelDbHelper(this);
        // Opened here and closed in onDestroy.
        mDb = dbHelper.getWritableDatabase();

        fragmentManager = getSupportFragmentManager();

        if (savedInstanceState != null) {
            // The tabs reopen their own article (Autotest, Nieuws), so the screens that the fragment
            // manager restored above the tab go, with their back stack entries.
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // If the key is missing, no fragment is chosen here; the check below still keeps any
            // tab the fragment manager restored.
            if (savedInstanceState.containsKey(ACTIVE_FRAGMENT)) {
                switch (savedInstanceState.getInt(ACTIVE_FRAGMENT)) {
                    case R.id.navigation_games:
                        fragment = new Game();
                        break;
                    case R.id.navigation_news:
                        fragment = new Nieuws();
                        break;
                    case R.id.navigation_techdata:
                        fragment = new TechData();
                        break;
                    case R.id.navigation_tests:
                    default:
                        fragment = new Autotest();
                        break;

                }
            }
            // A fresh start leaves activeFragment 0 until a tab is tapped; when 0 is saved and
            // read back, the switch falls to default and Autotest opens.
            activeFragment = savedInstanceState.getInt(ACTIVE_FRAGMENT);
        } else {
            // With no saved state, the tests tab is the start screen.
            fragment = new Autotest();
        }
        // A tab that the fragment manager restored is kept, with the article it reopens.
        if (fragmentManager.findFragmentById(R.id.main_container) == null) {
            fragmentManager.beginTransaction().replace(R.id.main_container, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        menu.findItem(R.id.action_share);

        return true;
    }

    private Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out this content!");
        return shareIntent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            // Search, plate lookup and valuation each need NetworkUtils to report a network;
            // otherwise a toast asks for a connection and false is returned.
            if (NetworkUtils.isNetworkAvailable(this)) {
                fragmentManager = getSupportFragmentManager();
                Search search = new Search();
                search.show(fragmentManager, "search");
                return true;
            } else {
                Toast.makeText(this, getString(R.string.connection_required), Toast.LENGTH_LONG).show();
                return false;
            }
        }

        if (id == R.id.action_prefs) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_share) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Carmag website");
            // The stored host name is sent as the message text through the system chooser, under a
            // text/html type.
            shareIntent.putExtra(Intent.EXTRA_TEXT, sharedPreferences.getString(getString(R.string.settings_url), null));
            shareIntent.setType("text/html");
            startActivity(Intent.createChooser(shareIntent, "Share using"));

        }

        if (id == R.id.action_kenteken) {
            if (NetworkUtils.isNetworkAvailable(this)) {
                fragmentManager = getSupportFragmentManager();
                Kenteken kenteken = new Kenteken();
                kenteken.show(fragmentManager, "kenteken");
                return true;
            } else {
                Toast.makeText(this, getString(R.string.connection_required), Toast.LENGTH_LONG).show();
                return false;
            }
        }

        if (id == R.id.action_about) {
            fragmentManager = getSupportFragmentManager();
            About about = new About();
            // Cancelable, so Back or a tap outside the dialog closes it.
            about.setCancelable(true);
            about.show(fragmentManager, "about");
        }

        if (id == R.id.action_value) {
            if (NetworkUtils.isNetworkAvailable(this)) {
                fragmentManager = getSupportFragmentManager();
                fragment = new Value();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Put on the back stack under valuation, so Back returns to the tab it replaced;
                // after recreation onCreate pops such entries.
                transaction.addToBackStack("valuation");
                transaction.replace(R.id.main_container, fragment).commit();
                return true;
            } else {
                Toast.makeText(this, getString(R.string.connection_required), Toast.LENGTH_LONG).show();
                return false;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        // Closed after the listener is removed, so no later host change tries to write to it.
        if (mDb != null) mDb.close();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Every stop removes the cache files that no article or news row refers to, and empties
        // the search results.
        clearCache();

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (getString(R.string.settings_url).equals(key)) {
            //Delete all articles
            if (mDb != null) {
                // The five tables are emptied before clearCache runs, so it then finds no tekst or
                // nieuws keys and removes every cache row together with its file.
                mDb.delete("tekst", null, null);
                mDb.delete("merk", null, null);
                mDb.delete("model", null, null);
                mDb.delete("techniek", null, null);
                mDb.delete("nieuws", null, null);
            }
            clearCache();
        }
    }


    public void clearCache() {

        if (mDb != null) {

            // Selects the file names of cache rows whose tekst_key is in neither tekst nor nieuws;
            // the names are read before the rows are deleted, because the rows are the only record
            // of which files to remove.
            Cursor cursor = mDb.rawQuery("SELECT filename FROM cache WHERE tekst_key NOT IN (SELECT tekst_key FROM tekst)" +
                    " AND tekst_key NOT IN (SELECT nieuws_key FROM nieuws)", null);
            if(cursor.moveToFirst()) {
                do {
                    // Each name is resolved inside the app's cache directory.
                    File file = new File(getCacheDir(), cursor.getString(0));
                    file.delete();
                } while(cursor.moveToNext());
            }
            cursor.close();
            // Remove the cache rows no longer referenced by any article or news item
            mDb.execSQL("DELETE FROM cache WHERE tekst_key NOT IN (SELECT tekst_key FROM tekst)"+
                    " AND tekst_key NOT IN (SELECT nieuws_key FROM nieuws)");

            // The search results table is emptied on every call, whatever the cache held.
            mDb.delete("tekst_search_results", null, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the id that onCreate reads back to rebuild the same tab after recreation.
        outState.putInt(ACTIVE_FRAGMENT, activeFragment);
    }

}
