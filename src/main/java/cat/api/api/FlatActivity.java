/*
 * Shows the flats found by a property search, as a list (or a grid on tablets) that can switch to
 * a map, using the search described by the intent extras. getFlats builds a query string from
 * filterValues and the selected keys, stores the search in a history kept in SharedPreferences,
 * and sends it through ConnectionsManager; its handler parses the rows into flats and passes them
 * to initData, which creates or extends FlatArrayAdapter and adds a scroll listener that asks for
 * the next page by moving start forward by offset. The fields flats, start, loading, adapter and
 * mapIsLoaded are shared by these steps. Map markers, map card buttons, slides and row buttons all
 * carry row positions that index into flats. A new sort order, a result from the filters screen
 * (request 7) or a result from the detail screen (request 5) changes that shared state, and the
 * first two reset the search with getFlats(true).
 */
package cat.api.api;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cat.api.api.connections.ConnectionsManager;
import cat.api.api.connections.JsonOnlyResponseHandler;
import cat.api.api.supportClasses.FilterValues;
import cat.api.api.supportClasses.Flat;
import cat.api.api.supportClasses.ImagesArrayAdapter;
import cat.api.api.supportClasses.MyApplication;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As the OnMapReadyCallback, onMapReady redraws the markers each time a map is asked for. As the
 * slider click listener, a tap on a slide in a list row or in the map card opens the detail screen
 * for the position stored in that slide's bundle.
 */
public class FlatActivity extends AppCompatActivity implements OnMapReadyCallback, BaseSliderView.OnSliderClickListener {

    private Tracker mTracker;

    /**
     * Keys for the intent extras that this screen reads in onCreate and passes on to the detail
     * and filter screens. They must match on both sides of each intent.
     */
    public static final String PROFESSIONAL = "cat.api.api.PROFESSIONAL";
    public static final String FROM_SEARCH = "cat.api.api.FROM_SEARCH";
    public static final String SELECTED_CONTRACT = "cat.api.api.SELECTED_CONTRACT";
    public static final String SELECTED_TYPE = "cat.api.api.SELECTED_TYPE";
    public static final String SELECTED_CITY = "cat.api.api.SELECTED_CITY";
    public static final String SELECTED_PROVINCE = "cat.api.api.SELECTED_PROVINCE";
    public static final String SELECTED_NEIGHBORHOOD = "cat.api.api.SELECTED_NEIGHBORHOOD";
    public static final String SELECTED_NEIGHBORHOOD_NAME = "cat.api.api.SELECTED_NEIGHBORHOOD_NAME";
    public static final String SELECTED_NEIGHBORHOOD_FILTER = "cat.api.api.SELECTED_NEIGHBORHOOD_FILTER";
    public static final String SELECTED_CONTRACT_KEY = "cat.api.api.SELECTED_CONTRACT_KEY";
    public static final String SELECTED_TYPE_KEY = "cat.api.api.SELECTED_TYPE_KEY";
    public static final String SELECTED_CITY_KEY = "cat.api.api.SELECTED_CITY_KEY";
    public static final String SELECTED_PROVINCE_KEY = "cat.api.api.SELECTED_PROVINCE_KEY";
    public static final String SELECTED_CONTRACT_ARRAY = "cat.api.api.SELECTED_CONTRACT_ARRAY";
    public static final String SELECTED_CONTRACT_KEY_ARRAY = "cat.api.api.SELECTED_CONTRACT_KEY_ARRAY";
    public static final String SELECTED_TYPE_ARRAY = "cat.api.api.SELECTED_TYPE_ARRAY";
    public static final String SELECTED_TYPE_KEY_ARRAY = "cat.api.api.SELECTED_TYPE_KEY_ARRAY";
    public static final String SELECTED_FLAT = "cat.api.api.SELECTED_FLAT";
    public static final String SELECTED_FLATS = "cat.api.api.FLATS";
    public static final String FILTER_VALUES = "cat.api.api.FILTER_VALUES";
    public static final String TOTAL_FLATS = "cat.api.api.TOTAL_FLATS";
    public static final String SELECTED_ORDER = "cat.api.api.SELECTED_ORDER";
    /**
     * Matched in onRequestPermissionsResult. It shares the value 5 with the detail request code,
     * but the two arrive through different callbacks, so they never meet.
     */
    public static final int PERMISSIONS_REQUEST_CALL_PHONE = 5;

    public TextView emptyState;
    public ProgressBar progressBar;

    /**
     * contentsView holds flatsView and mapViewContainer, and showMap switches between them by
     * bringing one child to the front. mapFlatViewContainer holds the card that slides up over the
     * map.
     */
    FrameLayout contentsView, mapView, flatsView, mapViewContainer, mapFlatViewContainer;
    /**
     * Stays null until the first page of a search arrives. getFlats(true) sets it back to null so
     * that initData builds a new adapter for the new search.
     */
    FlatArrayAdapter adapter;
    AbsListView listView;
    String selectedContract, selectedType, selectedProvince, selectedCity, selectedNeighborhood, selectedNeighborhoodName, selectedNeighborhoodFilter;
    String selectedContractKey, selectedTypeKey, selectedProvinceKey, selectedCityKey;
    Spinner sortSpinner;
    FilterValues filterValues = new FilterValues();
    ArrayList<Flat> flats;
    /**
     * selectedOrder is the position in the sort drop-down and also the index into orders.
     * selectedFlat keeps the row that callPhoneNumber used, for a later permission callback.
     */
    int selectedOrder = 0, selectedFlat;
    /**
     * mapIsLoaded becomes true only inside onMapReady. From then on, a new search and each new
     * page redraw the markers. mapFlatMarginBottom makes sure the card's negative margin is set
     * only once.
     */
    Boolean mapIsShown = false, mapIsLoaded = false, mapFlatMarginBottom = false, mapFlatViewIsShown = false;
    public List<String> contractData = new ArrayList<String>();
    public List<String> contractDataKey = new ArrayList<String>();
    public List<String> typeData = new ArrayList<String>();
    public List<String> typeDataKey = new ArrayList<String>();
    /**
     * start is the index of the first row of the page being asked for, offset is the page size,
     * and totalFlats is the server's count of matches. For example, the third page is sent with
     * rango_posicion=40 and rango_elementos=20.
     */
    int totalFlats = 0, start = 0, offset = 20;
    /**
     * 0 means idle, so a scroll may ask for a page. 1 means a request is in flight. 2 means the
     * last page came back short, so paging stops until a reset.
     */
    int loading = 0;
    /**
     * formatter shows the price per square metre with two decimals, and priceFormatter shows whole
     * prices. Both use the default locale's separators. For example, 240000 / 80 = 3000 is shown
     * as 3,000.00 in an English locale.
     */
    DecimalFormat formatter = new DecimalFormat("#,###.00");
    DecimalFormat priceFormatter = new DecimalFormat("#,###");
    /**
     * A position in the sort drop-down indexes this array, so the drop-down may have at most nine
     * entries. Position 0 sends an empty order value.
     */
    String[] orders = {"", "m2", "m2gran", "preum2", "preum2gran", "dorm", "dormgran", "preu", "preugran" };
    /**
     * Set to "1" in onCreate for a professional user. This hides the save-search button and each
     * row's favourite button and its label.
     */
    String professional = "0";

