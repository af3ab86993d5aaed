/*
 * Builds MainActivity and prints what the start screen shows. It waits until the city spinner has
 * an adapter and is enabled, then prints the bar title, the entries of the four search spinners
 * with the selected one in brackets, the last search, and the button labels. It asserts nothing,
 * so it fails only if a step throws.
 */
package cat.api.api;

import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: launches MainActivity under Robolectric against the API stand-in and prints
 * what the first screen shows (mvn test -Dtest=LaunchApp).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp extends AppTestBase {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Spinner cities = (Spinner) activity.findViewById(R.id.citySpinner);
        // The city spinner is filled after the start data loads, so reading earlier could find no
        // adapter.
        waitFor(() -> cities.getAdapter() != null && cities.isEnabled());
        System.out.println("\n== " + activity.getSupportActionBar().getTitle() + " ==");
        for (int id : new int[] {R.id.contractSpinner, R.id.typeSpinner, R.id.provinceSpinner, R.id.citySpinner}) {
            Spinner spinner = (Spinner) activity.findViewById(id);
            SpinnerAdapter adapter = spinner.getAdapter();
            StringBuilder entries = new StringBuilder();
            for (int i = 0; i < adapter.getCount(); i++) {
                // getSelectedItemPosition is -1 when nothing is selected, and then no entry is
                // bracketed.
                entries.append(i == spinner.getSelectedItemPosition() ? " [" + adapter.getItem(i) + "]" : " " + adapter.getItem(i));
            }
            System.out.println(activity.getResources().getResourceEntryName(id) + ":" + entries);
        }
        TextView title = (TextView) activity.findViewById(R.id.last_search_title);
        // "(none)" is printed only when the last-search view has zero height and its title is
        // empty.
        System.out.println("last search: " + (activity.findViewById(R.id.last_search_view).getHeight() == 0 && title.getText().length() == 0
                ? "(none)" : title.getText() + " / " + ((TextView) activity.findViewById(R.id.last_search_desc)).getText()));
        System.out.println("buttons: " + ((TextView) activity.findViewById(R.id.search_button)).getText() + " | "
                + ((TextView) activity.findViewById(R.id.pro_acces_btn)).getText() + " | drawer: " + activity.loginButton.getText() + "\n");
    }
}
