package cat.api.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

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
        waitFor(() -> cities.getAdapter() != null && cities.isEnabled());
        assertEquals("Cercar", activity.getSupportActionBar().getTitle());
        assertEquals("Lloguer", ((Spinner) activity.findViewById(R.id.contractSpinner)).getSelectedItem());
        assertEquals(5, ((Spinner) activity.findViewById(R.id.contractSpinner)).getAdapter().getCount());
        assertEquals("Barcelona", ((Spinner) activity.findViewById(R.id.provinceSpinner)).getSelectedItem());
        assertEquals("Barcelona", cities.getAdapter().getItem(0));
        assertEquals("Sitges", cities.getAdapter().getItem(2));
        assertTrue(activity.loginButton.getText().toString().equals("Accedir al compte"));
    }
}
