/*
 * Robolectric tests for two MainActivity screens, run against the ApiServer held in api: position
 * 2 is the saved-search list and position 1 is the last searches. Each test stores a user or runs
 * searches through the base class, then opens a screen and waits for the asynchronous answers to
 * reach the views. Two tests stop the server, or switch screens while a load is running, and check
 * only that the app keeps running with the progress bar hidden.
 */
package cat.api.api;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SavedSearchesTest extends AppTestBase {

    static MainActivity screen(int position) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.showScreen(position);
        settle();
        return main;
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * getView is given no view to reuse, so the tests fetch a row again after every action instead
     * of keeping an old one.
     */
    static View row(MainActivity main, int position) {
        AbsListView list = (AbsListView) main.findViewById(android.R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void savedSearchesNeedASignIn() throws Exception {
        MainActivity main = screen(2);
        assertEquals("Inicia la sessió per veure les teves cerques desades", text(main, R.id.emptyState));
    }

    @Test
    public void savedSearchesListSwitchAndDeleteWithConfirmation() throws Exception {
        // ApiServer's addsearch and getsearch answer "ko" unless id_user is a user in its data, so
        // a user is stored first.
        storeUser("1", "0");
        // ApiServer builds the saved title from the operation, type and city names: operation 2,
        // type and city 1 give "Compra de Pisos i cases a Barcelona".
        FlatActivity results = results(search("2", "1"));
        results.findViewById(R.id.saveSearch).performClick();
        // The save answers asynchronously, and the label turning to "Desada" shows the search is
        // stored before the list is opened.
        waitFor(() -> ((TextView) results.findViewById(R.id.saveSearch)).getText().toString().equals("Desada"));

        final MainActivity main = screen(2);
        final AbsListView list = (AbsListView) main.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Compra de Pisos i cases a Barcelona", ((TextView) row(main, 0).findViewById(R.id.favsearchDesc)).getText().toString());
        ((Switch) row(main, 0).findViewById(R.id.favsearchSwitch)).setChecked(true);
        // The switch is read from a row that is built again inside the wait, not from the view
        // that was clicked.
        waitFor(() -> list.getAdapter() != null && ((Switch) row(main, 0).findViewById(R.id.favsearchSwitch)).isChecked());

        row(main, 0).findViewById(R.id.deleteButton).performClick();
        assertEquals("Segur que vols esborrar aquesta cerca?", ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once deleted, the signed-in empty text shows, which differs from the signed-out text in
        // the first test.
        waitFor(() -> text(main, R.id.emptyState).equals("No tens cap cerca desada"));
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void failedLoadOrAnErrorPageHidesTheProgress() throws Exception {
        storeUser("1", "0");
        answerWithErrorPages();
        // Pass 0 meets the pages set by answerWithErrorPages(). Pass 1 also stops the server, so
        // the request cannot connect. Both passes must end with the empty state visible and the
        // progress bar GONE.
        for (int i = 0; i < 2; i++) {
            if (i == 1) api.stop();
            final MainActivity main = screen(2);
            waitFor(() -> main.findViewById(R.id.emptyState).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
        }
        api = new ApiServer(0);
    }

    @Test
    public void leavingBeforeTheListAnswersKeepsTheAppRunning() throws Exception {
        storeUser("1", "0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.showScreen(2);
        // executePendingTransactions commits the saved-searches fragment at once, so its request
        // starts before the switch to screen 1, and its answer is handled by settle() only after
        // that fragment is replaced.
        main.getFragmentManager().executePendingTransactions();
        main.showScreen(1);
        settle();
        assertEquals(LastSearchesFragment.class, main.getFragmentManager().findFragmentById(R.id.content_frame).getClass());
    }

    @Test
    public void lastSearchesNewestFirstAndATapRunsItAgain() throws Exception {
        // Barcelona (contract 2, city 1) runs first, then Sitges (contract 7, city 3) with the
        // all-zones neighbourhood, so Sitges is the newest.
        results(search("2", "1"));
        Intent sitges = search("7", "3");
        sitges.putExtra(FlatActivity.SELECTED_NEIGHBORHOOD, "0");
        sitges.putExtra(FlatActivity.SELECTED_NEIGHBORHOOD_NAME, "Totes");
        sitges.putExtra(FlatActivity.SELECTED_NEIGHBORHOOD_FILTER, "&zona=0");
        results(sitges);

        MainActivity form = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals("Sitges, Barcelona", text(form, R.id.last_search_title));
        assertEquals("Pis de 75 m2 a Sitges", text(form, R.id.last_search_desc));
        form.findViewById(R.id.last_search_view).performClick();
        settle();
        assertEquals("Les teves últimes cerques", form.getSupportActionBar().getTitle());

        // Rows run newest first. Each description joins contract, type, zone, city, province,
        // price and size with " - ". The Barcelona search had no neighbourhood extras, so its line
        // has no zone part.
        assertEquals("Lloguer temporada de Pisos i cases a Totes, Sitges, Barcelona", ((TextView) row(form, 0).findViewById(R.id.lastsearchTitle)).getText().toString());
        assertEquals("Lloguer temporada - Pisos i cases - Totes - Sitges - Barcelona - Tots els preus - Totes les mides",
                ((TextView) row(form, 0).findViewById(R.id.lastsearchDesc)).getText().toString());
        assertEquals("Compra - Pisos i cases - Barcelona - Barcelona - Tots els preus - Totes les mides",
                ((TextView) row(form, 1).findViewById(R.id.lastsearchDesc)).getText().toString());

        AbsListView list = (AbsListView) form.findViewById(android.R.id.list);
        // A tap reruns the search with its contract, city and filter. ApiServer treats zona=0 as
        // no zone filter, and one flat matches.
        list.performItemClick(row(form, 0), 0, 0);
        Intent again = started(form, FlatActivity.class);
        assertEquals("7", again.getStringExtra(FlatActivity.SELECTED_CONTRACT_KEY));
        assertEquals("3", again.getStringExtra(FlatActivity.SELECTED_CITY_KEY));
        assertEquals("&zona=0", again.getStringExtra(FlatActivity.SELECTED_NEIGHBORHOOD_FILTER));
        assertEquals("1 immobles trobats", FlatActivityTest.count(results(again)));
    }
}