    LinearLayout mapFlatView;

    /**
     * Read from a boolean resource. It chooses the grid or the list layout, and in rows it limits
     * titles to two lines.
     */
    boolean tabletSize = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The resource can differ by screen size, so tablets and phones inflate different layouts.
        // Both layouts must provide the same view ids.
        tabletSize = getResources().getBoolean(R.bool.isTablet);

        if (tabletSize) {
            setContentView(R.layout.activity_flat_grid);
        }
        else {
            setContentView(R.layout.activity_flat_list);
        }

        Intent intent = getIntent();
        // Each extra comes from the screen that started this one. A missing extra leaves its field
        // null.
        selectedContract = intent.getStringExtra(SELECTED_CONTRACT);
        selectedType = intent.getStringExtra(SELECTED_TYPE);
        selectedProvince = intent.getStringExtra(SELECTED_PROVINCE);
        selectedCity = intent.getStringExtra(SELECTED_CITY);
        selectedContractKey = intent.getStringExtra(SELECTED_CONTRACT_KEY);
        selectedTypeKey = intent.getStringExtra(SELECTED_TYPE_KEY);
        selectedProvinceKey = intent.getStringExtra(SELECTED_PROVINCE_KEY);
        selectedCityKey = intent.getStringExtra(SELECTED_CITY_KEY);
        selectedNeighborhood = intent.getStringExtra(SELECTED_NEIGHBORHOOD);
        selectedNeighborhoodName = intent.getStringExtra(SELECTED_NEIGHBORHOOD_NAME);
        selectedNeighborhoodFilter = intent.getStringExtra(SELECTED_NEIGHBORHOOD_FILTER);

        // The contract and type keys must be numeric strings. Integer.parseInt throws on null or
        // on text that is not a number, which would stop onCreate.
        filterValues.contractType = Integer.parseInt(selectedContractKey);
        filterValues.flatType = Integer.parseInt(selectedTypeKey);
        // These casts are unchecked. The lists are only passed on, unchanged, to the filters
        // screen.
        contractData = (List<String>) intent.getSerializableExtra(SELECTED_CONTRACT_ARRAY);
        contractDataKey = (List<String>) intent.getSerializableExtra(SELECTED_CONTRACT_KEY_ARRAY);
        typeData = (List<String>) intent.getSerializableExtra(SELECTED_TYPE_ARRAY);
        typeDataKey = (List<String>) intent.getSerializableExtra(SELECTED_TYPE_KEY_ARRAY);

        // A neighbourhood of "-1" stands for none, so the city is named instead. For example, with
        // neighbourhood "-1" and city Girona, the title ends in the city's name. Otherwise it ends
        // in the neighbourhood's name.
        setTitle(selectedContract + " " + getString(R.string.de) + " " + selectedType + " " + getString(R.string.a) + " " + (selectedNeighborhood.equals("-1") ? selectedCity : selectedNeighborhoodName));

        // Sets the default upper price position before the first request is built. Contract keys
        // "2" and "3" get one value, and every other key gets another.
        if (selectedContractKey.equals("2") || selectedContractKey.equals("3"))
            filterValues.maxSelectedPrice = 32;
        else
            filterValues.maxSelectedPrice = 21;

        flats = new ArrayList<Flat>();

        SortAdapter adapter;

        // The spinner is created in code and is never placed in the layout. showSortSpinner opens
        // it with performClick, and its drop-down rows change the order themselves.
        sortSpinner = new Spinner(this, null, android.R.attr.spinnerStyle, 0);
        adapter = new SortAdapter(this, android.R.layout.simple_spinner_dropdown_item, Arrays.asList(this.getResources().getStringArray(R.array.sortSpinner)));
        sortSpinner.setAdapter(adapter);

        selectedOrder = 0;

        contentsView = (FrameLayout) findViewById(R.id.contentsView);
        mapView = (FrameLayout) findViewById(R.id.mapView);
        flatsView = (FrameLayout) findViewById(R.id.flatsView);
        mapFlatView = (LinearLayout) findViewById(R.id.mapFlatView);
        mapViewContainer = (FrameLayout) findViewById(R.id.mapViewContainer);
        mapFlatViewContainer = (FrameLayout) findViewById(R.id.mapFlatViewContainer);

