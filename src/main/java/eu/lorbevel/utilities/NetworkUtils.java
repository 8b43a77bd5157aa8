package eu.lorbevel.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Network helpers shared by the screens that read from the magazine's website.
 */
public class NetworkUtils {

    /**
     * Whether the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no network at all there is no active info and the answer is false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The key of an app link in a page, such as "review://501": all the link's digits, or 0 when
     * it has none or more than an int holds.
     */
    public static int linkKey(String url) {
        try {
            return Integer.parseInt(url.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns the whole response body of the URL as a String; an IOException on failure.
     */
    public static String getResponseFromHttpUrl(URL url) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
            InputStream in = urlConnection.getInputStream();
            Scanner scanner = new Scanner(in, "UTF-8");
            // \A matches only at the start of the input, so the single token is the whole stream.
            scanner.useDelimiter("\\A");
            // An empty body has no token and gives "".
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            // The finally block disconnects even when getInputStream throws.
            urlConnection.disconnect();
        }
    }
}
