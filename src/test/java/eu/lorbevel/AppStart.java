/*
 * Launches the main activity through AppDriver, prints the product name and title of each review
 * row on screen, then draws the whole window into a bitmap and saves it as a PNG under target. It
 * asserts nothing and only reports what the first screen shows.
 */
package eu.lorbevel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): the app in its host, Robolectric, against the stand-in site. Not part of
 * the plain test run; run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppDriver.launch().get();
        RecyclerView reviews = activity.findViewById(R.id.autotest_recylcer_view);
        // Only rows attached as children of the RecyclerView are printed, which can be fewer than
        // the adapter holds.
        for (int i = 0; i < reviews.getChildCount(); i++) {
            View row = reviews.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.autotest_product_name)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.autotest_title)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; native graphics mode lets drawing
        // produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // try-with-resources closes the file even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
