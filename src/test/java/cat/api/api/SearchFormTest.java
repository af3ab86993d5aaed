/*
 * Robolectric tests for MainActivity's search form, run against the ApiServer in api. They cover
 * the province and city spinners, a search button that opens NeighborhoodActivity or goes straight
 * to FlatActivity, error dialogs and their retry, and location permission and preselection. The
 * helpers and tests take an enabled city spinner as the sign that a city load has finished.
 * locationAllowed has to run before a form is built, because it grants the permissions, stores
 * "geo" and enables the network provider the form then listens on.
 */
package cat.api.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SearchFormTest extends AppTestBase {

    /**
     * The enabled check runs both before and after settle(), so the form is handed back only when
     * the spinner is still enabled after settle() has run.
     */
    static MainActivity startForm() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Spinner cities = (Spinner) activity.findViewById(R.id.citySpinner);
        waitFor(() -> cities.isEnabled());
        settle();
        waitFor(() -> cities.isEnabled());
        return activity;
    }

    /**
     * A province change reloads the cities, so after selecting, the helper settles and waits for
     * the city spinner to be enabled again.
     */
    static void choose(MainActivity activity, int spinner, int position) throws Exception {
        ((Spinner) activity.findViewById(spinner)).setSelection(position, false);
        final Spinner cities = (Spinner) activity.findViewById(R.id.citySpinner);
        settle();
        waitFor(() -> cities.isEnabled());
    }

    /**
     * Joins the item names with single spaces; an empty adapter gives "", which the no-cities test
     * relies on.
     */
    static String cities(MainActivity activity) {
        Spinner cities = (Spinner) activity.findViewById(R.id.citySpinner);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < cities.getAdapter().getCount(); i++) names.append(cities.getAdapter().getItem(i)).append(' ');
        return names.toString().trim();
    }

    @Test
    public void provinceChangeReloadsCitiesAndZonesLeadToTheResults() throws Exception {
        MainActivity activity = startForm();
        choose(activity, R.id.provinceSpinner, 1);
        assertEquals("Girona Figueres", cities(activity));

        activity.findViewById(R.id.search_button).performClick();
        // A city with zones opens the zone picker first. In cityWithoutZonesOpensTheResults,
        // ApiServer's getzones sends no "contenido" and FlatActivity opens directly.
        Intent zones = started(activity, NeighborhoodActivity.class);

        // The picker is built from the captured intent, so it receives the form's extras.
        NeighborhoodActivity picker = Robolectric.buildActivity(NeighborhoodActivity.class, zones).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.neighborhoodListView);
        assertEquals(3, list.getCount());
        TextView all = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.neighborhoodTotal);
        assertEquals("1", all.getText().toString());
        // Row 1 is the zone with id 401, which becomes the filter "&zona=401", and its name goes
        // along as the neighbourhood name.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent results = started(picker, FlatActivity.class);
        assertEquals("&zona=401", results.getStringExtra(FlatActivity.SELECTED_NEIGHBORHOOD_FILTER));
        assertEquals("Barri Vell", results.getStringExtra(FlatActivity.SELECTED_NEIGHBORHOOD_NAME));
    }

    @Test
    public void aProvinceWithoutCitiesLeavesTheFormOpenButNothingToSearch() throws Exception {
        MainActivity activity = startForm();
        // Position 4 has no cities, so the list is empty and search is disabled; picking Barcelona
        // again restores both.
        choose(activity, R.id.provinceSpinner, 4);
        assertEquals("", cities(activity));
        assertFalse(activity.findViewById(R.id.search_button).isEnabled());
        choose(activity, R.id.provinceSpinner, 0);
        assertEquals("Barcelona Sabadell Sitges", cities(activity));
        assertTrue(activity.findViewById(R.id.search_button).isEnabled());
    }

    @Test
    public void leavingTheFormBeforeItsSearchAnswersKeepsTheAppRunning() throws Exception {
        MainActivity activity = startForm();
        // The search is clicked and the screen changed before any answer is handled; the test
        // passes if the late answer leaves the last-searches fragment in place.
        activity.findViewById(R.id.search_button).performClick();
        activity.showScreen(1);
        activity.getFragmentManager().executePendingTransactions();
        settle();
        assertEquals(LastSearchesFragment.class, activity.getFragmentManager().findFragmentById(R.id.content_frame).getClass());
    }

    @Test
    public void cityWithoutZonesOpensTheResults() throws Exception {
        MainActivity activity = startForm();
        // Tarragona's selected city, id 8, has no zones, so the neighbourhood filter is empty.
        choose(activity, R.id.provinceSpinner, 3);
        assertEquals("Tarragona Reus", cities(activity));
        activity.findViewById(R.id.search_button).performClick();
        Intent results = started(activity, FlatActivity.class);
        assertEquals("8", results.getStringExtra(FlatActivity.SELECTED_CITY_KEY));
        assertEquals("", results.getStringExtra(FlatActivity.SELECTED_NEIGHBORHOOD_FILTER));
    }

    @Test
    public void failedLookupShowsTheErrorDialogWhoseOkRetries() throws Exception {
        int port = api.port();
        // With the server stopped before the activity is built, three error dialogs are shown.
        api.stop();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 3);
        // A server is started on the saved port before any dialog is answered. Pressing each
        // dialog's negative button then lets Barcelona's cities load, so that button is the retry.
        api = new ApiServer(port);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertEquals("No s'ha pogut completar l'operació. Torna-ho a provar.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        final Spinner cities = (Spinner) activity.findViewById(R.id.citySpinner);
        waitFor(() -> cities.isEnabled());
        assertEquals("Barcelona Sabadell Sitges", cities(activity));
    }

    @Test
    public void firstStartAsksForTheLocationPermission() throws Exception {
        MainActivity activity = startForm();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 with result -1 (PackageManager.PERMISSION_DENIED) stores geo "false" in
        // MyPreferences.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {-1});
        assertEquals("false", activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("geo", ""));
    }

    /**
     * commit() writes the preference synchronously, and with both permissions granted the form
     * does not ask again, as the location test checks.
     */
    static LocationManager locationAllowed() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        application.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putString("geo", "true").commit();
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return locationManager;
    }

    @Test
    public void aFormWaitingForALocationListensOnceAndStopsWhenLeft() throws Exception {
        LocationManager locationManager = locationAllowed();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final Spinner cities = (Spinner) controller.get().findViewById(R.id.citySpinner);
        waitFor(() -> cities.isEnabled());
        choose(controller.get(), R.id.provinceSpinner, 1);
        // One listener is registered while the form waits for a fix; destroying the activity must
        // remove it.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());
    }

    @Test
    public void locationFixPreselectsTheNearestProvinceAndItsSecondCity() throws Exception {
        LocationManager locationManager = locationAllowed();
        final MainActivity activity = startForm();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // ApiServer's getreversegeolocation returns the province and city of the city nearest by
        // squared lat/lng distance. The form then selects Girona and Figueres, and Figueres's id,
        // 5, reaches FlatActivity.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(42.26);
        location.setLongitude(2.96);
        shadowOf(locationManager).simulateLocation(location);
        final Spinner provinces = (Spinner) activity.findViewById(R.id.provinceSpinner);
        waitFor(() -> "Girona".equals(provinces.getSelectedItem()));
        waitFor(() -> cities(activity).equals("Girona Figueres"));
        settle();
        assertEquals("Figueres", ((Spinner) activity.findViewById(R.id.citySpinner)).getSelectedItem());
        activity.findViewById(R.id.search_button).performClick();
        assertEquals("5", started(activity, FlatActivity.class).getStringExtra(FlatActivity.SELECTED_CITY_KEY));

        // A manual pick made after the fix holds, and the location does not override it.
        choose(activity, R.id.provinceSpinner, 0);
        settle();
        assertEquals("the province picked stays", "Barcelona", provinces.getSelectedItem());
        assertEquals("Barcelona Sabadell Sitges", cities(activity));
    }
}
