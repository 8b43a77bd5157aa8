package eu.lorbevel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;


import eu.lorbevel.data.LorbevelDbHelper;
import eu.lorbevel.stubs.StandInSite;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app as the launcher does, against the stand-in site, and lets its AsyncTasks finish.
 */
final class AppDriver {

    /**
     * Created once and shared by every test in the JVM. siteHost() reads its port.
     */
    private static StandInSite site;
    /** The app's AsyncTasks wait here until the test lets them run, one after another. */
    private static final Queue<Runnable> queued = new ConcurrentLinkedQueue<>();
    /**
     * A single thread runs the tasks' background work one after another, in queue order. It is a
     * daemon thread so the JVM can exit while it sits idle.
     */
    private static final ExecutorService background = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "app-background");
        thread.setDaemon(true);
        return thread;
    });

    static String siteHost() throws Exception {
        if (site == null) site = new StandInSite(0);
        return "localhost:" + site.port();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SQLiteDatabase db() {
        return new LorbevelDbHelper(context()).getWritableDatabase();
    }

    /** MainActivity launched with settings_url pointed at host (null: none stored). */
    static ActivityController<MainActivity> launch(String host) {
        // Drops tasks an earlier test left unrun.
        queued.clear();
        // The app's AsyncTasks are queued instead of run, so only settle() decides when their work
        // happens.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        if (host != null) {
            // commit() writes at once, so MainActivity reads this host during setup().
            PreferenceManager.getDefaultSharedPreferences(context()).edit()
                    .putString(context().getString(R.string.settings_url), host).commit();
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    static ActivityController<MainActivity> launch() throws Exception {
        return launch(siteHost());
    }

    /** Runs the AsyncTasks' background work, then the main looper, until no task is left. */
    static void settle() {
        do {
            // Each queued task runs on the background thread with up to 60 seconds to finish. A
            // failure or timeout fails the test as an AssertionError.
            for (Runnable task; (task = queued.poll()) != null; ) {
                try {
                    background.submit(task).get(60, TimeUnit.SECONDS);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            // Idling the main looper delivers the results to the UI. That can start new tasks,
            // which is why the loop repeats until the queue stays empty.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } while (!queued.isEmpty());
    }

    /** Presses Back and lets the screen close, while the app's tasks still wait. */
    static void back(FragmentActivity activity) {
        activity.onBackPressed();
        // The fragment transaction is idled through, but the queue is not drained. Tasks started
        // before Back run only at the next settle(), so tests can check work that finishes after a
        // screen is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void goOffline() {
        // With no active network info, NetworkUtils.isNetworkAvailable answers false.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The newest fragment of that class. */
    static <T extends Fragment> T top(FragmentActivity activity, Class<T> type) {
        // Pending transactions run first, so a fragment just added is found.
        activity.getSupportFragmentManager().executePendingTransactions();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Searched from the end, because the newest fragment is taken to be last.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (type.isInstance(fragments.get(i))) return type.cast(fragments.get(i));
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + fragments);
    }

    /** The list laid out tall enough to hold every row. */
    static RecyclerView list(Fragment fragment, int id) {
        RecyclerView list = fragment.getView().findViewById(id);
        // At 320 by 4000 pixels every row of the short test lists is laid out. A row below 4000
        // pixels would have no view holder, and row() would throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 4000);
        return list;
    }

    static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row and lets what it starts finish. */
    static void tap(RecyclerView list, int position) {
        row(list, position).performClick();
        settle();
    }

    /** Types text into the dialog field and presses its editor action. */
    static void type(View root, int id, String text) {
        EditText field = root.findViewById(id);
        field.setText(text);
        // The dialogs act on this editor action. settle() then lets the request it starts finish.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }
}