        emptyState = (TextView)findViewById(R.id.emptyState);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        // Asks for the first page without a reset: start is already 0 and adapter is null, so
        // initData will build the list.
        try {
            getFlats(false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The user is kept as a JSON object of strings. When no user is stored, user is null and
        // the defaults stay.
        SharedPreferences prefs = getBaseContext().getSharedPreferences("MyPreferences", getBaseContext().MODE_PRIVATE);
        Gson gson = new Gson();
        String storedHashMapString = prefs.getString("user", "");
        java.lang.reflect.Type type = new TypeToken<HashMap<String, String>>() {}.getType();
        HashMap<String, String> user = gson.fromJson(storedHashMapString, type);

        if (user != null) {
            if (user.get("professional").equals("1")) {
                professional = "1";
                findViewById(R.id.saveSearch).setVisibility(View.GONE);
            }
        }

        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        // The tracker is used by onResume and by the call and contact events.
        mTracker = application.getDefaultTracker();
    }

    /**
     * Replaces the framework action bar title with a 10dp TextView that copies the current title.
     * It uses getActionBar, not the support action bar.
     */
    public void setActionBarTitle() {
        TextView tv;

        ActionBar ab = getActionBar();
        tv = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(lp);

        assert ab != null;
        tv.setText(ab.getTitle());

        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setCustomView(tv);
    }

    /**
     * Runs on every resume, including the return from the detail or filter screen, so each return
     * counts as one more screen view.
     */
    @Override
    public void onResume(){
        super.onResume();

        // Set screen name.
        mTracker.setScreenName("Listado Pisos");

        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The empty-state view doubles as the error display. Callers pass either the no-flats message
     * or the error message.
     */
    public void showEmptyState(String message) {
        emptyState.setText(message);
        emptyState.setVisibility(View.VISIBLE);
    }

    public void hideEmptyState() {
        emptyState.setVisibility(View.GONE);
    }

    /**
     * The progress bar is shown only for a reset in getFlats and is hidden by every response
     * callback.
     */
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * control true starts the search over, clearing rows, paging and the map. False asks for the
     * page at start. The request itself is sent with no arguments other than this query string.
     */
    public void getFlats (Boolean control) throws JSONException {
        // A fresh search, or a page asked again after it failed, clears the message left before.
        hideEmptyState();
        if (control) {
            showProgress();

            flats.clear();
            // A fresh search (a new order or filters) pages again from its first row.
            start = 0;

            // flats was just emptied, so the old adapter gets no rows here. Setting the reference
            // to null makes initData build a new adapter and set it on the list when the new
            // search's first page arrives.
            if (adapter != null) {
                adapter.addAll(flats);
                adapter.notifyDataSetChanged();
                adapter = null;
            }

            // The map's markers and card hold row positions, so they are dropped with the rows.
            if (mapIsLoaded) {
                if (mapFlatViewIsShown) hideMapFlatView();
                ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(this);
            }
        }

        // Marks a request as in flight, so that scroll events arriving before the response do not
        // ask for the same page again.
        loading = 1;

        // The order value goes into the query string even at position 0, where it is empty.
        String ordenacion = "&ordenacion=" + orders[selectedOrder];

        String minPrice = "";
        String maxPrice = "";

        // Both price bounds (positions in the price arrays) are sent when either is chosen.
        if (filterValues.priceChosen()) {
            minPrice = "&precio_ini=" + filterValues.minSelectedPrice;
            maxPrice = "&precio_fin=" + filterValues.maxSelectedPrice;
        }

        String minMeter = "";
        String maxMeter = "";

        // The same rule applies to surface area.
        if (filterValues.meterChosen()) {
            minMeter = "&superficie_ini=" + filterValues.minSelectedMeter;
            maxMeter = "&superficie_fin=" + filterValues.maxSelectedMeter;
        }

        String flatCategory = "";

        // Joins the keys of the chosen categories with commas. For example, with flags {1,0,1} and
        // keys {"4","5","6"}, the result is "&subtype=4,6". With no flag set, no subtype parameter
        // is sent.
        for (int i = 0; i < filterValues.flatCategory.length; i++) {
            if (filterValues.flatCategory[i] == 1)
                if (flatCategory.equals(""))
                    flatCategory = "&subtype=" + filterValues.flatCategoryKey[i];
                else
                    flatCategory = flatCategory + "," + filterValues.flatCategoryKey[i];
        }

        String flatFeatures = "";

        // Each position of flatFeature stands for one fixed parameter, in this order, so the array
        // must have at least eight entries.
        if (filterValues.flatFeature[0] == 1)
            flatFeatures += "&ascensor=true";

        if (filterValues.flatFeature[1] == 1)
            flatFeatures += "&terraza=true";

        if (filterValues.flatFeature[2] == 1)
            flatFeatures += "&piscina=true";

        if (filterValues.flatFeature[3] == 1)
            flatFeatures += "&parking=true";

        if (filterValues.flatFeature[4] == 1)
            flatFeatures += "&trastero=true";

        if (filterValues.flatFeature[5] == 1)
            flatFeatures += "&calefaccion=true";

        if (filterValues.flatFeature[6] == 1)
            flatFeatures += "&aire=true";

        if (filterValues.flatFeature[7] == 1)
            flatFeatures += "&balcon=true";

        String rooms = "";

        // A value of 0 means any number, so no parameter is sent. The same rule holds for
        // bathrooms.
        if (filterValues.rooms != 0)
            rooms = "&dormitorios=" + filterValues.rooms;

        String bathrooms = "";

        if (filterValues.bathrooms != 0)
            bathrooms = "&banyos=" + filterValues.bathrooms;

        SharedPreferences prefs = getBaseContext().getSharedPreferences("MyPreferences", getBaseContext().MODE_PRIVATE);
        Gson gson = new Gson();
        String storedHashMapString = prefs.getString("last_searches", "");
        java.lang.reflect.Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
        // The search history is a JSON array of string maps. When nothing is stored, lastSearch is
        // null and the else branch starts a new history.
        final ArrayList<HashMap<String, String>> lastSearch = gson.fromJson(storedHashMapString, type);

        // This string is both the request and the identity used to match history entries. It
        // includes start, so each page gives a different string. For example, page two has
        // rango_posicion=20. The neighbourhood filter is appended exactly as it came in the
        // intent.
        final String endpoint = "search&operation=" + filterValues.contractType + "&type=" + filterValues.flatType + "&province=" + selectedProvinceKey + "&location=" + selectedCityKey + "&rango_posicion=" + start + "&rango_elementos=" + offset + ordenacion + minPrice + maxPrice + minMeter + maxMeter + flatCategory + flatFeatures + rooms + bathrooms + selectedNeighborhoodFilter;

        if (lastSearch != null) {
            Boolean control2 = start != 0;
            for (HashMap<String, String> auxls : lastSearch) {
                // A search counts as already stored when its full endpoint string matches. Pages
                // after the first (start above 0) belong to a search already stored.
                if (auxls.get("endpoint").equals(endpoint)) {
                    control2 = true;
                }
            }
            if (!control2) {
                // Before a new entry is added, the oldest entries (the first ones) are dropped down
                // to 20. For example, 25 stored entries lose the 5 oldest, leaving 20, and the add
                // makes 21. The history therefore holds at most 21 entries after any save.
                for (int i = lastSearch.size() - 1; i >= 20; i--) {
                    lastSearch.remove(0);
                }
                // The entry keeps each key together with its display text, and the raw price and
                // area positions, so another screen can show and repeat the search.
                HashMap<String, String> auxLastSearch = new HashMap<String, String>();
                auxLastSearch.put("operation", String.valueOf(filterValues.contractType));
                auxLastSearch.put("operationText", String.valueOf(selectedContract));
                auxLastSearch.put("type", String.valueOf(filterValues.flatType));
                auxLastSearch.put("typeText", String.valueOf(selectedType));
                auxLastSearch.put("province", String.valueOf(selectedProvinceKey));
                auxLastSearch.put("provinceText", String.valueOf(selectedProvince));
                auxLastSearch.put("city", String.valueOf(selectedCityKey));
                auxLastSearch.put("cityText", String.valueOf(selectedCity));
                auxLastSearch.put("neighborhood", selectedNeighborhood);
                auxLastSearch.put("neighborhoodText", selectedNeighborhoodName);
                auxLastSearch.put("endpoint", endpoint);
                auxLastSearch.put("minPrice", String.valueOf(filterValues.minSelectedPrice));
                auxLastSearch.put("maxPrice", String.valueOf(filterValues.maxSelectedPrice));
                auxLastSearch.put("minPriceDisplay", String.valueOf(filterValues.minPrice));
                auxLastSearch.put("maxPriceDisplay", String.valueOf(filterValues.maxPrice));
                auxLastSearch.put("minMeters", String.valueOf(filterValues.minSelectedMeter));
                auxLastSearch.put("maxMeters", String.valueOf(filterValues.maxSelectedMeter));

                lastSearch.add(auxLastSearch);

                String hashMapString = gson.toJson(lastSearch);
                // apply updates the preferences in memory at once and writes them to disk in the
                // background.
                prefs.edit().putString("last_searches", hashMapString).apply();
                prefs.edit().commit();
            }
        }
        else {
            // With no stored history, the list starts with this search as its only entry.
            ArrayList<HashMap<String, String>> auxLastSearches = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> auxLastSearch = new HashMap<String, String>();
            auxLastSearch.put("operation", String.valueOf(filterValues.contractType));
            auxLastSearch.put("operationText", String.valueOf(selectedContract));
            auxLastSearch.put("type", String.valueOf(filterValues.flatType));
            auxLastSearch.put("typeText", String.valueOf(selectedType));
            auxLastSearch.put("province", String.valueOf(selectedProvinceKey));
            auxLastSearch.put("provinceText", String.valueOf(selectedProvince));
            auxLastSearch.put("city", String.valueOf(selectedCityKey));
            auxLastSearch.put("cityText", String.valueOf(selectedCity));
            auxLastSearch.put("neighborhood", selectedNeighborhood);
            auxLastSearch.put("neighborhoodText", selectedNeighborhoodName);
            auxLastSearch.put("endpoint", endpoint);
            auxLastSearch.put("minPrice", String.valueOf(filterValues.minSelectedPrice));
            auxLastSearch.put("maxPrice", String.valueOf(filterValues.maxSelectedPrice));
            auxLastSearch.put("minPriceDisplay", String.valueOf(filterValues.minPrice));
            auxLastSearch.put("maxPriceDisplay", String.valueOf(filterValues.maxPrice));
            auxLastSearch.put("minMeters", String.valueOf(filterValues.minSelectedMeter));
            auxLastSearch.put("maxMeters", String.valueOf(filterValues.maxSelectedMeter));

            auxLastSearches.add(auxLastSearch);

            String hashMapString = gson.toJson(auxLastSearches);
            prefs.edit().putString("last_searches", hashMapString).apply();
            prefs.edit().commit();
        }

        // Everything that follows runs only when the server answers. Until then loading stays at
        // 1.
        ConnectionsManager.get(endpoint, null, new JsonOnlyResponseHandler() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    if (response.has("registros")) {
                        // The total count arrives as a string and is shown in the header. This
                        // happens on every page, not only the first.
                        totalFlats = Integer.parseInt((String) response.get("registros"));
                        TextView textView;
                        textView = (TextView) findViewById(R.id.textView4);
                        assert textView != null;
                        textView.setText(totalFlats + " " + getString(R.string.found_flats));
                    }

                    if (response.has("contenido")) {
                        // The first element of contenido is an array of objects. Each object maps
                        // flat ids to flat objects, so one object can hold several flats.
                        JSONArray array = (JSONArray) response.getJSONArray("contenido").get(0);
                        // Marks the first flat parsed from this response. Only that flat updates
                        // the saved preview.
                        Boolean control = true;

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = (JSONObject) array.get(i);
                            Iterator<String> iter = object.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {
                                    // The price divided by the area. For example, "240000" and
                                    // "80" give 3000. This is double division, so an area of "0"
                                    // gives an infinite value and no exception.
                                    double pricePerMeter = Double.parseDouble((String) ((JSONObject) object.get(key)).get("precio")) / Double.parseDouble((String) ((JSONObject) object.get(key)).get("metros"));
                                    ArrayList<String> imageArray = new ArrayList<String>();
                                    HashMap<String,String> file_maps = new HashMap<String, String>();
                                    JSONArray auxImages = (JSONArray) ((JSONObject) object.get(key)).get("fotos");
                                    // Keys show the photo's position, such as "1/3", "2/3" and
                                    // "3/3" for three photos. A HashMap keeps no key order, so
                                    // slides follow the map's iteration order.
                                    for (int j = 0; j < auxImages.length(); j++)
                                        file_maps.put((j+1) + "/" + auxImages.length(), auxImages.getString(j));

                                    // control is set to false before the first photo is read. If
                                    // fotos is empty, getString(0) throws, the inner catch drops
                                    // this flat, and no preview is saved for this page.
                                    if (control) {
                                        control = false;
                                        SharedPreferences prefs = getBaseContext().getSharedPreferences("MyPreferences", getBaseContext().MODE_PRIVATE);
                                        Gson gson = new Gson();
                                        String storedHashMapString = prefs.getString("last_search", "");
                                        java.lang.reflect.Type type = new TypeToken<HashMap<String, String>>() {}.getType();
                                        HashMap<String, String> lastSearch = gson.fromJson(storedHashMapString, type);
                                        // A stored preview keeps any other keys it has, and only
                                        // its image, title and place are replaced. With none
                                        // stored, a new map with just these three keys is written.
                                        if (lastSearch != null) {
                                            lastSearch.put("image", auxImages.getString(0));
                                            lastSearch.put("title", (String) ((JSONObject) object.get(key)).get("titulo"));
                                            lastSearch.put("city", ((JSONObject) object.get(key)).get("localidad") + ", " + ((JSONObject) object.get(key)).get("provincia"));

                                            SharedPreferences.Editor editor = prefs.edit();
                                            String hashMapString = gson.toJson(lastSearch);
                                            editor.putString("last_search", hashMapString);
                                            editor.commit();
                                        }
                                        else {
                                            HashMap<String, String> lastSearch2 = new HashMap<String, String>();
                                            lastSearch2.put("image", auxImages.getString(0));
                                            lastSearch2.put("title", (String) ((JSONObject) object.get(key)).get("titulo"));
                                            lastSearch2.put("city", ((JSONObject) object.get(key)).get("localidad") + ", " + ((JSONObject) object.get(key)).get("provincia"));

                                            SharedPreferences.Editor editor = prefs.edit();
                                            String hashMapString = gson.toJson(lastSearch2);
                                            editor.putString("last_search", hashMapString);
                                            editor.commit();
                                        }
                                    }

                                    // A flat with an empty latitude or longitude still gets
                                    // listed. It takes -90 and -180 instead, which onMapReady
                                    // reads as no position and leaves off the map.
                                    if (!((JSONObject) object.get(key)).get("latitud").equals("") && !((JSONObject) object.get(key)).get("longitud").equals(""))
                                        flats.add(
                                                new Flat(key,
                                                        (String) ((JSONObject) object.get(key)).get("titulo"),
                                                        file_maps,
                                                        priceFormatter.format(Double.parseDouble((String) ((JSONObject) object.get(key)).get("precio"))),
                                                        (String) ((JSONObject) object.get(key)).get("localidad"),
                                                        (String) ((JSONObject) object.get(key)).get("provincia"),
                                                        selectedNeighborhoodName,
                                                        (String) ((JSONObject) object.get(key)).get("metros"),
                                                        formatter.format(pricePerMeter),
                                                        (String) ((JSONObject) object.get(key)).get("telefono"),
                                                        Double.parseDouble((String) ((JSONObject) object.get(key)).get("latitud")),
                                                        Double.parseDouble((String) ((JSONObject) object.get(key)).get("longitud")),
                                                        "test-piso.jpg",
                                                        "Excelsior Real State BCN",
                                                        "999999999",
                                                        null,
                                                        "", "", "", ""
                                                )
                                        );
                                    else {
                                        flats.add(
                                                new Flat(key,
                                                        (String) ((JSONObject) object.get(key)).get("titulo"),
                                                        file_maps,
                                                        priceFormatter.format(Double.parseDouble((String) ((JSONObject) object.get(key)).get("precio"))),
                                                        (String) ((JSONObject) object.get(key)).get("localidad"),
                                                        (String) ((JSONObject) object.get(key)).get("provincia"),
                                                        selectedNeighborhoodName,
                                                        (String) ((JSONObject) object.get(key)).get("metros"),
                                                        formatter.format(pricePerMeter),
                                                        (String) ((JSONObject) object.get(key)).get("telefono"),
                                                        -90,
                                                        -180,
                                                        "test-piso.jpg",
                                                        "Excelsior Real State BCN",
                                                        "999999999",
                                                        null,
                                                        "", "", "", ""
                                                )
                                        );
                                    }
                                } catch (JSONException e) { }
                            }
                        }

                        // Counts the objects in the page, not the flats added. For example, 20
                        // objects keep paging open (0), while 7 objects mean the last page (2).
                        if (array.length() < offset)
                            loading = 2;
                        else
                            loading = 0;

                        // Gets the whole list. initData uses start to pick out the rows that are
                        // new.
                        initData(flats);
                    }
                    else
                        showEmptyState(getString(R.string.no_flats));

                } catch (JSONException e) {
                    // Reset so that a later scroll can ask again. The error message replaces the
                    // list's empty state.
                    loading = 0;
                    e.printStackTrace();
                    showEmptyState(getString(R.string.error_message));
                }

                hideProgress();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // An array response is treated as no results, and loading goes back to 0.
                loading = 0;
                hideProgress();
                showEmptyState(getString(R.string.no_flats));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Setting loading back to 0 lets scroll paging run again. For a reset (control
                // true), start stays at 0.
                loading = 0;
                // A failed page is asked again by the next scroll, from the same row.
                if (!control) start = start - offset;
                hideProgress();
                showEmptyState(getString(R.string.error_message));
            }
        });
    }

    public void initData(ArrayList<Flat> array) {
        // The map places its markers again, for every row now loaded.
        if (mapIsLoaded) ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(this);

        // Rows before start are taken to be in the adapter already. For example, with start 20 and
        // 37 flats, rows 20 to 36 (17 rows) are appended.
        if (adapter != null) {
            adapter.addAll(array.subList(start, flats.size()));
            adapter.notifyDataSetChanged();
        }
        else {
            // The adapter gets its own list, so the pages added to it above do not land in flats
            // a second time.
            adapter = new FlatArrayAdapter(this, android.R.layout.simple_list_item_1, new ArrayList<Flat>(array));
            // The list and its listeners are set up only when a new adapter is built, so each
            // search sets them once.
            listView = (AbsListView) findViewById(R.id.flatListView);
            assert listView != null;
            listView.setAdapter(adapter);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Asks for more when the first visible row is within five rows of the end. For
                    // example, with 20 rows, 6 visible and the first at 9: 20 - 6 = 14 and 9 + 5 =
                    // 14, so a page is asked for.
                    if (loading == 0 && totalItemCount - visibleItemCount <= firstVisibleItem + 5) {
                        // loading is set and start is moved before the call, so the next scroll
                        // events see a request in flight. onFailure moves start back if the
                        // request fails.
                        loading = 1;
                        start = start + offset;
                        try {
                            getFlats(false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // Sends the same data as openDetail. position indexes flats, and the result comes back
            // to onActivityResult under request code 5.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(FlatActivity.this, FlatDetailActivity.class);
                    intent.putExtra(FILTER_VALUES, filterValues);
                    intent.putExtra(SELECTED_CONTRACT, selectedContract);
                    intent.putExtra(SELECTED_TYPE, selectedType);
                    intent.putExtra(SELECTED_PROVINCE, selectedProvince);
                    intent.putExtra(SELECTED_CITY, selectedCity);
                    intent.putExtra(SELECTED_PROVINCE_KEY, selectedProvinceKey);
                    intent.putExtra(SELECTED_CITY_KEY, selectedCityKey);
                    intent.putExtra(SELECTED_NEIGHBORHOOD, selectedNeighborhood);
                    intent.putExtra(SELECTED_NEIGHBORHOOD_NAME, selectedNeighborhoodName);
                    intent.putExtra(SELECTED_NEIGHBORHOOD_FILTER, selectedNeighborhoodFilter);
                    intent.putExtra(SELECTED_FLAT, position);
                    intent.putExtra(TOTAL_FLATS, totalFlats);
                    intent.putExtra(SELECTED_FLATS, flats);
                    intent.putExtra(SELECTED_ORDER, orders[selectedOrder]);
                    intent.putExtra("cat.api.api.START", start);
                    intent.putExtra("cat.api.api.OFFSET", offset);
                    intent.putExtra("cat.api.api.ORIGIN", 0);
                    startActivityForResult(intent, 5);
                }
            });
        }
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        // The bundle value is the row position that getView or showMapFlatView stored in the
        // slide.
        openDetail(slider.getBundle().getInt("extra"));
    }

    public void detailMapClick(View v) {
        // v must carry an Integer position tag that indexes flats. Any other tag throws on the
        // cast.
        openDetail((int)v.getTag());
    }

    /**
     * Opens the detail of the flat at a position of flats, with the search and paging state it
     * needs to step on, as a row click does.
     */
    public void openDetail(int position) {
        Intent intent = new Intent(this, FlatDetailActivity.class);
        intent.putExtra(FILTER_VALUES, filterValues);
        intent.putExtra(SELECTED_CONTRACT, selectedContract);
        intent.putExtra(SELECTED_TYPE, selectedType);
        intent.putExtra(SELECTED_PROVINCE, selectedProvince);
        intent.putExtra(SELECTED_CITY, selectedCity);
        intent.putExtra(SELECTED_NEIGHBORHOOD, selectedNeighborhood);
        intent.putExtra(SELECTED_PROVINCE_KEY, selectedProvinceKey);
        intent.putExtra(SELECTED_CITY_KEY, selectedCityKey);
        intent.putExtra(SELECTED_NEIGHBORHOOD_NAME, selectedNeighborhoodName);
        intent.putExtra(SELECTED_NEIGHBORHOOD_FILTER, selectedNeighborhoodFilter);
        intent.putExtra("cat.api.api.START", start);
        intent.putExtra("cat.api.api.OFFSET", offset);
        intent.putExtra("cat.api.api.ORIGIN", 0);
        intent.putExtra(SELECTED_FLAT, position);
        intent.putExtra(TOTAL_FLATS, totalFlats);
        intent.putExtra(SELECTED_FLATS, flats);
        intent.putExtra(SELECTED_ORDER, orders[selectedOrder]);
        startActivityForResult(intent, 5);
    }

    /**
     * The tag comes from the map card's call button. ACTION_DIAL opens the dialer with the number
     * filled in and needs no call permission. The selected row is kept for a later permission
     * callback.
     */
    public void callPhoneNumber(View v) {
        selectedFlat = (int) v.getTag();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Conversion")
                .setAction("ver telefono")
                .setLabel("mapa")
                .setValue(1)
                .build());
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + flats.get(selectedFlat).phone)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CALL_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Spaces are removed for the direct call. For example, "12 34" becomes
                    // "tel:1234". The permission is checked again because starting ACTION_CALL
                    // requires it.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + flats.get(selectedFlat).phone.replace(" ", "")));
                    if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Used by the map card, whose contact button tag holds the row. List rows have their own
     * listener, which sends the label "listado" instead of "mapa".
     */
    public void showContact(View v) {
        Intent intent = new Intent(this, ContactActivity.class);
        intent.putExtra("cat.api.api.SELECTED_FLAT_KEY", flats.get((int)v.getTag()).id);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("clic")
                .setAction("peticion informacion")
                .setLabel("mapa")
                .setValue(1)
                .build());
        startActivity(intent);
    }

    /**
     * The result arrives under request code 7 and carries the edited FilterValues.
     */
    public void showFilters(View v) {
        Intent intent = new Intent(this, FiltersActivity.class);
        intent.putExtra(FILTER_VALUES, filterValues);
        intent.putExtra(SELECTED_CONTRACT_ARRAY, (java.io.Serializable)contractData);
        intent.putExtra(SELECTED_CONTRACT_KEY_ARRAY, (java.io.Serializable)contractDataKey);
        intent.putExtra(SELECTED_TYPE_ARRAY, (java.io.Serializable)typeData);
        intent.putExtra(SELECTED_TYPE_KEY_ARRAY, (java.io.Serializable)typeDataKey);
        startActivityForResult(intent, 7);
    }

    public void showSortSpinner(View v) {
        sortSpinner.performClick();
    }

    /**
     * Each call toggles between list and map and changes the button text to name the other view.
     */
    public void showMap(View v) {
        if (mapIsShown) {
            mapIsShown = false;
            hideMapFlatView();

            contentsView.bringChildToFront(flatsView);

            Button button;
            button = (Button) findViewById(R.id.mapButton);
            assert button != null;
            button.setText(getString(R.string.map));
        }
        else {
            mapIsShown = true;

            Button button;
            button = (Button) findViewById(R.id.mapButton);
            assert button != null;
            button.setText(getString(R.string.list));

            // getHeight is the card's laid-out height. For example, with a height of 300 the
            // bottom margin becomes -300, which hides the card below the map until showMapFlatView
            // moves it up by 300.
            if (!mapFlatMarginBottom) {
                mapFlatMarginBottom = true;
                // Push the flat card container below the visible area
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mapFlatViewContainer.getLayoutParams();
                params.bottomMargin = -mapFlatViewContainer.getHeight();
                mapFlatViewContainer.setLayoutParams(params);
            }

            // Only the first showing creates the map fragment. getMapAsync then calls onMapReady,
            // which sets mapIsLoaded. Later showings reuse the same map.
            if (!mapIsLoaded) {
                FragmentManager fm = getSupportFragmentManager();

                SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
                fm.beginTransaction().replace(R.id.mapView, supportMapFragment).commit();

                supportMapFragment.getMapAsync(this);
                // Keeps the card drawn above the map inside their shared container.
                mapViewContainer.bringChildToFront(mapFlatViewContainer);
            }

            contentsView.bringChildToFront(mapViewContainer);
        }
    }

    /**
     * Runs for each getMapAsync request. It clears the map and draws every row of flats again, so
     * markers always match the current list.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapIsLoaded = true;
        googleMap.clear();

        LatLng latlng;
        double avgLat = 0, avgLng = 0;
        int markers = 0;

        for (int i = 0; i < flats.size(); i++) {
            if (flats.get(i).latitude != -90 && flats.get(i).longitude != -180) {
                latlng = new LatLng(flats.get(i).latitude, flats.get(i).longitude);
                Marker marker = googleMap.addMarker(new MarkerOptions().position(latlng));
                // The snippet holds the row index as text, and the click listener reads it back
                // with parseInt.
                marker.setSnippet("" + i);
                avgLat += flats.get(i).latitude;
                avgLng += flats.get(i).longitude;
                markers++;
            }
        }

        // Center on the flats that actually have a position
        if (markers > 0) {
            // Averages the positions. For example, two flats at latitude 41.0 and 41.2 center the
            // map at 41.1. With no markers, the camera goes to 0, 0.
            avgLat /= markers;
            avgLng /= markers;
        }

        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(avgLat, avgLng), 12));

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                showMapFlatView(Integer.parseInt(marker.getSnippet()));

                // Returning false keeps the map's default marker behaviour as well, such as moving
                // to the marker.
                return false;
            }
        });

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (mapFlatViewIsShown)
                    hideMapFlatView();
            }
        });

    }

    /**
     * Rebuilds the card for one row each time. Every slide's bundle holds the position, so a tap
     * on a slide opens that row's detail. The call and contact buttons and the container carry the
     * position as their tag.
     */
    public void showMapFlatView(int position) {
        SliderLayout slider = (SliderLayout) findViewById(R.id.slider2);
        assert slider != null;
        slider.removeAllSliders();

        for(String name : flats.get(position).images.keySet()){
            DefaultSliderView defaultSliderView = new DefaultSliderView(this);
            defaultSliderView.setOnSliderClickListener(this);
            defaultSliderView
                    .image(flats.get(position).images.get(name))
                    .setScaleType(BaseSliderView.ScaleType.CenterCrop);

            defaultSliderView.bundle(new Bundle());
            defaultSliderView.getBundle().putInt("extra", position);
            slider.addSlider(defaultSliderView);
        }

        TextView textView;
        Button button;

        textView = (TextView) findViewById(R.id.flatTitle2);
        assert textView != null;
        textView.setText(flats.get(position).title);

        textView = (TextView) findViewById(R.id.flatPrice2);
        assert textView != null;
        textView.setText(flats.get(position).price + "\u20ac");

        button = (Button) findViewById(R.id.callButton2);
        assert button != null;
        button.setText(flats.get(position).phone);
        button.setTag(position);

        findViewById(R.id.contactButton2).setTag(position);

        // Always starts from 0, so opening the card while it is already up makes it jump down and
        // slide up again.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mapFlatViewContainer, "translationY", 0, -mapFlatViewContainer.getHeight());
        objectAnimator.setDuration(400);
        objectAnimator.start();

        mapFlatViewContainer.setTag(position);

        mapFlatViewIsShown = true;

    }

    public void hideMapFlatView() {
        // Moves the card from its raised place back below the map, whatever its current place.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mapFlatViewContainer, "translationY", -mapFlatViewContainer.getHeight(), 0);
        objectAnimator.setDuration(400);
        objectAnimator.start();

        mapFlatViewIsShown = false;
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline. For example, at 320 dpi, 10dp gives 20px.
     * convertPixelsToDp divides by the same factor.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return dp;
    }

    @Override @SuppressWarnings("unchecked")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case (5) : {
                if (resultCode == Activity.RESULT_OK) {
                    // Request code 5 comes back from the detail screen. That screen returns its
                    // own flats list and paging start, since it may have loaded more pages. Both
                    // replace the local copies here, in the adapter too, so that later paging
                    // continues from there and the rows keep matching flats.
                    flats = (ArrayList<Flat>) data.getSerializableExtra(SELECTED_FLATS);
                    start = data.getIntExtra("cat.api.api.START", 0);
                    // The adapter is refilled from the returned list, so rows and flats are back
                    // in step.
                    adapter.clear();
                    adapter.addAll(flats);
                }
                break;
            }
            case (7) : {
                if (resultCode == Activity.RESULT_OK) {
                    // Replaces the whole filter state. The keys are copied back as strings so that
                    // setFlatSearch saves the new contract and type.
                    filterValues = (FilterValues)data.getSerializableExtra(FILTER_VALUES);

                    selectedContractKey = String.valueOf(filterValues.contractType);
                    selectedTypeKey = String.valueOf(filterValues.flatType);

                    Button button;

                    button = (Button) findViewById(R.id.saveSearch);
                    assert button != null;
                    // The new filters have not been saved yet, so the button goes back to its save
                    // text before the reset search.
                    button.setText(getString(R.string.save_search));

                    try {
                        getFlats(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    /**
     * sliderViews mirrors the slides added to the row's slider, so a recycled row can reuse them
     * rather than adding new ones.
     */
    private static class ViewHolder {
        TextView title, location, meters, pricepermeter, price1, price2;
        SliderLayout slider;
        ArrayList<DefaultSliderView> sliderViews = new ArrayList<DefaultSliderView>();
        Button contactButton;
        ImageButton favoriteButton;
    }

    /**
     * Builds rows for flats. Listeners are attached once per inflated view and read the row from
     * tags that are updated on every bind.
     */
    private class FlatArrayAdapter extends ArrayAdapter<Flat> {

        private Context context;
        public ImagesArrayAdapter imagesArrayAdapter;

        public FlatArrayAdapter(Context context, int resource, List<Flat> objects) {
            super(context, resource, objects);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            Flat flat = getItem(position);

            // A view is inflated and its listeners are attached only when no recycled view is
            // given. Recycled views keep their listeners and get new tags below.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.flat_item, parent, false);
                viewHolder.title = (TextView) convertView.findViewById(R.id.flatTitle);
                if (tabletSize) {
                    viewHolder.title.setMaxLines(2);
                    viewHolder.title.setEllipsize(TextUtils.TruncateAt.END);
                }
                viewHolder.price1 = (TextView) convertView.findViewById(R.id.price1);
                viewHolder.price2 = (TextView) convertView.findViewById(R.id.price2);
                viewHolder.location = (TextView) convertView.findViewById(R.id.location);
                viewHolder.meters = (TextView) convertView.findViewById(R.id.meters);
                viewHolder.pricepermeter = (TextView) convertView.findViewById(R.id.pricepermeter);
                viewHolder.slider = (SliderLayout)convertView.findViewById(R.id.slider);
                viewHolder.slider.stopAutoCycle();
                viewHolder.contactButton = (Button)convertView.findViewById(R.id.contactButton);

                viewHolder.favoriteButton = (ImageButton)convertView.findViewById(R.id.favoriteButton);
                if (professional.equals("1")) {
                    viewHolder.favoriteButton.setVisibility(View.GONE);
                    convertView.findViewById(R.id.favoriteText).setVisibility(View.GONE);
                }

                convertView.setTag(viewHolder);

                viewHolder.contactButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(FlatActivity.this, ContactActivity.class);
                        // The tag is updated on each bind, so the listener reaches the flat shown
                        // now, not the one shown when the view was first made.
                        intent.putExtra("cat.api.api.SELECTED_FLAT_KEY", flats.get((int)v.getTag()).id);
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("clic")
                                .setAction("peticion informacion")
                                .setLabel("listado")
                                .setValue(1)
                                .build());
                        startActivity(intent);
                    }
                });

                viewHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        SharedPreferences prefs = getBaseContext().getSharedPreferences("MyPreferences", getBaseContext().MODE_PRIVATE);
                        Gson gson = new Gson();
                        String storedHashMapString = prefs.getString("user", "");
                        java.lang.reflect.Type type = new TypeToken<HashMap<String, String>>() {}.getType();
                        HashMap<String, String> user = gson.fromJson(storedHashMapString, type);

                        // Only a logged-in user can toggle a favourite. Without one, a dialog asks
                        // the user to log in.
                        if (user != null)
                            toggleFav((int)v.getTag(), user);
                        else {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                            alertDialogBuilder.setTitle(getString(R.string.init_session));
                            alertDialogBuilder
                                    .setMessage(getString(R.string.init_session_message))
                                    .setCancelable(false)
                                    .setNegativeButton("OK",new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    }
                });

            }
            else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            viewHolder.title.setText(flat.title);
            viewHolder.price1.setText(flat.price + "\u20ac");
            viewHolder.price2.setText(flat.price + "\u20ac");
            // The neighbourhood name comes from the intent and is null when it was not given. In
            // that case the row shows the city with its province.
            if (flat.neighborhood != null)
                viewHolder.location.setText(flat.neighborhood + " (" + flat.city + ")");
            else
                viewHolder.location.setText(flat.city + " (" + flat.province + ")");
            viewHolder.meters.setText(flat.meter + "m2");
            viewHolder.pricepermeter.setText(flat.pricePerMeter + "\u20ac/m2");

            if (flat.favorite.equals("1"))
                viewHolder.favoriteButton.setImageResource(R.drawable.ic_favorite_red_600_24dp);
            else
                viewHolder.favoriteButton.setImageResource(R.drawable.ic_favorite_border_red_600_24dp);
            // The favourite and contact buttons' tags carry the current position for their
            // listeners, which are created once per view.
            viewHolder.favoriteButton.setTag(position);

            int i = 0;
            for(String name : flat.images.keySet()){
                // Slides that already exist are updated in place. For each one, the current slide
                // gets this flat's image and position, and then the slider moves to the next. When
                // this flat has more images than existing slides, new slides are made for the
                // extra ones.
                if (viewHolder.sliderViews.size() > i) {
                    viewHolder.slider.getCurrentSlider().image(flat.images.get(name));
                    viewHolder.slider.getCurrentSlider().getBundle().putInt("extra", position);
                    viewHolder.slider.moveNextPosition();
                }
                else {
                    viewHolder.sliderViews.add(new DefaultSliderView(context));
                    viewHolder.sliderViews.get(i).setOnSliderClickListener((FlatActivity)(context));
                    viewHolder.sliderViews.get(i).bundle(new Bundle());
                    viewHolder.sliderViews.get(i).getBundle().putInt("extra", position);
                    viewHolder.sliderViews.get(i)
                            .image(flat.images.get(name))
                            .setScaleType(BaseSliderView.ScaleType.CenterCrop);

                    viewHolder.slider.addSlider(viewHolder.sliderViews.get(i));
                }
                i++;
            }

            // A recycled row may hold more slides than this flat has images, so the slides past
            // this flat's image count are removed, from the last one down so that the positions
            // still to remove do not shift, and dropped from sliderViews too.
            for (int j = viewHolder.sliderViews.size() - 1; j >= flat.images.size(); j--) {
                viewHolder.slider.removeSliderAt(j);
                viewHolder.sliderViews.remove(j);
            }

            viewHolder.contactButton.setTag(position);

            return convertView;
        }
    }

    /**
     * Holds the label and the radio button of one sort drop-down row.
     */
    private static class SortViewHolder {
        TextView value;
        RadioButton radioButton;
    }

    /**
     * Drives only the drop-down rows, where a radio click changes the order and resets the search.
     * getView returns the given view unchanged.
     */
    private class SortAdapter extends ArrayAdapter {

        private Context context;
        public FlatActivity act;
        public List<String> sortValues;

        @Override
        public int getCount() {
            return sortValues.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return convertView;
        }

        public SortAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            act = (FlatActivity)context;
            this.context = context;

            sortValues = objects;
        }

        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {

            final SortAdapter adapter = this;

            SortViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new SortViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.sort_item, parent, false);
                viewHolder.value = (TextView) convertView.findViewById(R.id.sortValue);
                viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.radioButton);
                convertView.setTag(viewHolder);
            }
            else
                viewHolder = (SortViewHolder) convertView.getTag();

            viewHolder.value.setText((String)getItem(position));
            // Only the row at selectedOrder is checked. After a click, notifyDataSetChanged binds
            // the radios again to show the new choice.
            viewHolder.radioButton.setChecked(selectedOrder == position);
            viewHolder.radioButton.setTag(position);

            viewHolder.radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedOrder = (int)v.getTag();

                    try {
                        // Starts the search over in the new order from the first row.
                        act.getFlats(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    adapter.notifyDataSetChanged();

                    // Close the dropdown shortly after a choice is made
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
                                method.setAccessible(true);
                                method.invoke(sortSpinner);
                            }
                            catch(Exception e) {e.printStackTrace();}
                        }
                    }, 200);
                }
            });

            return convertView;
        }
    }

    /**
     * Chooses between adding and removing from the flat's current favourite flag. On success, the
     * flag is flipped, a dialog confirms, and the rows are refreshed. On failure, nothing changes
     * and no message is shown.
     */
    public void toggleFav(final int favSelectedFlat, final HashMap<String, String> user) {
        String endpoint = "addfavs&id_user=" + user.get("id") + "&id=" + flats.get(favSelectedFlat).id;
        if (flats.get(favSelectedFlat).favorite.equals("1"))
            endpoint = "deletefavs&id_user=" + user.get("id") + "&id=" + flats.get(favSelectedFlat).id;

        final FlatActivity activity = this;

        ConnectionsManager.get(endpoint, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String message;
                message = getString(R.string.add_favorite);
                if (flats.get(favSelectedFlat).favorite.equals("1")) {
                    flats.get(favSelectedFlat).favorite = "0";
                    message = getString(R.string.remove_favorite);
                }
                else
                    flats.get(favSelectedFlat).favorite = "1";

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle(getString(R.string.perfect));
                alertDialogBuilder
                        .setMessage(message)
                        .setCancelable(false)
                        .setNegativeButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {}
        });
    }

    /**
     * Saves only the contract, type, city and province keys with the user's id, not the other
     * filters. On success, the button says the search is saved. Without a user, a dialog asks the
     * user to log in.
     */
    public void setFlatSearch(View v) {
        SharedPreferences prefs = getBaseContext().getSharedPreferences("MyPreferences", getBaseContext().MODE_PRIVATE);
        Gson gson = new Gson();
        String storedHashMapString = prefs.getString("user", "");
        java.lang.reflect.Type type = new TypeToken<HashMap<String, String>>() {}.getType();
        HashMap<String, String> user = gson.fromJson(storedHashMapString, type);

        if (user != null) {
            String endpoint = "addsearch&id_user=" + user.get("id") + "&operation=" + selectedContractKey + "&type=" + selectedTypeKey + "&location=" + selectedCityKey + "&province=" + selectedProvinceKey;
            ConnectionsManager.get(endpoint, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Button button;
                    button = (Button) findViewById(R.id.saveSearch);
                    assert button != null;
                    button.setText(getString(R.string.saved));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                }
            });
        }
        else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getString(R.string.init_session));
            alertDialogBuilder
                    .setMessage(getString(R.string.init_session_message))
                    .setCancelable(false)
                    .setNegativeButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }
}
