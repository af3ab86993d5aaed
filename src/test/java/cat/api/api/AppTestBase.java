package cat.api.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import cat.api.api.connections.ConnectionsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.api.ApiServer;

/**
 * Starts the API stand-in on a free port for each test and points the app at it.
 */
public abstract class AppTestBase {
    protected ApiServer api;

    @Before
    public void startApi() throws Exception {
        // Port 0 lets the system pick a free port; api.port() reads the one chosen.
        api = new ApiServer(0);
        // BASE_URL is static and outlives a test, so each test sets it again.
        ConnectionsManager.BASE_URL = "http://localhost:" + api.port() + "/?";
    }

    /** Points the app at a path where the stand-in answers every call with an empty 404 page, not JSON. */
    public void answerWithErrorPages() {
        ConnectionsManager.BASE_URL = "http://localhost:" + api.port() + "/img/none?";
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /** Runs the main looper, its clock going with the real one, until the condition holds, for 30 s at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Moves the main looper's clock 20 ms and runs what is due; the HTTP answers are
            // posted there.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // A condition that reads views not yet built may throw; that counts as not yet.
                if (condition.call()) return;
            } catch (RuntimeException e) {
                // not there yet
            }
            // Checked after the condition, so a condition that holds right at the deadline still
            // passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // A real sleep, so that the network threads can answer.
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for half a second, so that the screen's calls have answered. */
    public static void settle() throws Exception {
        final long end = System.currentTimeMillis() + 500;
        // The condition ignores the app; this only keeps the looper running for about 500 ms.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** What the signed-in user's sign-in leaves in the preferences (ids of stubs/api/data/data.json). */
    public static void storeUser(String id, String professional) {
        // The JSON that signIn stores; professional "1" opens the dashboard.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit()
                .putString("user", "{\"id\":\"" + id + "\",\"professional\":\"" + professional + "\"}").commit();
    }

    public static Intent started(Activity activity, Class<?> screen) throws Exception {
        return started(activity, screen.getName());
    }

    /** Waits for the activity to start the given screen (class name) or action, past others (such as a permission request). */
    public static Intent started(final Activity activity, final String screenOrAction) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains every started intent and keeps the last match; the others are skipped.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                // && binds tighter than ||: an action match, or a component match when there is
                // one; implicit intents such as ACTION_DIAL have no component.
                if (screenOrAction.equals(next.getAction())
                        || next.getComponent() != null && next.getComponent().getClassName().equals(screenOrAction)) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The results of a search as the form opens them: Compra (2) of Pisos i cases in a city of Barcelona. */
    public static Intent search(String operation, String city) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlatActivity.class);
        // Pairs of key then name; the keys and names lists below keep the same order.
        String[] operations = {"1", "Lloguer", "2", "Compra", "3", "Obra nova", "4", "de Bancs i Caixes", "7", "Lloguer temporada"};
        ArrayList<String> names = new ArrayList<String>(), keys = new ArrayList<String>();
        for (int i = 0; i < operations.length; i += 2) {
            keys.add(operations[i]);
            names.add(operations[i + 1]);
            // SELECTED_CONTRACT is set only when the operation is one of these keys.
            if (operations[i].equals(operation)) intent.putExtra(FlatActivity.SELECTED_CONTRACT, operations[i + 1]);
        }
        intent.putExtra(FlatActivity.SELECTED_CONTRACT_KEY, operation);
        intent.putExtra(FlatActivity.SELECTED_CONTRACT_ARRAY, names);
        intent.putExtra(FlatActivity.SELECTED_CONTRACT_KEY_ARRAY, keys);
        intent.putExtra(FlatActivity.SELECTED_TYPE, "Pisos i cases");
        intent.putExtra(FlatActivity.SELECTED_TYPE_KEY, "1");
        intent.putExtra(FlatActivity.SELECTED_TYPE_ARRAY, new ArrayList<String>(Arrays.asList("Pisos i cases", "Oficines", "Locals")));
        intent.putExtra(FlatActivity.SELECTED_TYPE_KEY_ARRAY, new ArrayList<String>(Arrays.asList("1", "2", "3")));
        intent.putExtra(FlatActivity.SELECTED_PROVINCE, "Barcelona");
        intent.putExtra(FlatActivity.SELECTED_PROVINCE_KEY, "8");
        // City "1" is Barcelona; any other key is named Sitges.
        intent.putExtra(FlatActivity.SELECTED_CITY, city.equals("1") ? "Barcelona" : "Sitges");
        intent.putExtra(FlatActivity.SELECTED_CITY_KEY, city);
        intent.putExtra(FlatActivity.SELECTED_NEIGHBORHOOD, "-1");
        intent.putExtra(FlatActivity.SELECTED_NEIGHBORHOOD_FILTER, "");
        return intent;
    }

    /** Opens the results and waits for the first page. */
    public static FlatActivity results(Intent search) throws Exception {
        final FlatActivity activity = Robolectric.buildActivity(FlatActivity.class, search).setup().get();
        // The progress bar hides once the first page has answered, with rows or an error.
        waitFor(() -> activity.progressBar.getVisibility() != View.VISIBLE);
        return activity;
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
