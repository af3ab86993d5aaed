/*
 * Robolectric tests of the start screen and of signing in. The signIn helper clicks a button that
 * opens the login dialog, fills email and password, and presses the positive button. The tests
 * then wait for visible signs of the session: the login button's label, the stored user, the
 * drawer's entry count, and the professional button's label. The tests cover the loaded search
 * form, sign-in and sign-out for an ordinary user, a professional reaching every drawer screen and
 * the dashboard, and a wrong password.
 */
package cat.api.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsTheSearchFormLoaded() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Spinner cities = (Spinner) activity.findViewById(R.id.citySpinner);
        // The form counts as loaded once the city spinner has an adapter and is enabled.
        waitFor(() -> cities.getAdapter() != null && cities.isEnabled());
        assertEquals("Cercar", activity.getSupportActionBar().getTitle());
        assertEquals("Lloguer", ((Spinner) activity.findViewById(R.id.contractSpinner)).getSelectedItem());
        // The contract spinner offers five entries, with "Lloguer" selected at start.
        assertEquals(5, ((Spinner) activity.findViewById(R.id.contractSpinner)).getAdapter().getCount());
        assertEquals("Barcelona", ((Spinner) activity.findViewById(R.id.provinceSpinner)).getSelectedItem());
        assertEquals("Barcelona", cities.getAdapter().getItem(0));
        assertEquals("Sitges", cities.getAdapter().getItem(2));
        assertTrue(activity.loginButton.getText().toString().equals("Accedir al compte"));
    }

    static void signIn(MainActivity activity, int button, String email, String password) throws Exception {
        activity.findViewById(button).performClick();
        // Assumes the click just opened the login AlertDialog, so the most recent dialog holds the
        // loginEmail and loginPassword fields.
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((EditText) dialog.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) dialog.findViewById(R.id.loginPassword)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static String proButton(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.pro_acces_btn)).getText().toString();
    }

    @Test
    public void signInAndSignOut() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(activity, R.id.login_button, "anna@exemple.cat", "anna1234");
        waitFor(() -> activity.loginButton.getText().toString().equals("Tancar la sessió"));
        // An ordinary user gets three drawer entries, and the professional button keeps its
        // signed-out label.
        assertEquals("1", activity.getStoredUser().get("id"));
        assertEquals(3, ((ListView) activity.findViewById(R.id.drawer_list)).getCount());
        assertEquals("Accés professionals", proButton(activity));

        // While signed in, the same login button signs out and clears the stored user.
        activity.loginButton.performClick();
        waitFor(() -> activity.loginButton.getText().toString().equals("Accedir al compte"));
        assertNull(activity.getStoredUser());
    }

    @Test
    public void professionalReachesEveryScreenAndTheDashboard() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Spinner cities = (Spinner) activity.findViewById(R.id.citySpinner);
        // Sign-in waits for the form to finish loading first.
        waitFor(() -> cities.isEnabled());
        signIn(activity, R.id.pro_acces_btn, "pro@finquespla.cat", "pla1234");
        waitFor(() -> proButton(activity).equals("Tauler professional"));
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        // A professional gets a fourth drawer entry for the dashboard.
        assertEquals(4, drawer.getCount());
        Class<?>[] screens = {MainFragment.class, LastSearchesFragment.class, FavSearchesFragment.class, DashboardFragment.class};
        // Walks the drawer from the dashboard back to the first entry, settling after each tap.
        // The shown fragment class and the bar title must match the tapped entry.
        for (int i = screens.length - 1; i >= 0; i--) {
            drawer.performItemClick(null, i, i);
            settle();
            assertEquals(screens[i], activity.getFragmentManager().findFragmentById(R.id.content_frame).getClass());
            assertEquals(drawer.getAdapter().getItem(i), activity.getSupportActionBar().getTitle());
        }
        // Once signed in as a professional, this button opens the dashboard instead of the login
        // dialog.
        activity.findViewById(R.id.pro_acces_btn).performClick();
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof DashboardFragment);

        activity.loginButton.performClick();
        waitFor(() -> proButton(activity).equals("Accés professionals"));
        // After sign-out, the drawer drops back to three entries.
        assertEquals(3, drawer.getCount());
    }

    @Test
    public void wrongPasswordShowsTheErrorDialog() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(activity, R.id.login_button, "anna@exemple.cat", "wrong");
        // A rejected password shows the error dialog and stores no user.
        waitFor(() -> ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("No s'ha pogut"));
        assertNull(activity.getStoredUser());
    }
}
