/*
 * Tests the results screen against the local API server, covering paging, sort orders, filters,
 * the map and recycled rows. It also covers error pages, retrying a failed page, the slider's
 * intent, saving a search and the bounded search history. Helpers read the count text and the
 * adapter. They reach the filters screen by building it from the intent the results started and
 * then feeding its result back. Between steps they wait on the progress bar or on the loading
 * field. Searches come from AppTestBase's intent builder, mostly operation "2" in city "1".
 */
package cat.api.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import cat.api.api.supportClasses.Flat;

import com.daimajia.slider.library.SliderAdapter;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class FlatActivityTest extends AppTestBase {

    /**
     * The results count line, such as "24 immobles trobats".
     */
    static String count(FlatActivity activity) {
        return ((TextView) activity.findViewById(R.id.textView4)).getText().toString();
    }

    static ListAdapter adapter(FlatActivity activity) {
        return ((AbsListView) activity.findViewById(R.id.flatListView)).getAdapter();
    }

    /**
     * Collects every item the adapter holds, for comparison with activity.flats.
     */
    static List<Flat> rows(FlatActivity activity) {
        List<Flat> rows = new ArrayList<Flat>();
        for (int i = 0; i < adapter(activity).getCount(); i++) rows.add((Flat) adapter(activity).getItem(i));
        return rows;
    }

    /**
     * The progress bar leaving the screen marks the end of a reload.
     */
    static void reloaded(final FlatActivity activity) throws Exception {
        waitFor(() -> activity.progressBar.getVisibility() != View.VISIBLE);
    }

    static void scrollToEnd(final FlatActivity activity) throws Exception {
        final AbsListView list = (AbsListView) activity.findViewById(R.id.flatListView);
        // Selecting the last row and laying the list out at a phone size lets the list reach its
        // end, which asks for the next page; the wait ends once loading is no longer 1.
        list.setSelection(adapter(activity).getCount() - 1);
        list.layout(0, 0, 480, 800);
        waitFor(() -> activity.loading != 1);
    }

    static ArrayList<HashMap<String, String>> history(Activity activity) {
        // The last searches as the results screen stores them, a JSON list of string maps under
        // last_searches.
        String json = activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("last_searches", "");
        return new Gson().fromJson(json, new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType());
    }

    /** Chooses one position of one spinner in the filters and applies them. */
    static void filter(FlatActivity activity, int spinner, int position) throws Exception {
        activity.showFilters(null);
        // showFilters only records the start; the filters screen is built from that recorded
        // intent, and its result is later handed back by hand.
        Intent open = shadowOf(activity).getNextStartedActivity();
        FiltersActivity filters = Robolectric.buildActivity(FiltersActivity.class, open).setup().get();
        // settle lets pending main-looper work and network answers finish before the spinner is
        // touched.
        settle();
        ((Spinner) filters.findViewById(spinner)).setSelection(position, false);
        settle();
        filters.filter(null);
        // Delivers the filters' result as though that screen had finished with RESULT_OK.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, shadowOf(filters).getResultIntent());
        reloaded(activity);
    }

    static int slides(View row) throws Exception {
        // The slider's adapter field is private, so it is read by reflection to count the slides.
        Field adapter = SliderLayout.class.getDeclaredField("mSliderAdapter");
        adapter.setAccessible(true);
        return ((SliderAdapter) adapter.get(row.findViewById(R.id.slider))).getCount();
    }

    static int number(String text) {
        // Keeps only the digits, so for example "85 m2" gives 852; the 2 of m2 is kept, but every
        // value of that kind shares the suffix, so their order is unchanged.
        return Integer.parseInt(text.replaceAll("[^0-9]", ""));
    }

    @Test
    public void searchShowsItsCountAndPagesEachFlatOnce() throws Exception {
        FlatActivity activity = results(search("2", "1"));
        assertEquals("Compra de Pisos i cases a Barcelona", activity.getTitle());
        // 24 flats are found in all, but the first page holds only 20 rows.
        assertEquals("24 immobles trobats", count(activity));
        assertEquals(20, adapter(activity).getCount());
        View row = adapter(activity).getView(0, null, (ViewGroup) activity.findViewById(R.id.flatListView));
        assertTrue(((TextView) row.findViewById(R.id.meters)).getText().toString().endsWith("m2"));
        assertTrue(((TextView) row.findViewById(R.id.location)).getText().toString().equals("Barcelona (Barcelona)"));

        // After the second page all 24 are shown, in the same order as activity.flats and with no
        // id repeated.
        scrollToEnd(activity);
        assertEquals(24, adapter(activity).getCount());
        assertEquals(activity.flats, rows(activity));
        HashSet<String> ids = new HashSet<String>();
        for (Flat flat : activity.flats) ids.add(flat.id);
        assertEquals(24, ids.size());
        assertEquals(2, activity.loading);
        // Loading more pages must not add more entries to the history.
        assertEquals("the pages of one search are one last search", 1, history(activity).size());
    }

    @Test
    public void eachSortOrderReloadsTheListInThatOrder() throws Exception {
        final FlatActivity activity = results(search("2", "1"));
        scrollToEnd(activity);
        // The empty order is the default, by id. Each "gran" form is checked with the sign
        // flipped, so for "preugran" each next price must not exceed the one before.
        String[] orders = {"", "m2", "m2gran", "preum2", "preum2gran", "dorm", "dormgran", "preu", "preugran"};
        for (int order = 0; order < orders.length; order++) {
            // Each order is chosen by clicking the radio button in its drop-down row, as a user
            // would, and not through setSelection.
            View item = activity.sortSpinner.getAdapter().getDropDownView(order, null, (ViewGroup) activity.findViewById(R.id.contentsView));
            item.findViewById(R.id.radioButton).performClick();
            reloaded(activity);
            assertEquals(20, adapter(activity).getCount());
            ArrayList<HashMap<String, String>> history = history(activity);
            // The newest history entry must end with the order as its last parameter.
            assertTrue(history.get(history.size() - 1).get("endpoint").endsWith("&ordenacion=" + orders[order]));
            int sign = orders[order].endsWith("gran") ? -1 : 1;
            for (int i = 1; i < 20; i++) {
                Flat a = (Flat) adapter(activity).getItem(i - 1), b = (Flat) adapter(activity).getItem(i);
                // preum2 is tested before preu because preu is its prefix; the dorm orders give a
                // step of 0, so for them only the row count and the endpoint are checked.
                double step = orders[order].startsWith("m2") ? number(b.meter) - number(a.meter)
                        : orders[order].startsWith("preum2") ? number(b.pricePerMeter) - number(a.pricePerMeter)
                        : orders[order].startsWith("preu") ? number(b.price) - number(a.price)
                        : orders[order].isEmpty() ? number(b.id) - number(a.id) : 0;
                assertTrue(orders[order] + " at row " + i, sign * step >= 0);
            }
        }
    }

    @Test
    public void filtersNarrowTheListAndClearRestoresIt() throws Exception {
        final FlatActivity activity = results(search("2", "1"));
        activity.showFilters(null);
        Intent open = shadowOf(activity).getNextStartedActivity();
        FiltersActivity filters = Robolectric.buildActivity(FiltersActivity.class, open).setup().get();
        ((Spinner) filters.findViewById(R.id.priceMinSpinner)).setSelection(7);
        ((Spinner) filters.findViewById(R.id.priceMaxSpinner)).setSelection(24);
        ((Spinner) filters.findViewById(R.id.sizeMinSpinner)).setSelection(2);
        ((Spinner) filters.findViewById(R.id.roomsSpinner)).setSelection(1);
        // Lets the spinners' selections take effect before the check boxes are set.
        settle();
        ((CheckBox) filters.findViewById(R.id.checkBox)).setChecked(true);
        ((CheckBox) filters.findViewById(R.id.checkBox2)).setChecked(true);
        ((CheckBox) filters.findViewById(R.id.checkBox12)).setChecked(true);
        filters.filter(null);
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, shadowOf(filters).getResultIntent());
        reloaded(activity);
        assertEquals("2 immobles trobats", count(activity));
        // Only flats 1009 and 1024 pass, in that order.
        assertEquals("1009", rows(activity).get(0).id);
        assertEquals("1024", rows(activity).get(1).id);
        // Entry 0 is the first load and entry 1 the filtered search.
        String endpoint = history(activity).get(1).get("endpoint");
        assertTrue(endpoint, endpoint.contains("&precio_ini=7&precio_fin=24&superficie_ini=60&superficie_fin=600&subtype=1,2&balcon=true&dormitorios=2"));

        activity.showFilters(null);
        open = shadowOf(activity).getNextStartedActivity();
        filters = Robolectric.buildActivity(FiltersActivity.class, open).setup().get();
        // After clearing, a contract is picked again before filtering, and the full 24 of the
        // first search come back.
        filters.clearFilters(null);
        settle();
        ((Spinner) filters.findViewById(R.id.contractSpinner)).setSelection(1);
        settle();
        filters.filter(null);
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, shadowOf(filters).getResultIntent());
        reloaded(activity);
        assertEquals("24 immobles trobats", count(activity));
    }

    @Test
    public void filtersOfALloguerTemporadaSearchOpen() throws Exception {
        // City key "3" gets the name Sitges from the search builder. The last operation, "7", must
        // still be the selected contract when the filters open.
        FlatActivity activity = results(search("7", "3"));
        activity.showFilters(null);
        FiltersActivity filters = Robolectric.buildActivity(FiltersActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Lloguer temporada", ((Spinner) filters.findViewById(R.id.contractSpinner)).getSelectedItem());
    }

    @Test
    public void aMaximumPriceOrSizeAloneNarrowsTheListAndItsDetail() throws Exception {
        // Each row holds a spinner, the position to pick and the count expected: the maximum price
        // at position 20 leaves 2 flats, and the maximum size at position 2 leaves 17.
        int[][] choices = {{R.id.priceMaxSpinner, 20, 2}, {R.id.sizeMaxSpinner, 2, 17}};
        // Kept from the last pass, so the detail below works on the size filter's 17 flats.
        FlatActivity activity = null;
        for (int[] choice : choices) {
            activity = results(search("2", "1"));
            filter(activity, choice[0], choice[1]);
            assertEquals(choice[2] + " immobles trobats", count(activity));
        }
        AbsListView rows = (AbsListView) activity.findViewById(R.id.flatListView);
        // Row 0's click starts the detail. Its intent is then given the first three flats and an
        // offset of 3 by hand, so stepping to the end must page in exactly the filtered list's
        // flats.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent intent = started(activity, FlatDetailActivity.class);
        intent.putExtra(FlatDetailActivity.SELECTED_FLATS, new ArrayList<Flat>(activity.flats.subList(0, 3)));
        intent.putExtra(FlatDetailActivity.OFFSET, 3);
        FlatDetailActivity detail = FlatDetailTest.shown(intent);
        while (detail.selectedFlat < detail.flats.size() - 1) FlatDetailTest.next(detail);
        assertEquals(FlatDetailTest.ids(activity.flats), FlatDetailTest.ids(detail.flats));
    }

    @Test
    public void mapShowsAMarkerPerPlacedFlatAndItsCardOpensTheFlat() throws Exception {
        final FlatActivity activity = results(search("2", "1"));
        activity.showMap(null);
        waitFor(() -> activity.mapIsLoaded);
        ViewGroup map = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.mapView)).getChildAt(0);
        int placed = 0;
        // Flats whose latitude is not -90 count as placed; 19 of the first page's 20 are.
        for (Flat flat : activity.flats) placed += flat.latitude != -90 ? 1 : 0;
        assertEquals(19, placed);
        // The map view holds one child more than there are markers, hence the -1.
        assertEquals(placed, map.getChildCount() - 1);

        // Clicking a marker fills the card, whose tag holds the position of its flat in
        // activity.flats.
        map.getChildAt(3).performClick();
        String title = ((TextView) activity.findViewById(R.id.flatTitle2)).getText().toString();
        int position = (int) activity.findViewById(R.id.mapFlatViewContainer).getTag();
        assertEquals(activity.flats.get(position).title, title);
        activity.findViewById(R.id.mapFlatViewContainer).performClick();
        Intent detail = started(activity, FlatDetailActivity.class);
        assertEquals(position, detail.getIntExtra(FlatActivity.SELECTED_FLAT, -1));
        assertEquals("8", detail.getStringExtra(FlatActivity.SELECTED_PROVINCE_KEY));
        assertEquals("1", detail.getStringExtra(FlatActivity.SELECTED_CITY_KEY));
        // Offset 20 because one page of 20 has loaded.
        assertEquals(20, detail.getIntExtra(FlatDetailActivity.OFFSET, 0));

        activity.findViewById(R.id.contactButton2).performClick();
        assertEquals(activity.flats.get(position).id, started(activity, ContactActivity.class).getStringExtra(ContactActivity.SELECTED_FLAT_KEY));

        // After filtering, the markers are rebuilt for the 2 flats left, and child 2 now opens the
        // second of them.
        filter(activity, R.id.priceMaxSpinner, 20);
        assertEquals(2, activity.flats.size());
        assertEquals("a marker for each flat of the new list", 2, map.getChildCount() - 1);
        map.getChildAt(2).performClick();
        assertEquals(activity.flats.get(1).title, ((TextView) activity.findViewById(R.id.flatTitle2)).getText().toString());
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnFlatsPhotos() throws Exception {
        FlatActivity activity = results(search("2", "1"));
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.flatListView);
        // Row 2 has 3 photos; reusing its view for rows 0 and 1 must give 1 and 2 slides, not add
        // to the 3.
        View row = adapter(activity).getView(2, null, list);
        assertEquals(3, slides(row));
        assertEquals(1, slides(adapter(activity).getView(0, row, list)));
        assertEquals(2, slides(adapter(activity).getView(1, row, list)));
    }

    @Test
    public void anErrorPageShowsTheErrorState() throws Exception {
        // Set before the screen opens, so even the first page gets a 404 page instead of JSON.
        answerWithErrorPages();
        FlatActivity activity = results(search("2", "1"));
        assertEquals("No s'ha pogut completar l'operació. Torna-ho a provar.", ((TextView) activity.findViewById(R.id.emptyState)).getText().toString());
    }

    @Test
    public void aPageThatFailedIsAskedAgainByTheNextScroll() throws Exception {
        FlatActivity activity = results(search("2", "1"));
        int port = api.port();
        // With the server stopped, the next page fails: the list keeps its 20 rows and the error
        // state shows.
        api.stop();
        scrollToEnd(activity);
        assertEquals(20, adapter(activity).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyState).getVisibility());
        // Restarted on the same port because BASE_URL still points there; the next scroll asks for
        // the failed page again and hides the error state.
        api = new ApiServer(port);
        scrollToEnd(activity);
        assertEquals(24, adapter(activity).getCount());
        assertEquals(activity.flats, rows(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.emptyState).getVisibility());
    }

    @Test
    public void rowSliderOpensTheFlatWithWhatPagingNeeds() throws Exception {
        FlatActivity activity = results(search("2", "1"));
        // A slide built by hand, with 4 under "extra" in its bundle, acts as a tap on row 4's
        // slider.
        DefaultSliderView slide = new DefaultSliderView(activity);
        slide.bundle(new Bundle());
        slide.getBundle().putInt("extra", 4);
        activity.onSliderClick(slide);
        Intent detail = started(activity, FlatDetailActivity.class);
        assertEquals(4, detail.getIntExtra(FlatActivity.SELECTED_FLAT, -1));
        assertEquals("8", detail.getStringExtra(FlatActivity.SELECTED_PROVINCE_KEY));
        assertEquals("", detail.getStringExtra(FlatActivity.SELECTED_NEIGHBORHOOD_FILTER));
        assertEquals(20, detail.getIntExtra(FlatDetailActivity.OFFSET, 0));
    }

    @Test
    public void saveSearchNeedsASignInThenSaves() throws Exception {
        final FlatActivity activity = results(search("2", "1"));
        // While signed out, the save button only shows the sign-in message.
        activity.findViewById(R.id.saveSearch).performClick();
        assertEquals("Has d'iniciar la sessió per fer servir aquesta funció.",
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());

        // User 1, not a professional; the same button now saves, and its text turns to "Desada".
        storeUser("1", "0");
        final Button save = (Button) activity.findViewById(R.id.saveSearch);
        save.performClick();
        waitFor(() -> save.getText().toString().equals("Desada"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // Screen 2 lists the saved searches, where the one just saved must appear with its
        // description.
        main.showScreen(2);
        settle();
        final AbsListView saved = (AbsListView) main.findViewById(android.R.id.list);
        waitFor(() -> saved.getAdapter() != null && saved.getAdapter().getCount() == 1);
        View item = saved.getAdapter().getView(0, null, saved);
        assertEquals("Compra de Pisos i cases a Barcelona", ((TextView) item.findViewById(R.id.favsearchDesc)).getText().toString());
    }

    @Test
    public void historyDropsTheOldestSearchPastTwenty() throws Exception {
        // Starting from 21 stored searches, the new search pushes out only e0, so the list stays
        // at 21 with e1 first and the new search last.
        ArrayList<HashMap<String, String>> stored = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < 21; i++) {
            HashMap<String, String> old = new HashMap<String, String>();
            old.put("endpoint", "e" + i);
            stored.add(old);
        }
        android.app.Application application = org.robolectric.RuntimeEnvironment.getApplication();
        application.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putString("last_searches", new Gson().toJson(stored)).commit();
        FlatActivity activity = results(search("2", "1"));
        ArrayList<HashMap<String, String>> history = history(activity);
        assertEquals(21, history.size());
        assertEquals("e1", history.get(0).get("endpoint"));
        assertNotEquals("e20", history.get(20).get("endpoint"));
    }
}
