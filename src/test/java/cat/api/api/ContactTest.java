/*
 * Tests the contact path against the local API server. A request sent from a result row shows up
 * in a professional's dashboard counters, row and contacts list. A dashboard fed error pages still
 * shows its counters, and an empty email keeps the form open. The contacts screen also opens empty
 * without its extra, and the detail's contact button carries its own flat's key.
 */
package cat.api.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactTest extends AppTestBase {

    /**
     * Opens the form from the given intent and fills all four fields; phone and message are fixed,
     * so only name and email vary.
     */
    static ContactActivity fill(Intent open, String name, String email) {
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, open).setup().get();
        ((EditText) contact.findViewById(R.id.contactName)).setText(name);
        ((EditText) contact.findViewById(R.id.contactEmail)).setText(email);
        ((EditText) contact.findViewById(R.id.contactPhone)).setText("600 111 222");
        ((EditText) contact.findViewById(R.id.contactMessage)).setText("Es pot visitar dissabte?");
        return contact;
    }

    /**
     * Reads the text of the latest dialog; it throws while none is shown, which waitFor treats as
     * not there yet.
     */
    static String message() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void contactRequestReachesTheProfessionalsDashboard() throws Exception {
        FlatActivity list = results(search("2", "1"));
        AbsListView rows = (AbsListView) list.findViewById(R.id.flatListView);
        // Builds row 0 straight from the adapter and clicks its contact button, with no layout of
        // the list needed.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.contactButton).performClick();
        Intent open = started(list, ContactActivity.class);
        // Row 0 of this search is flat 1001, the reference the dashboard row's title must start
        // with later on.
        assertEquals("1001", open.getStringExtra(ContactActivity.SELECTED_FLAT_KEY));
        final ContactActivity contact = fill(open, "Joan Vila", "joan@exemple.cat");
        contact.send(null);
        waitFor(() -> message().equals("S'ha enviat la teva sol·licitud"));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> contact.isFinishing());

        // User 2 as a professional; settle lets the main screen's start-up calls answer before the
        // dashboard is shown.
        storeUser("2", "1");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.showScreen(3);
        // Waits until the contacted counter reads 1, the request just sent; the published counter
        // is then checked as it stands.
        waitFor(() -> ((TextView) main.findViewById(R.id.contactados)).getText().toString().equals("1"));
        assertEquals("21", ((TextView) main.findViewById(R.id.publicados)).getText().toString());
        assertEquals("Joan Vila", ((TextView) main.findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.title)).getText().toString().startsWith("REF-1001"));

        main.findViewById(R.id.phone).performClick();
        // The phone click starts a dial intent with the number exactly as typed, spaces included.
        assertEquals("tel:600 111 222", started(main, Intent.ACTION_DIAL).getData().toString());
        main.findViewById(R.id.seeAll).performClick();
        // The contacts screen is built from the intent the dashboard started, so the list arrives
        // through the serialized extra.
        ContactedFlatsProActivity all = Robolectric.buildActivity(ContactedFlatsProActivity.class, started(main, ContactedFlatsProActivity.class)).setup().get();
        ListView contacts = (ListView) ((ViewGroup) all.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, contacts.getAdapter().getCount());
        assertEquals("joan@exemple.cat", ((TextView) contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void dashboardAnsweredWithAnErrorPageStillShowsItsCounters() throws Exception {
        storeUser("2", "1");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // Switched only after the main screen settled, so just the dashboard's calls get the 404
        // pages.
        answerWithErrorPages();
        main.showScreen(3);
        // The progress bar going away marks the end of the failed load.
        waitFor(() -> main.findViewById(R.id.progressBar4).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.publicados).getVisibility());
    }

    @Test
    public void emptyEmailShowsTheErrorAndKeepsTheForm() throws Exception {
        // Opened straight from an intent holding only the flat key, without passing through a
        // result row.
        final ContactActivity contact = fill(new Intent().putExtra(ContactActivity.SELECTED_FLAT_KEY, "1001"), "Joan Vila", "");
        contact.send(null);
        waitFor(() -> message().startsWith("No s'ha pogut"));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        // The error dialog's OK has no listener, so the form must still be open after the click.
        assertFalse(contact.isFinishing());
    }

    @Test
    public void contactsListOpenedBeforeTheDashboardLoadedIsEmpty() {
        // Built with no extras, so the screen falls back to its empty list.
        ContactedFlatsProActivity all = Robolectric.buildActivity(ContactedFlatsProActivity.class).setup().get();
        ListView contacts = (ListView) ((ViewGroup) all.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0, contacts.getAdapter().getCount());
    }

    @Test
    public void detailContactIsForItsFlat() throws Exception {
        // Opens the detail of the third row (index 2), whose flat is 1003.
        FlatDetailActivity detail = FlatDetailTest.openRow(results(search("2", "1")), 2);
        ((ViewGroup) detail.findViewById(R.id.callButton3).getParent()).getChildAt(1).performClick();
        assertEquals("1003", started(detail, ContactActivity.class).getStringExtra(ContactActivity.SELECTED_FLAT_KEY));
    }
}
