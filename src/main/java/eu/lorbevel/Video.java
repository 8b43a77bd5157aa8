package eu.lorbevel;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the video whose key comes in the extra MainActivity.YOUTUBE_KEY, in a WebView on its
 * embed page.
 */
public class Video extends AppCompatActivity {

    private String youtubeKey;

    /**
     * Not referenced within this class.
     */
    private static final String API_KEY = "dummy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autotest_tekst);
        youtubeKey = getIntent().getStringExtra(MainActivity.YOUTUBE_KEY);
        WebView webview = findViewById(R.id.autotest_webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl("https://www.youtube.com/embed/" + youtubeKey);
    }
}
