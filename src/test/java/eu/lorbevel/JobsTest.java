/*
 * Exercises each user job of the app end to end under Robolectric. Each test launches through
 * AppDriver, moves with bottom-navigation tabs, menu items, row taps and followed links, then
 * checks SQLite tables, cache files, WebView URLs and started intents. The private helpers chain
 * these steps. settle runs the queued AsyncTasks and the main looper to the end, while tapOnly and
 * AppDriver.back leave tasks waiting, so a screen can be closed before its download has run. What
 * one step leaves for the next lives in the database, the cache directory and shared preferences.
 */
package eu.lorbevel;

import static eu.lorbevel.AppDriver.db;
import static eu.lorbevel.AppDriver.launch;
import static eu.lorbevel.AppDriver.list;
import static eu.lorbevel.AppDriver.row;
import static eu.lorbevel.AppDriver.settle;
import static eu.lorbevel.AppDriver.tap;
import static eu.lorbevel.AppDriver.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One test a job of shared/JOBS.md, each reached as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Returns the TextView's text as a String so it compares with assertEquals.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Selecting the item swaps the main screen, and settle runs the downloads that screen queued;
     * the same activity is returned so calls can nest.
     */
    private static MainActivity tab(MainActivity activity, int item) {
        activity.<BottomNavigationView>findViewById(R.id.navigation).setSelectedItemId(item);
        settle();
        return activity;
    }

    /** News tab, then the article at that row: its WebView. */
    private static WebView openNews(MainActivity activity, int position) {
        // The news list is laid out 320 by 4000 so the tapped row has a view holder, and tap
        // settles, so the article is already unpacked when its WebView is read.
        tap(list(top(tab(activity, R.id.navigation_news), Nieuws.class), R.id.nieuws_recylcer_view), position);
        return top(activity, NieuwsTekst.class).getView().findViewById(R.id.nieuws_webview);
    }

    /** Tech data tab, first brand, first model: the versions screen. */
    private static TechDataUitvoering openVersions(MainActivity activity) {
        // Each tap settles, so the models and then the versions are stored before the next list is
        // laid out; position 0 picks the first brand and its first model.
        tap(list(top(tab(activity, R.id.navigation_techdata), TechData.class), R.id.techdata_recylcer_view), 0);
        tap(list(top(activity, TechDataModel.class), R.id.techdata_model_recylcer_view), 0);
        return top(activity, TechDataUitvoering.class);
    }

    /** Hands the link to the WebView's own client; returns the newest fragment. */
    private static Fragment follow(MainActivity activity, WebView page, String url) {
        // The client must return true, meaning the app handled the link itself instead of letting
        // the WebView load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
        // Running pending transactions first puts any fragment the link added into the list; the
        // last entry is returned whatever its class, so a link that opens nothing returns the
        // previous screen.
        activity.getSupportFragmentManager().executePendingTransactions();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    private static WebView webView(Fragment fragment) {
        // Every fragment that inflates the autotest_tekst layout keeps its page under this id.
        return fragment.getView().findViewById(R.id.autotest_webview);
    }

    private static String loaded(WebView page) {
        // Reads the last URL handed to loadUrl, as recorded by the Robolectric shadow.
        return shadowOf(page).getLastLoadedUrl();
    }

    private static long rows(String table) {
        // Counts all rows of the table through a new handle on the app database.
        return DatabaseUtils.queryNumEntries(db(), table);
    }

    /** The screens in the main container, bottom to top, and the back stack's depth. */
    private static String screens(MainActivity activity) {
        // Pending transactions run first so the list matches what the user would see after the
        // last step.
        activity.getSupportFragmentManager().executePendingTransactions();
        StringBuilder shown = new StringBuilder();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only fragments in the main container are named, so a result reads for example
            // "Autotest AutotestTekst back 1".
            if (fragment.getId() == R.id.main_container) shown.append(fragment.getClass().getSimpleName()).append(' ');
        }
        return shown + "back " + activity.getSupportFragmentManager().getBackStackEntryCount();
    }

    /** Taps the row and lets only the screen it opens start. */
    private static void tapOnly(MainActivity activity, RecyclerView list, int position) {
        // Unlike tap, no settle follows: the opened screen's tasks stay queued until the test
        // settles.
        row(list, position).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void job01_startChoosesSiteAndOpensReviews() {
        // Offline and with no stored site, start-up must still choose a site and store it under
        // settings_url.
        AppDriver.goOffline();
        MainActivity activity = launch(null).get();
        assertEquals("www.carmag-uk.example", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.settings_url), null));
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        assertEquals(View.VISIBLE, navigation.getVisibility());
        // The tests tab is selected at start, with Autotest filling the main container.
        assertEquals(R.id.navigation_tests, navigation.getSelectedItemId());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof Autotest);
    }

    @Test
    public void job02_reviewsListFetchedStoredAndShown() throws Exception {
        MainActivity activity = launch().get();
        // The launch's settle has stored all three reviews the site returns in the tekst table.
        assertEquals(3, rows("tekst"));
        RecyclerView list = list(top(activity, Autotest.class), R.id.autotest_recylcer_view);
        assertEquals("Corvane Volt Long Range", text(row(list, 0), R.id.autotest_product_name));
        assertEquals("\"How far does it really go?\"", text(row(list, 0), R.id.autotest_title));
        assertEquals("Brontë Motors Heath 2.2 V6", text(row(list, 1), R.id.autotest_product_name));
        // The thumbnail of row 1 is set once its image download has finished during settle.
        assertNotNull(((ImageView) row(list, 1).findViewById(R.id.autotest_imageView)).getDrawable());
        // The pano is asked once the top row has been laid out: on the tab's next visit.
        list = list(top(tab(activity, R.id.navigation_tests), Autotest.class), R.id.autotest_recylcer_view);
        // More than 8192 bytes shows that a real picture was cached for review 503, the top row.
        assertTrue(new File(activity.getCacheDir(), "pano_503.jpg").length() > 8192);
        assertNotNull(((ImageView) row(list, 0).findViewById(R.id.autotest_pano)).getDrawable());
    }

    @Test
    public void job02_panoThatIsNoPictureCachedOrDownloadedIsDeletedNotShown() throws Exception {
        // With invalid image data refused, decoding bytes that are no picture fails, as it would
        // on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File pano = new File(AppDriver.context().getCacheDir(), "pano_503.jpg");
        // 9000 zero bytes: more than 8 KB, yet no image.
        Files.write(pano.toPath(), new byte[9000]);
        MainActivity activity = launch().get();
        RecyclerView list = list(top(activity, Autotest.class), R.id.autotest_recylcer_view);
        // Binding the top row found the planted file undecodable and deleted it instead of showing
        // it.
        assertFalse(pano.exists());
        // a reply over 8 KB that is no picture (here an article zip)
        AutotestAdapter adapter = (AutotestAdapter) list.getAdapter();
        // adapter.new is needed because the task is an inner class of the adapter; key 503 matches
        // the planted file and the top row's holder.
        adapter.new DownloadFileFromURL(activity, (AutotestAdapter.AutotestViewHolder) list.findViewHolderForAdapterPosition(0))
                .execute("https://" + AppDriver.siteHost() + "/mobiel/Android/zip_tekst.php?tk=503&w=600", "503");
        settle();
        // After settle the downloaded reply must be gone as well, rather than kept as
        // pano_503.jpg.
        assertFalse(pano.exists());
    }

    @Test
    public void job03_readReviewDownloadsUnpacksAndShowsIt() throws Exception {
        MainActivity activity = launch().get();
        // Tapping the first review opens AutotestTekst, whose download unpacks into 503.html in
        // the cache.
        tap(list(top(activity, Autotest.class), R.id.autotest_recylcer_view), 0);
        File html = new File(activity.getCacheDir(), "503.html");
        assertTrue(html.exists());
        // The WebView is pointed at the unpacked file, not at the site.
        assertEquals("file://" + html.getPath(), loaded(webView(top(activity, AutotestTekst.class))));
        // Two cache rows for key 503 record what the unpack wrote, and job20 relies on the same
        // count.
        assertEquals(2, DatabaseUtils.queryNumEntries(db(), "cache", "tekst_key = 503"));
    }

    @Test
    public void job04_searchStoresAndListsResults() throws Exception {
        MainActivity activity = launch().get();
        // The search menu item shows the Search fragment, found by its "search" tag.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        settle();
        Search search = (Search) activity.getSupportFragmentManager().findFragmentByTag("search");
        // type fills the field, fires the search action and settles, so the results are stored
        // before the asserts run.
        AppDriver.type(search.getView(), R.id.search_input, "VOLT");
        // "VOLT" in capitals still matches the one review named Volt, so the match ignores case.
        assertEquals(1, rows("tekst_search_results"));
        // The results replace the Autotest list, which now holds one row.
        RecyclerView list = list(top(activity, Autotest.class), R.id.autotest_recylcer_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Corvane Volt Long Range", text(row(list, 0), R.id.autotest_product_name));
    }

    @Test
    public void job04_searchResultsShownThoughTheAppWentToTheBackground() throws Exception {
        ActivityController<MainActivity> controller = launch();
        shadowOf(controller.get()).clickMenuItem(R.id.action_search);
        settle();
        Search search = (Search) controller.get().getSupportFragmentManager().findFragmentByTag("search");
        EditText field = search.getView().findViewById(R.id.search_input);
        field.setText("VOLT");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The activity is paused and stopped before the queued search runs; the results must still
        // be stored and shown in an Autotest whose arguments mark it as a search result.
        controller.pause().stop();
        settle();
        assertEquals(1, rows("tekst_search_results"));
        assertTrue(top(controller.get(), Autotest.class).getArguments().getBoolean("is_search_result"));
    }

    @Test
    public void job05_newsListFetchedStoredAndShown() throws Exception {
        MainActivity activity = tab(launch().get(), R.id.navigation_news);
        // The news tab's settle has stored the site's three items.
        assertEquals(3, rows("nieuws"));
        RecyclerView list = list(top(activity, Nieuws.class), R.id.nieuws_recylcer_view);
        assertEquals("Volt price cut", text(row(list, 0), R.id.nieuws_title));
        assertEquals("Corvane Volt", text(row(list, 0), R.id.nieuws_product_name));
        assertEquals("Stella gets an electric brother", text(row(list, 2), R.id.nieuws_title));
        ((NieuwsAdapter) list.getAdapter()).swapCursor(null);
        // After a null cursor is swapped into the adapter, a fresh layout must show no rows.
        assertEquals(0, list(top(activity, Nieuws.class), R.id.nieuws_recylcer_view).getChildCount());
    }

    @Test
    public void job06_newsArticleShownAndItsLinksOpenTheirScreens() throws Exception {
        MainActivity activity = launch().get();
        WebView page = openNews(activity, 2);
        File html = new File(activity.getCacheDir(), "701.html");
        assertEquals("file://" + html.getPath(), loaded(page));
        // Each app-link scheme maps to the screen it must open; any scheme missing here must start
        // an activity instead.
        Map<String, Class<?>> screens = Map.of("techdata", Uitvoering.class, "modeldata", TechDataUitvoering.class,
                "branddata", TechDataModel.class, "review", AutotestTekst.class, "occasion", Occasion.class, "forum", Forum.class);
        Set<String> schemes = new HashSet<>();
        Matcher link = Pattern.compile("href=\"((\\w+)://[^\"]+)\"").matcher(new String(Files.readAllBytes(html.toPath()), "UTF-8"));
        while (link.find()) {
            String scheme = link.group(2);
            schemes.add(scheme);
            Fragment opened = follow(activity, page, link.group(1));
            if (screens.containsKey(scheme)) {
                assertTrue(scheme, screens.get(scheme).isInstance(opened));
            } else {
                // Only video links start the Video activity; any other unmapped scheme, such as
                // https, must start an intent without an explicit component.
                Intent started = shadowOf(activity).getNextStartedActivity();
                assertEquals(scheme.equals("video") ? Video.class.getName() : null,
                        started.getComponent() == null ? null : started.getComponent().getClassName());
            }
        }
        // The article must hold links of exactly these eight schemes.
        assertEquals(new HashSet<>(Arrays.asList("techdata", "modeldata", "branddata", "review", "occasion",
                "video", "forum", "https")), schemes);
        // A techdata link without a key must still be handled, and the tasks it queues must settle
        // without failing.
        follow(activity, page, "techdata://");
        settle();
    }

    @Test
    public void job06_eachArticleKeepsItsOwnKeyAndOneLeftWhileLoadingIsStillUnpacked() throws Exception {
        MainActivity activity = tab(launch().get(), R.id.navigation_news);
        RecyclerView list = list(top(activity, Nieuws.class), R.id.nieuws_recylcer_view);
        // Both rows are clicked before anything settles, so two article downloads are queued
        // together.
        row(list, 0).performClick();
        row(list, 2).performClick();
        settle();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        String cache = "file://" + activity.getCacheDir() + "/";
        // The older fragment shows row 0's article 703 and the newer one row 2's 701, so each task
        // loads into its own article's WebView.
        assertEquals(cache + "703.html", loaded(fragments.get(fragments.size() - 2).getView().findViewById(R.id.nieuws_webview)));
        assertEquals(cache + "701.html", loaded(fragments.get(fragments.size() - 1).getView().findViewById(R.id.nieuws_webview)));
        // Row 1 (article 702) is opened, then closed with Back before its download runs.
        tapOnly(activity, list, 1);
        AppDriver.back(activity);
        settle();
        // Settling afterwards must still unpack 702.html and record its two cache rows, though its
        // screen is gone.
        assertTrue(new File(activity.getCacheDir(), "702.html").exists());
        assertEquals(2, DatabaseUtils.queryNumEntries(db(), "cache", "tekst_key = 702"));
    }

    @Test
    public void job03_job06_rotationKeepsTheOpenArticleOnceAndReopensNoClosedOne() throws Exception {
        ActivityController<MainActivity> controller = launch();
        tap(list(top(controller.get(), Autotest.class), R.id.autotest_recylcer_view), 0);
        // Two recreations in a row must each restore exactly one AutotestTekst over Autotest with
        // one back-stack entry, never a duplicate.
        for (int turn = 0; turn < 2; turn++) {
            controller.recreate();
            settle();
            assertEquals("Autotest AutotestTekst back 1", screens(controller.get()));
        }
        // Once Back has closed the review, recreation must not bring it back.
        controller.get().onBackPressed();
        controller.recreate();
        settle();
        assertEquals("Autotest back 0", screens(controller.get()));

        // A new launch repeats the check for news: a closed article stays closed, and an open one
        // survives recreation once.
        controller = launch();
        openNews(controller.get(), 0);
        controller.get().onBackPressed();
        controller.recreate();
        settle();
        assertEquals("Nieuws back 0", screens(controller.get()));
        openNews(controller.get(), 0);
        controller.recreate();
        settle();
        assertEquals("Nieuws NieuwsTekst back 1", screens(controller.get()));
    }

    @Test
    public void job07_brandsFetchedStoredAndListedAndRefreshed() throws Exception {
        MainActivity activity = tab(launch().get(), R.id.navigation_techdata);
        TechData techData = top(activity, TechData.class);
        // onRefresh fetches the brands again; after settle the refresh spinner must be off.
        techData.onRefresh();
        settle();
        assertEquals(3, rows("merk"));
        assertFalse(techData.getView().<SwipeRefreshLayout>findViewById(R.id.techdata_merk_refresh).isRefreshing());
        RecyclerView list = list(techData, R.id.techdata_recylcer_view);
        assertEquals(3, list.getAdapter().getItemCount());
        // Brands are listed by name: Alvera, then Brontë Motors, and row 2 has its logo.
        assertEquals("Alvera", text(row(list, 0), R.id.merk_naam));
        assertEquals("Brontë Motors", text(row(list, 1), R.id.merk_naam));
        assertNotNull(((ImageView) row(list, 2).findViewById(R.id.merk_imageView)).getDrawable());
    }

    @Test
    public void job07_brandsDownloadedWhileTheTabIsLeftAreStored() throws Exception {
        MainActivity activity = launch().get();
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        // The tab is left after only the main looper ran, so the brand download is still queued
        // when its screen goes away.
        navigation.setSelectedItemId(R.id.navigation_techdata);
        shadowOf(Looper.getMainLooper()).idle();
        navigation.setSelectedItemId(R.id.navigation_news);
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        // Settling afterwards must still store all three brands.
        assertEquals(3, rows("merk"));
    }

    @Test
    public void job08_modelsOfBrandWithNewAndUsedHeaders() throws Exception {
        MainActivity activity = tab(launch().get(), R.id.navigation_techdata);
        tap(list(top(activity, TechData.class), R.id.techdata_recylcer_view), 0);
        // The first brand row is brand 1, which has three models.
        assertEquals(3, DatabaseUtils.queryNumEntries(db(), "model", "merk_key = 1"));
        RecyclerView list = list(top(activity, TechDataModel.class), R.id.techdata_model_recylcer_view);
        assertEquals("Stella", text(row(list, 0), R.id.model_naam));
        // Headers show only where a group starts: row 0 opens new cars, row 1 continues it without
        // a header, and row 2 opens used cars.
        assertEquals(activity.getString(R.string.new_cars), text(row(list, 0), R.id.model_header));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.model_header).getVisibility());
        // Row 1's picture is drawn almost transparent, alpha 35 of 255.
        assertEquals(35, ((ImageView) row(list, 1).findViewById(R.id.model_imageView)).getImageAlpha());
        assertEquals("Vento", text(row(list, 2), R.id.model_naam));
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.model_header).getVisibility());
        assertEquals(activity.getString(R.string.used_cars), text(row(list, 2), R.id.model_header));
    }

    @Test
    public void job09_versionsListedWithFuelHeadersPriceConsumptionAndLabel() throws Exception {
        MainActivity activity = launch().get();
        RecyclerView list = list(openVersions(activity), R.id.techdata_uitvoering_recylcer_view);
        // The first model of brand 1 is model 11, with six versions.
        assertEquals(6, DatabaseUtils.queryNumEntries(db(), "techniek", "model_key = 11"));
        String[] names = {"1.0 Turbo", "1.5 Turbo GT", "2.0 Sport", "1.6 CRD", "1.4 LPG", "e-Stella"};
        for (int i = 0; i < names.length; i++) assertEquals(names[i], text(row(list, i), R.id.uitvoering_naam));
        // Fuel headers: petrol from row 0, diesel from row 3 and electricity from row 5; rows
        // inside a group hide theirs.
        assertEquals(activity.getString(R.string.petrol), text(row(list, 0), R.id.uitvoering_header));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.uitvoering_header).getVisibility());
        assertEquals(activity.getString(R.string.diesel), text(row(list, 3), R.id.uitvoering_header));
        assertEquals(activity.getString(R.string.electricity), text(row(list, 5), R.id.uitvoering_header));
        assertEquals("€21,990", text(row(list, 0), R.id.uitvoering_price));
        // Consumption and CO₂ share one line, litres for liquid fuel and kWh for the electric
        // version.
        assertEquals("5.1 l / 100 km (CO\u2082 118 gr / km)", text(row(list, 0), R.id.uitvoering_eco));
        assertEquals("16.0 kWh / 100 km (CO\u2082 0 gr / km)", text(row(list, 5), R.id.uitvoering_eco));
        TextView label = row(list, 0).findViewById(R.id.uitvoering_label);
        assertEquals("B", label.getText().toString());
        // Label B is drawn on that exact green, and a version without a label gets empty text.
        assertEquals(Color.parseColor("#51b946"), ((ColorDrawable) label.getBackground()).getColor());
        assertEquals("", text(row(list, 2), R.id.uitvoering_label));
    }

    @Test
    public void job09_versionsLeftWhileLoadingAreStored() throws Exception {
        MainActivity activity = tab(launch().get(), R.id.navigation_techdata);
        tap(list(top(activity, TechData.class), R.id.techdata_recylcer_view), 0);
        // Only the versions screen is started and Back leaves it before its download runs;
        // settling afterwards must still store six versions for model 11.
        tapOnly(activity, list(top(activity, TechDataModel.class), R.id.techdata_model_recylcer_view), 0);
        AppDriver.back(activity);
        settle();
        assertEquals(6, DatabaseUtils.queryNumEntries(db(), "techniek", "model_key = 11"));
    }

    @Test
    public void job08_job09_aRecycledRowShowsOnlyItsOwnVersionCountAndPrice() throws Exception {
        MainActivity activity = launch().get();
        RecyclerView list = list(openVersions(activity), R.id.techdata_uitvoering_recylcer_view);
        // Version 112 is given price 0, so row 1 has no price to show.
        db().execSQL("UPDATE techniek SET price = 0 WHERE uitvoering_key = 112");
        UitvoeringAdapter versions = (UitvoeringAdapter) list.getAdapter();
        UitvoeringAdapter.UitvoeringViewHolder first = (UitvoeringAdapter.UitvoeringViewHolder) list.findViewHolderForAdapterPosition(0);
        versions.swapCursor(db().query("uitvoering", null, "model_key = 11", null, null, null, "brandstof_key, volgorde, LOWER(naam)"));
        // The holder that showed row 0 is rebound to row 1, whose zero price must clear the text
        // left from row 0.
        versions.onBindViewHolder(first, 1);
        assertEquals("", text(first.itemView, R.id.uitvoering_price));

        // Back returns to the models list of brand 1.
        activity.onBackPressed();
        list = list(top(activity, TechDataModel.class), R.id.techdata_model_recylcer_view);
        ModelAdapter models = (ModelAdapter) list.getAdapter();
        ModelAdapter.ModelViewHolder holder = (ModelAdapter.ModelViewHolder) list.findViewHolderForAdapterPosition(0);
        // The same holder is bound to model 0, whose six versions are stored, then to model 1,
        // whose versions were never fetched and must show no count.
        models.onBindViewHolder(holder, 0);
        assertEquals("6 " + activity.getString(R.string.versions), text(holder.itemView, R.id.model_naam_sub));
        models.onBindViewHolder(holder, 1);
        assertEquals("", text(holder.itemView, R.id.model_naam_sub));
    }

    @Test
    public void job10_versionPageAndItsLinks() throws Exception {
        MainActivity activity = launch().get();
        tap(list(openVersions(activity), R.id.techdata_uitvoering_recylcer_view), 0);
        WebView page = webView(top(activity, Uitvoering.class));
        // Tapping version row 0 loads techniek.php for version 111, with the app version and
        // picture width in the query.
        assertEquals("https://" + AppDriver.siteHost() + "/mobiel/Android/techniek.php?uk=111&v=1&w=320", loaded(page));
        assertTrue(follow(activity, page, "review://501") instanceof AutotestTekst);
        assertTrue(follow(activity, page, "forum://11") instanceof Forum);
        assertTrue(follow(activity, page, "occasion://11") instanceof Occasion);
        assertTrue(follow(activity, page, "value://11") instanceof Value);
        follow(activity, page, "video://hx7Q2pL0aZk");
        assertEquals(Video.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A web link opens an ACTION_VIEW intent rather than a screen.
        follow(activity, page, "https://example.org/x");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // A review link without a key is followed last; settling must not fail.
        follow(activity, page, "review://");
        settle();
    }

    @Test
    public void job11_usedCarsOldestYearFirstAndTapOpensRedirect() throws Exception {
        MainActivity activity = launch().get();
        // The used-cars screen is reached from an occasion link in article 701.
        Fragment occasion = follow(activity, openNews(activity, 2), "occasion://11");
        settle();
        RecyclerView list = list(occasion, R.id.techdata_model_recylcer_view);
        assertEquals(4, list.getAdapter().getItemCount());
        String[] years = {"2018", "2020", "2022", "2022"};
        // Cars are sorted oldest year first; the second 2022 car hides its header because it
        // continues that group.
        for (int i = 0; i < years.length; i++) assertEquals(years[i], text(row(list, i), R.id.model_header));
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.model_header).getVisibility());
        assertEquals(View.GONE, row(list, 3).findViewById(R.id.model_header).getVisibility());
        assertEquals("Alvera Stella 1.6 CRD", text(row(list, 0), R.id.model_naam));
        assertEquals("€9,950", text(row(list, 0), R.id.model_naam_sub));
        assertNotNull(((ImageView) row(list, 0).findViewById(R.id.model_imageView)).getDrawable());
        ((Occasion) occasion).onRefresh();
        // Refreshing fetches again and keeps the same four cars.
        settle();
        list = list(occasion, R.id.techdata_model_recylcer_view);
        assertEquals(4, list.getAdapter().getItemCount());
        tap(list, 0);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Tapping a car opens the browser on the site's redirect page with that car's keys.
        assertEquals("https://" + AppDriver.siteHost() + "/redirect.php?kk=K23&ak=A2", browser.getDataString());
    }

    @Test
    public void job12_valuationPageAndItsLinks() throws Exception {
        MainActivity activity = launch().get();
        Fragment version = follow(activity, openNews(activity, 2), "techdata://111");
        // From article 701 to version 111 and then its valuation link: the page gets both mok=11
        // and uk=111.
        Fragment value = follow(activity, webView(version), "value://11");
        WebView page = webView(value);
        assertEquals("https://" + AppDriver.siteHost() + "/mobiel/Android/dagwaarde.php?mok=11&uk=111", loaded(page));
        assertTrue(follow(activity, page, "techdata://112") instanceof Uitvoering);
        assertTrue(follow(activity, page, "review://501") instanceof AutotestTekst);
        Fragment forum = follow(activity, page, "forum://11");
        assertTrue(forum instanceof Forum);
        // A review link without a key and a forum key too large for an int open nothing, so the
        // newest fragment is still the forum.
        assertEquals(forum, follow(activity, page, "review://"));
        assertEquals(forum, follow(activity, page, "forum://99999999999"));
        settle();
    }

    @Test
    public void job13_licencePlateShownInDialog() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.action_kenteken);
        settle();
        Kenteken kenteken = top(activity, Kenteken.class);
        // Entering the plate and firing search opens KentekenShow as a dialog that is showing.
        AppDriver.type(kenteken.getView(), R.id.kenteken_input, "AB-123-C");
        KentekenShow show = top(activity, KentekenShow.class);
        assertTrue(show.getDialog().isShowing());
        WebView page = show.getView().findViewById(R.id.kenteken_webview);
        assertTrue(loaded(page), loaded(page).endsWith("/mobiel/Android/kenteken.php?k=AB-123-C"));
        // After recreation, the restored dialog's page still asks for the same plate.
        controller.recreate();
        settle();
        activity = controller.get();
        page = top(activity, KentekenShow.class).getView().findViewById(R.id.kenteken_webview);
        assertTrue(loaded(page), loaded(page).endsWith("?k=AB-123-C"));
        shadowOf(activity).clickMenuItem(R.id.action_kenteken);
        settle();
        AppDriver.type(top(activity, Kenteken.class).getView(), R.id.kenteken_input, "AB 12%");
        page = top(activity, KentekenShow.class).getView().findViewById(R.id.kenteken_webview);
        // A space and a percent sign are URL-encoded: "AB 12%" is sent as AB%2012%25.
        assertTrue(loaded(page), loaded(page).endsWith("?k=AB%2012%25"));
    }

    @Test
    public void job14_gameOpensWithScreenSize() throws Exception {
        MainActivity activity = tab(launch().get(), R.id.navigation_games);
        ListView games = top(activity, Game.class).getListView();
        // Entry 3 of game_names is Trivia.
        assertEquals("Trivia", games.getAdapter().getItem(3));
        // Clicks position 3 with id 3, as a tap on that row would.
        games.performItemClick(null, 3, 3);
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        float density = activity.getResources().getDisplayMetrics().density;
        // w and h are half the display size in dp, cut to whole numbers: 640 pixels wide at
        // density 2 gives w=160.
        assertEquals("https://" + AppDriver.siteHost() + "/mobiel/Android/game_trivia.php?w=" + (int) (size.x / density / 2)
                + "&h=" + (int) (size.y / density / 2), loaded(webView(top(activity, GamePlay.class))));
    }

    @Test
    public void job15_forumOfModel() throws Exception {
        MainActivity activity = launch().get();
        Fragment forum = follow(activity, openNews(activity, 2), "forum://11");
        // Opened from a forum link with no review key set on this path, the page asks mok=11 and
        // tk=0.
        assertEquals("https://" + AppDriver.siteHost() + "/mobiel/Android/forum.php?mok=11&tk=0", loaded(webView(forum)));
    }

    @Test
    public void job16_videoShown() throws Exception {
        MainActivity activity = launch().get();
        follow(activity, openNews(activity, 2), "video://Qe4mN8rT1sA");
        // The intent that the video link started is given to a built Video activity, which loads
        // the embed page for that video id.
        Video video = Robolectric.buildActivity(Video.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("https://www.youtube.com/embed/Qe4mN8rT1sA", loaded(video.findViewById(R.id.autotest_webview)));
    }

    @Test
    public void job17_settingsListSitesAndAnotherSiteEmptiesStoredContent() throws Exception {
        MainActivity activity = tab(launch().get(), R.id.navigation_news);
        tap(list(top(activity, Nieuws.class), R.id.nieuws_recylcer_view), 0);
        // Opening news row 0 first leaves 703.html in the cache, so its removal can be checked.
        assertTrue(new File(activity.getCacheDir(), "703.html").exists());
        shadowOf(activity).clickMenuItem(R.id.action_prefs);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListPreference site = fragment.findPreference(activity.getString(R.string.settings_url));
        // The site list must offer the other site among its values, and high quality starts off.
        assertTrue(Arrays.asList(site.getEntryValues()).contains("www.carmag-nl.example"));
        SwitchPreferenceCompat highQuality = fragment.findPreference("high_quality");
        assertFalse(highQuality.isChecked());
        // Choosing another site must empty all six content tables and delete the cached article
        // file.
        site.setValue("www.carmag-nl.example");
        for (String table : new String[] {"tekst", "nieuws", "merk", "model", "techniek", "cache"}) assertEquals(table, 0, rows(table));
        assertFalse(new File(activity.getCacheDir(), "703.html").exists());
    }

    @Test
    public void job18_aboutShowsVersionContactAndWebsite() throws Exception {
        MainActivity activity = launch().get();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        settle();
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(about).getMessage().toString();
        String host = AppDriver.siteHost();
        // The about message must hold the version, a contact address built from the site host, and
        // the host itself.
        assertTrue(message, message.contains("v1.0") && message.contains("Contact: info@" + host)
                && message.contains(activity.getString(R.string.visit_us_at) + ": " + host));
        // The negative button opens the site in the browser.
        about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("https://" + host, website.getDataString());
    }

    @Test
    public void job19_shareChooserWithSiteAddress() throws Exception {
        MainActivity activity = launch().get();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent, whose text is the site host.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(AppDriver.siteHost(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void job20_stopRemovesCacheOfArticlesNoLongerStored() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        tap(list(top(activity, Autotest.class), R.id.autotest_recylcer_view), 0);
        File kept = new File(activity.getCacheDir(), "503.html");
        File orphan = new File(activity.getCacheDir(), "999.html");
        // An orphan file with its own cache row is planted, and the search results are filled with
        // a copy of every review.
        assertTrue(orphan.createNewFile());
        db().execSQL("INSERT INTO cache (tekst_key, filename) VALUES (999, '999.html')");
        db().execSQL("INSERT INTO tekst_search_results SELECT * FROM tekst");
        // Stopping the activity runs the cleanup: the orphan's file and row go, review 503's file
        // and two rows stay, and the search results are emptied.
        controller.pause().stop();
        assertFalse(orphan.exists());
        assertTrue(kept.exists());
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "cache", "tekst_key = 999"));
        assertEquals(2, DatabaseUtils.queryNumEntries(db(), "cache", "tekst_key = 503"));
        assertEquals(0, rows("tekst_search_results"));
    }
}
