/*
 * Robolectric tests of the flat detail screen, driven through AppTestBase helpers. Most tests run
 * a search, tap a results row, and build FlatDetailActivity from the Intent the list started. Some
 * tests build that Intent themselves, by key or with altered extras, instead. Before asserting,
 * the helpers wait until the detail's scroll view is visible. When stepping between flats, they
 * also wait until loading is zero and the shown flat is the selected entry of flats. The tests
 * cover the detail fields, paging through further results and handing them back, the description
 * toggle, images, sharing, dialing, and favourites and alerts both signed in and signed out.
 */
package cat.api.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import cat.api.api.supportClasses.Flat;

import com.daimajia.slider.library.SliderLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlatDetailTest extends AppTestBase {

    /** The detail of a results row, opened as a tap on the row opens it. */
    static FlatDetailActivity openRow(FlatActivity list, int position) throws Exception {
        // The row view comes from the adapter itself and its position doubles as the id, so the
        // list's item-click handling runs as if the row had been tapped.
        AbsListView rows = (AbsListView) list.findViewById(R.id.flatListView);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        // The activity is built from the Intent the list just started, so its extras are exactly
        // those the list supplied.
        return shown(started(list, FlatDetailActivity.class));
    }

    static FlatDetailActivity shown(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume. The tests then treat a
        // visible scrollView as the sign that the first flat has been loaded.
        final FlatDetailActivity detail = Robolectric.buildActivity(FlatDetailActivity.class, intent).setup().get();
        waitFor(() -> detail.scrollView.getVisibility() == View.VISIBLE);
        return detail;
    }

    /**
     * Throws ClassCastException if the id is not a TextView; Button extends TextView, so button
     * labels can be read this way too.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the flat that the detail steps to to show. */
    static void shown(final FlatDetailActivity detail) throws Exception {
        // Both parts are needed: loading must be back at zero, and flat must be the very object
        // (reference ==) at selectedFlat, so a stale flat from an earlier step does not pass.
        waitFor(() -> detail.loading == 0 && detail.flat == detail.flats.get(detail.selectedFlat));
    }

    static void next(final FlatDetailActivity detail) throws Exception {
        // Each step waits before returning, so loops over next never click twice while a load is
        // pending.
        detail.rightButton.performClick();
        shown(detail);
    }

    /**
     * Keeps order and duplicates, so callers can compare sequences or count distinct ids.
     */
    static List<String> ids(List<Flat> flats) {
        List<String> ids = new ArrayList<String>();
        for (Flat flat : flats) ids.add(flat.id);
        return ids;
    }

    @Test
    public void detailShowsTheFlatItsFeaturesAgencyAndMap() throws Exception {
        FlatActivity list = results(search("2", "1"));
        // Position 1 is the second row; the counter is one-based, hence "2 / 24".
        FlatDetailActivity detail = openRow(list, 1);
        assertEquals("Dúplex de 45 m2 a Barcelona", text(detail, R.id.flatTitle));
        assertEquals("290,000€", text(detail, R.id.flatPrice));
        assertEquals("45 m2", text(detail, R.id.flatMeters));
        // Price per metre is 290,000 / 45 = 6,444.44, shown with two decimals.
        assertEquals("6,444.44 €/m2", text(detail, R.id.flatPricePerMeter));
        assertTrue(text(detail, R.id.flatDesc).startsWith("Dúplex lluminós de 45 m2"));
        assertEquals("Immobiliària Mar", text(detail, R.id.companyName));
        assertEquals("REF-1002", text(detail, R.id.companyRef));
        assertEquals("2 / 24", detail.flatsText.getText().toString());
        List<String> features = new ArrayList<String>();
        // featuresList holds row groups of TextViews; the nested loop flattens them. The failure
        // message prints the collected list.
        LinearLayout rows = (LinearLayout) detail.findViewById(R.id.featuresList);
        for (int i = 0; i < rows.getChildCount(); i++) {
            for (int j = 0; j < ((ViewGroup) rows.getChildAt(i)).getChildCount(); j++) {
                features.add(((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(j)).getText().toString());
            }
        }
        assertTrue(features.toString(), features.contains("Habitacions: 5") && features.contains("Ascensor") && features.size() == 5);
        View map = detail.findViewById(R.id.map2);
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(2, ((ViewGroup) ((ViewGroup) map).getChildAt(0)).getChildCount());

        // The sixth row's detail must drop the map from the layout entirely (GONE, not INVISIBLE).
        FlatDetailActivity unplaced = openRow(list, 5);
        assertEquals(View.GONE, unplaced.findViewById(R.id.map2).getVisibility());
    }

    @Test
    public void stepsThroughTheResultsLoadingFurtherPagesOnceAndBackKeepsThem() throws Exception {
        final FlatActivity list = results(search("2", "1"));
        FlatDetailActivity detail = openRow(list, 0);
        // Stepping right then left from index 0 must restore the first row's title and the "1 /
        // 24" counter.
        next(detail);
        assertEquals("2 / 24", detail.flatsText.getText().toString());
        detail.leftButton.performClick();
        shown(detail);
        assertEquals(list.flats.get(0).title, text(detail, R.id.flatTitle));
        assertEquals("1 / 24", detail.flatsText.getText().toString());
        while (detail.selectedFlat < 23) next(detail);
        // Reaching index 23 forces the detail to load flats beyond those it was given. The size
        // and distinct-id checks show that each page was appended exactly once, with no
        // duplicates.
        assertEquals("24 / 24", detail.flatsText.getText().toString());
        assertEquals(24, detail.flats.size());
        assertEquals(24, new java.util.HashSet<String>(ids(detail.flats)).size());

        // onBackPressed sets the result; receiveResult delivers it to the list as onActivityResult
        // would. The adapter must then hold all 24 flats in the detail's order.
        detail.onBackPressed();
        shadowOf(list).receiveResult(detail.getIntent(), Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        AbsListView rows = (AbsListView) list.findViewById(R.id.flatListView);
        assertEquals(24, rows.getAdapter().getCount());
        for (int i = 0; i < 24; i++) assertEquals(list.flats.get(i).id, ((Flat) rows.getAdapter().getItem(i)).id);
    }

    @Test
    public void twoQuickStepsLeaveEachFlatItsOwnDetails() throws Exception {
        final FlatDetailActivity detail = openRow(results(search("2", "1")), 0);
        // Two clicks with no wait between them. Flats 1 and 2 must each end up with their own
        // address, so a response for one step may not land on the other flat.
        detail.rightButton.performClick();
        detail.rightButton.performClick();
        waitFor(() -> "Passeig de Gràcia, 162".equals(detail.flats.get(1).address) && "Carrer Major, 147".equals(detail.flats.get(2).address));
        assertEquals("3 / 24", detail.flatsText.getText().toString());
    }

    @Test
    public void furtherPagesKeepEveryCategoryAndFlatsWithoutCoordinates() throws Exception {
        FlatActivity list = results(search("2", "1"));
        // Setting the first two flatCategory entries to 1 and reloading with getFlats(true) yields
        // 17 flats. These become the expected order.
        list.filterValues.flatCategory[0] = 1;
        list.filterValues.flatCategory[1] = 1;
        list.getFlats(true);
        waitFor(() -> list.progressBar.getVisibility() != View.VISIBLE);
        List<String> expected = ids(list.flats);
        assertEquals(17, expected.size());

        AbsListView rows = (AbsListView) list.findViewById(R.id.flatListView);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent intent = started(list, FlatDetailActivity.class);
        // Only the first three flats are passed with OFFSET 3, so the detail must fetch the
        // remaining 14 itself, in the same order as the list.
        intent.putExtra(FlatDetailActivity.SELECTED_FLATS, new ArrayList<Flat>(list.flats.subList(0, 3)));
        intent.putExtra(FlatDetailActivity.OFFSET, 3);
        FlatDetailActivity detail = shown(intent);
        while (detail.selectedFlat < detail.flats.size() - 1) next(detail);
        assertEquals(expected, ids(detail.flats));
    }

    @Test
    public void viewMoreTogglesTheDescription() throws Exception {
        FlatDetailActivity detail = openRow(results(search("2", "1")), 0);
        // The first click expands the description to WRAP_CONTENT and relabels the button; the
        // second click relabels it back.
        detail.findViewById(R.id.viewMoreButton).performClick();
        assertEquals("Veure'n menys", text(detail, R.id.viewMoreButton));
        assertEquals(LinearLayout.LayoutParams.WRAP_CONTENT, detail.findViewById(R.id.flatDesc).getLayoutParams().height);
        detail.findViewById(R.id.viewMoreButton).performClick();
        assertEquals("Veure'n més", text(detail, R.id.viewMoreButton));
    }

    @Test
    public void sliderAndTurningThePhoneOpenTheImageViewer() throws Exception {
        FlatDetailActivity detail = openRow(results(search("2", "1")), 2);
        SliderLayout slider = (SliderLayout) detail.findViewById(R.id.slider);
        // Tapping the current slide opens the viewer with all three of the flat's images in the
        // IMAGES extra.
        slider.getCurrentSlider().getView().performClick();
        Intent viewer = started(detail, ImagesViewerActivity.class);
        assertEquals(3, viewer.getStringArrayListExtra(ImagesViewerActivity.IMAGES).size());

        // An orientation reading of 80 degrees must also start the viewer; that second Intent is
        // the one built here.
        detail.listener.onOrientationChanged(80);
        ImagesViewerActivity images = Robolectric.buildActivity(ImagesViewerActivity.class, started(detail, ImagesViewerActivity.class)).setup().get();
        // goBack ignores its View argument here, and it must finish the viewer.
        images.goBack(null);
        assertTrue(images.isFinishing());
    }

    @Test
    public void shareWritesTheFirstImageAndOpensTheChooser() throws Exception {
        final FlatDetailActivity detail = openRow(results(search("2", "1")), 0);
        // The share Intent is wrapped in a chooser; its text is the first row's title, and its
        // stream Uri points to a non-empty .png file on disk.
        detail.share(null);
        Intent share = started(detail, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Dúplex de 80 m2 a Barcelona", share.getStringExtra(Intent.EXTRA_TEXT));
        File image = new File(((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(image.getName().endsWith(".png") && image.length() > 0);
    }

    @Test
    public void callButtonsDialTheFlatsNumber() throws Exception {
        FlatDetailActivity detail = openRow(results(search("2", "1")), 0);
        // Both call buttons show the same number and dial it as a tel: Uri, spaces kept.
        for (int button : new int[] {R.id.callButton2, R.id.callButton3}) {
            assertEquals("972 000 111", text(detail, button));
            detail.findViewById(button).performClick();
            assertEquals("tel:972 000 111", started(detail, Intent.ACTION_DIAL).getData().toString());
        }
    }

    @Test
    public void favouriteAndAlertToggleWhenSignedIn() throws Exception {
        // A stored user is needed first, or the favourite and alert controls ask for a sign-in
        // instead.
        storeUser("1", "0");
        FlatActivity list = results(search("2", "1"));
        final FlatDetailActivity detail = openRow(list, 0);
        detail.findViewById(R.id.fav_button).performClick();
        // Checking the switch fires its listener, so alert changes without a click.
        waitFor(() -> detail.flat.favorite.equals("1"));
        ((Switch) detail.findViewById(R.id.switch1)).setChecked(true);
        waitFor(() -> detail.flat.alert.equals("1"));
        // The updated favourite must reach the list's own Flat through the activity result.
        detail.onBackPressed();
        shadowOf(list).receiveResult(detail.getIntent(), Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertEquals("1", list.flats.get(0).favorite);

        // Opening flat "1001" by key must show the favourite and alert state as saved, not as held
        // by the list.
        Intent byKey = new Intent().putExtra(FlatDetailActivity.ORIGIN, 1).putExtra(FlatDetailActivity.SELECTED_FLAT_KEY, "1001");
        FlatDetailActivity again = shown(byKey);
        assertEquals("1", again.flat.favorite);
        assertTrue(((Switch) again.findViewById(R.id.switch1)).isChecked());
    }

    @Test
    public void favouriteAndAlertAskForASignInWhenSignedOut() throws Exception {
        FlatDetailActivity detail = openRow(results(search("2", "1")), 0);
        // Signed out, the favourite button only opens a dialog; it is dismissed so that
        // latestDialog returns the alert switch's dialog next.
        detail.findViewById(R.id.fav_button).performClick();
        assertTrue(((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("Has d'iniciar"));
        latestDialog().dismiss();
        Switch alert = (Switch) detail.findViewById(R.id.switch1);
        alert.setChecked(true);
        // The switch must revert to unchecked when no one is signed in.
        assertFalse(alert.isChecked());
        assertTrue(((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("Has d'iniciar"));
    }

    @Test
    public void openedByKeyShowsThatFlatAlone() throws Exception {
        Intent byKey = new Intent().putExtra(FlatDetailActivity.ORIGIN, 1).putExtra(FlatDetailActivity.SELECTED_FLAT_KEY, "1030");
        FlatDetailActivity detail = shown(byKey);
        assertEquals("Àtic de 70 m2 a Girona", text(detail, R.id.flatTitle));
        assertEquals("Immobiliària Mar", text(detail, R.id.companyName));
        // Opened by key, the detail never sets up the position counter, so flatsText stays null.
        assertTrue(detail.flatsText == null);
    }
}
