/*
 * Robolectric tests that drive MainActivity through AppDriver's helpers and then check what the
 * app left in its SQLite tables, its cache directory, its preferences and its toasts. Most tests
 * seed rows with article() or raw SQL before launch, so that the app's start-up sees them. Others
 * point the app at a host that misbehaves on purpose: a StandInSite serving a temp JSON file, a
 * local HttpServer that drops its reply, or localhost:1. The locale test changes the JVM-wide
 * default locale and puts it back in finally, so that later tests are not affected.
 */
package eu.lorbevel;

import static eu.lorbevel.AppDriver.context;
import static eu.lorbevel.AppDriver.db;
import static eu.lorbevel.AppDriver.launch;
import static eu.lorbevel.AppDriver.list;
import static eu.lorbevel.AppDriver.row;
import static eu.lorbevel.AppDriver.settle;
import static eu.lorbevel.AppDriver.tap;
import static eu.lorbevel.AppDriver.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import eu.lorbevel.data.LorbevelDbHelper;
import eu.lorbevel.stubs.StandInSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Image bytes decoded once and stored in the thumbnail and logo blob columns of seeded rows.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /**
     * Switches the bottom navigation the way a user tap would, then calls settle() before
     * returning, so callers assert only after the switch has been handled.
     */
    private static void tab(MainActivity activity, int item) {
        activity.<BottomNavigationView>findViewById(R.id.navigation).setSelectedItemId(item);
        settle();
    }

    /**
     * Seeds one article row in table "tekst" or "nieuws", with title "t<key>" and product
     * "p<key>". insertOrThrow makes a rejected row fail the test instead of being skipped quietly.
     * Only "tekst" rows also get foto_key and the three colour columns.
     */
    private static void article(String table, String keyColumn, int key, String date) {
        ContentValues row = new ContentValues();
        row.put(keyColumn, key);
        row.put("titel", "t" + key);
        row.put("datum", date);
        row.put("thumbnail", PNG);
        row.put("product_name", "p" + key);
        if (table.equals("tekst")) {
            row.put("foto_key", 1);
            for (String colour : new String[] {"kleur_licht", "kleur_midden", "kleur_donker"}) row.put(colour, "#000000");
        }
        db().insertOrThrow(table, null, row);
    }

    /**
     * True only when exactly one row has the key, so a duplicated key also counts as not stored.
     * The key is an int, so putting it straight into the SQL gives a plain numeric comparison.
     */
    private static boolean stored(String table, String keyColumn, int key) {
        return DatabaseUtils.queryNumEntries(db(), table, keyColumn + " = " + key) == 1;
    }

    /**
     * The host the app chose, read from the preference keyed by the settings_url string resource.
     * It is null when nothing is stored.
     */
    private static String site() {
        return PreferenceManager.getDefaultSharedPreferences(context()).getString(context().getString(R.string.settings_url), null);
    }

    /**
     * Each case clears the preferences and launches under one locale, then checks the chosen host.
     * For example, fr-BE gets the Belgian French site, while fr-CA, with no Canadian entry, falls
     * back to the French-language site. da-GL falls back to the Danish one.
     */
    @Test
    public void siteChosenByCountryThenLanguageAndInvalidStoredHostReset() {
        // Locale.setDefault is JVM-wide, so the old default is kept here and restored in finally.
        Locale before = Locale.getDefault();
        AppDriver.goOffline();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context());
        String[][] cases = {{"nl", "NL", "www.carmag-nl.example"}, {"fr", "BE", "www.carmag-fr-be.example"},
                {"de", "AT", "www.carmag-de.example"}, {"da", "GL", "www.carmag-dk.example"}, {"fr", "CA", "www.carmag-fr.example"}};
        try {
            for (String[] c : cases) {
                Locale.setDefault(new Locale(c[0], c[1]));
                // commit() writes synchronously, so the launch that follows sees empty
                // preferences. Clearing also keeps one case's host from being reused by the next.
                preferences.edit().clear().commit();
                launch(null);
                assertEquals(c[2], site());
            }
            Locale.setDefault(Locale.US);
            // A stored host whose port is not a number must be replaced by the locale's host (US
            // gives the uk site).
            preferences.edit().putString(context().getString(R.string.settings_url), "localhost:no-port")
                    .putBoolean("high_quality", true).commit();
            launch(null);
            assertEquals("www.carmag-uk.example", site());
            // The reset also removes unrelated stored settings such as high_quality, not just the
            // URL.
            assertFalse(preferences.contains("high_quality"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void newestStoredKeyIsAskedForAndReviewsTrimmedToTheNewest() throws Exception {
        // Keys 1 to 24 get dates 2020-01-01 to 2020-01-24, so key order matches date order, and
        // key 502 is both the highest and the newest.
        for (int key = 1; key <= 24; key++) article("tekst", "tekst_key", key, String.format("2020-01-%02d 00:00:00", key));
        article("tekst", "tekst_key", 502, "2027-01-01 00:00:00");
        // News is seeded so that key order and date order disagree: 702 is the highest key but
        // dated 2020, while key 1 is dated 2027.
        article("nieuws", "nieuws_key", 702, "2020-01-01 00:00:00");
        article("nieuws", "nieuws_key", 1, "2027-01-01 00:00:00");
        MainActivity activity = launch().get();
        int shown = context().getResources().getInteger(R.integer.number_of_reviews_to_show);
        // After start-up the reviews are trimmed to shown + 1 rows. Keys 1 to 5, the earliest
        // dated, are gone and 6 stays, so the rows are dropped from the oldest date upward.
        assertEquals(shown + 1, DatabaseUtils.queryNumEntries(db(), "tekst"));
        // 503 being present and 501 absent shows that the request asks only for keys after the
        // highest stored key, 502.
        assertTrue(stored("tekst", "tekst_key", 503));
        assertFalse(stored("tekst", "tekst_key", 501));
        assertFalse(stored("tekst", "tekst_key", 5));
        assertTrue(stored("tekst", "tekst_key", 6));
        // The news rows are checked only after the news tab has been opened.
        tab(activity, R.id.navigation_news);
        // 703 present and 701 absent shows that news is also asked for after the highest key, 702,
        // not after the newest-dated row, key 1.
        assertTrue(stored("nieuws", "nieuws_key", 703));
        assertFalse(stored("nieuws", "nieuws_key", 701));
    }

    @Test
    public void entryWithMissingFieldIsSkippedAndTheOthersStored() throws Exception {
        Path data = Files.createTempFile("site", ".json");
        // Review 2 has no "title" and news 2 has a modelKey that is not a number. Each is the only
        // bad entry in its list, so the valid neighbour must still be stored.
        Files.write(data, ("{\"reviews\": [{\"tekstKey\": 1, \"merkKey\": 1, \"modelKey\": 1, \"uitvoeringKey\": 1,"
                + " \"photoKey\": 1, \"colorLight\": \"#fff\", \"colorMedium\": \"#888\", \"colorDark\": \"#000\","
                + " \"title\": \"Kept\", \"date\": \"2026-01-01\", \"summary\": \"s\", \"productName\": \"p\", \"productType\": \"t\"},"
                + " {\"tekstKey\": 2, \"merkKey\": 1, \"modelKey\": 1, \"uitvoeringKey\": 1, \"photoKey\": 1,"
                + " \"colorLight\": \"#fff\", \"colorMedium\": \"#888\", \"colorDark\": \"#000\", \"date\": \"2026-01-02\","
                + " \"summary\": \"no title\", \"productName\": \"p\", \"productType\": \"t\"}],"
                + " \"news\": [{\"newsKey\": 1, \"merkKey\": 1, \"modelKey\": 1, \"title\": \"Kept\", \"date\": \"2026-01-01\", \"summary\": \"s\", \"productName\": \"p\"},"
                + " {\"newsKey\": 2, \"merkKey\": 1, \"modelKey\": \"not a number\", \"title\": \"t\", \"date\": \"2026-01-02\", \"summary\": \"s\", \"productName\": \"p\"}]}")
                .getBytes("UTF-8"));
        // Removes the temp file when the JVM exits.
        data.toFile().deleteOnExit();
        // Port 0 lets the server take a free port; port() reads it back for the host string.
        StandInSite site = new StandInSite(0, data);
        MainActivity activity = launch("localhost:" + site.port()).get();
        // Opens the news tab so the news list is fetched and stored too.
        tab(activity, R.id.navigation_news);
        assertTrue(stored("tekst", "tekst_key", 1));
        assertFalse(stored("tekst", "tekst_key", 2));
        assertTrue(stored("nieuws", "nieuws_key", 1));
        assertFalse(stored("nieuws", "nieuws_key", 2));
    }

    @Test
    public void modelsStoredTodayAreNotFetchedAgainOlderOnesAre() throws Exception {
        MainActivity activity = launch().get();
        tab(activity, R.id.navigation_techdata);
        // The view id is spelled as the layout defines it.
        RecyclerView brands = list(top(activity, TechData.class), R.id.techdata_recylcer_view);
        // The first tap loads the first brand's models and stores them.
        tap(brands, 0);
        // Only the local copy is changed, so the name shown next tells whether the list came from
        // the database or from a new fetch.
        db().execSQL("UPDATE model SET naam = 'Renamed' WHERE model_key = 11");
        // The second tap, on the same day, must show the renamed row, which proves that nothing
        // was fetched again.
        tap(brands, 0);
        RecyclerView models = list(top(activity, TechDataModel.class), R.id.techdata_model_recylcer_view);
        assertEquals("Renamed", ((TextView) models.getChildAt(0).findViewById(R.id.model_naam)).getText().toString());
        // Moves every model's datum two days back, so none counts as stored today and the next tap
        // must fetch again.
        db().execSQL("UPDATE model SET datum = datetime('now', '-2 days')");
        tap(brands, 0);
        models = list(top(activity, TechDataModel.class), R.id.techdata_model_recylcer_view);
        // The fetched name replaces the local 'Renamed'.
        assertEquals("Stella", ((TextView) models.getChildAt(0).findViewById(R.id.model_naam)).getText().toString());
    }

    @Test
    public void versionsReplyOf32CharactersOrFewerIsAFailure() throws Exception {
        MainActivity activity = launch().get();
        tab(activity, R.id.navigation_techdata);
        tap(list(top(activity, TechData.class), R.id.techdata_recylcer_view), 0);
        // Opening the model at position 2 must end in the error_loading_data toast.
        tap(list(top(activity, TechDataModel.class), R.id.techdata_model_recylcer_view), 2);
        assertEquals(activity.getString(R.string.error_loading_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void articleZipKeepsEntriesInsideCacheDirAndSmallZipsAreNotUnpacked() throws Exception {
        MainActivity activity = launch().get();
        File cache = activity.getCacheDir();
        File zip = new File(cache, "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The first entry's name climbs out of the target directory with "..". The second is
            // an ordinary file for key 42.
            for (String name : new String[] {"../escaped.html", "42.html"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write("<html></html>".getBytes("UTF-8"));
            }
        }
        // The destination is passed with a trailing "/", and 42 is the key the cache rows are
        // recorded under.
        new NieuwsTekst.UnzipUtil(zip.getPath(), cache.getPath() + "/", 42, db()).unzip();
        assertTrue(new File(cache, "42.html").exists());
        // The ".." entry must not have been written next to the cache directory.
        assertFalse(new File(cache.getParentFile(), "escaped.html").exists());
        assertEquals(1, DatabaseUtils.queryNumEntries(db(), "cache", "tekst_key = 42 AND filename = '42.html'"));
        // A total of one row shows that the rejected entry was not recorded in the cache table
        // either.
        assertEquals(1, DatabaseUtils.queryNumEntries(db(), "cache"));

        WebView page = new WebView(activity);
        // Downloads news 701 from the app's own site. Per the test name, its archive is too small
        // to be unpacked.
        new NieuwsTekst.DownloadFileFromURL(activity, db(), page, null, null, 701).execute("https://"
                + AppDriver.siteHost() + "/mobiel/Android/zip_nieuws.php?nk=701&v=1&w=1", "701");
        settle();
        // Neither the unpacked page nor the downloaded nieuws_701.zip may remain.
        assertFalse(new File(cache, "701.html").exists());
        assertFalse(new File(cache, "nieuws_701.zip").exists());
        // A null last URL means the WebView was never asked to load anything.
        assertNull(shadowOf(page).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.error_loading_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsCutShortLeaveNoArticleAndNoPano() throws Exception {
        MainActivity activity = launch().get();
        File cache = activity.getCacheDir();
        // Random bytes barely compress, so the zip is about 40 KB. Its midpoint, about 20,000
        // bytes, falls inside the picture entry, after the complete HTML entry and before the
        // archive's central directory.
        byte[] picture = new byte[40000];
        new Random(1).nextBytes(picture);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("42.html"));
            out.write("<html></html>".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("42.jpg"));
            out.write(picture);
        }
        // a server whose connection drops halfway through the reply
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A length of 0 makes the JDK server send the reply chunked with no set length. Throwing
        // after half the bytes ends the exchange without the closing chunk, so the client sees the
        // body stop short.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(zip.toByteArray(), 0, zip.size() / 2);
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped");
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/";
        try {
            WebView page = new WebView(activity);
            new NieuwsTekst.DownloadFileFromURL(activity, db(), page, null, null, 42).execute(url, "42");
            settle();
            // Even 42.html, whose entry arrived whole, must not be unpacked from a cut-short
            // archive.
            assertFalse(new File(cache, "42.html").exists());
            assertEquals(activity.getString(R.string.error_loading_text), ShadowToast.getTextOfLatestToast());

            RecyclerView reviews = list(top(activity, Autotest.class), R.id.autotest_recylcer_view);
            ((AutotestAdapter) reviews.getAdapter()).new DownloadFileFromURL(activity,
                    (AutotestAdapter.AutotestViewHolder) reviews.findViewHolderForAdapterPosition(0)).execute(url, "42");
            settle();
            // No pano file may be written from the partial reply.
            assertFalse(new File(cache, "pano_42.jpg").exists());
        } finally {
            // Stops the server at once, with no grace delay, even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void withoutNetworkCachedReviewStillOpensAndTheRestNeedsAConnection() throws Exception {
        MainActivity activity = launch().get();
        RecyclerView reviews = list(top(activity, Autotest.class), R.id.autotest_recylcer_view);
        // The first tap happens while online, so the review's page can end up in the cache.
        tap(reviews, 0);
        AutotestTekst online = top(activity, AutotestTekst.class);
        AppDriver.goOffline();
        tap(reviews, 0);
        AutotestTekst offline = top(activity, AutotestTekst.class);
        // A new screen instance must open, not the one from the online tap.
        assertTrue(offline != online);
        // Offline, the review must load its page straight from the cached 503.html file.
        assertEquals("file://" + new File(activity.getCacheDir(), "503.html").getPath(),
                shadowOf((WebView) offline.getView().findViewById(R.id.autotest_webview)).getLastLoadedUrl());
        String required = activity.getString(R.string.connection_required);
        // The second review has nothing cached, so opening it needs a connection.
        tap(reviews, 1);
        assertEquals(required, ShadowToast.getTextOfLatestToast());
        for (int item : new int[] {R.id.action_search, R.id.action_kenteken, R.id.action_value}) {
            // Reset before each item, so one item's toast can't satisfy the next item's check.
            ShadowToast.reset();
            shadowOf(activity).clickMenuItem(item);
            assertEquals(required, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void screensLeftWhileTheirDownloadFailsShowTheFailureWithoutACrash() throws Exception {
        // News row 9 and its cached 9.html let the article open with no network.
        article("nieuws", "nieuws_key", 9, "2026-01-01 00:00:00");
        Files.write(new File(context().getCacheDir(), "9.html").toPath(), "<html></html>".getBytes("UTF-8"));
        ContentValues brand = new ContentValues();
        brand.put("naam", "Alvera");
        brand.put("merk_key", 1);
        brand.put("logo", PNG);
        db().insertOrThrow("merk", null, brand);
        // Port 1 on localhost, so the downloads started below fail.
        MainActivity activity = launch("localhost:1").get();
        String failed = activity.getString(R.string.error_loading_data);

        tab(activity, R.id.navigation_news);
        tap(list(top(activity, Nieuws.class), R.id.nieuws_recylcer_view), 0);
        WebView page = top(activity, NieuwsTekst.class).getView().findViewById(R.id.nieuws_webview);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "occasion://11");
        top(activity, Occasion.class);
        // Leaves the screen while its download is still pending. The failure toast must then
        // appear without a crash.
        AppDriver.back(activity);
        settle();
        assertEquals(failed, ShadowToast.getTextOfLatestToast());

        // Reset, so the second check can't pass on the toast from the first.
        ShadowToast.reset();
        tab(activity, R.id.navigation_techdata);
        row(list(top(activity, TechData.class), R.id.techdata_recylcer_view), 0).performClick();
        top(activity, TechDataModel.class);
        AppDriver.back(activity);
        settle();
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void databaseUpgradeRebuildsEveryTableAndTheView() throws Exception {
        LorbevelDbHelper helper = new LorbevelDbHelper(context());
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("INSERT INTO merk (naam, merk_key) VALUES ('m', 1)");
        db.execSQL("INSERT INTO model (naam, nieuw_koop, model_key, merk_key) VALUES ('n', 'J', 2, 1)");
        db.execSQL("INSERT INTO techniek (naam, uitvoering_key, model_key, brandstof_key) VALUES ('u', 3, 2, 1)");
        article("nieuws", "nieuws_key", 4, "2026-01-01");
        File cached = new File(context().getCacheDir(), "4.html");
        // createNewFile returning true shows the file did not exist before, so the later exists()
        // check proves that the upgrade deleted it.
        assertTrue(cached.createNewFile());
        // The rows inserted into merk, model and techniek show up as one row in uitvoering before
        // the upgrade.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "uitvoering"));
        // Calls the upgrade directly from version 13 to 14. Afterwards every table listed below,
        // and uitvoering, must be empty.
        helper.onUpgrade(db, 13, 14);
        for (String table : new String[] {"merk", "model", "techniek", "uitvoering", "tekst", "tekst_search_results", "nieuws", "cache"}) {
            assertEquals(table, 0, DatabaseUtils.queryNumEntries(db, table));
        }
        assertFalse(cached.exists());
    }
}
