/*
 * Builds the home search screen: the user picks an operation, a property type, a province and a
 * city from four spinners, then searches. The operation, type and province lists load from the
 * server in parallel, and the `loaded` counter lets the last of them to arrive start the city
 * load. Cities come from two requests that differ only in "destacada", merged by addLocations, and
 * a one-time reverse-geocode lookup can preselect the province and city. The search button asks
 * for zones and opens either the zone screen or the flat list, passing the selected names and keys
 * as intent extras. On each resume the card for the last search and the login buttons are
 * refreshed from the "MyPreferences" shared preferences.
 */
package cat.api.api;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cat.api.api.connections.ConnectionsManager;
import cat.api.api.supportClasses.Neighborhood;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the item listener for all four spinners and tells them apart by view id. The host must
 * implement OnFragmentInteractionListener (onAttach enforces this), and several methods cast the
 * host to MainActivity for its login button, drawer menu and action bar.
 */
public class MainFragment extends Fragment implements AdapterView.OnItemSelectedListener{
    /**
     * Bundle keys under which newInstance stores its two strings in the fragment arguments.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private OnFragmentInteractionListener mListener;
    /**
     * Each spinner starts disabled in onViewCreated and is enabled once its list has been loaded.
     * The city spinner is disabled again during every city reload.
     */
    Spinner contractSpinner, typeSpinner, provinceSpinner, citySpinner;
    Button searchButton;
    /**
     * Zone list built from scratch by getZones on each search and handed to NeighborhoodActivity.
     */
    ArrayList<Neighborhood> neighborhoods;
    /**
     * Counts finished loads of the operation, type and province lists. The load that brings it to
     * 3 raises it to 4 and starts the first city load. For example, provinces arrive (1), then
     * operations (2), then types (3, then 4, then getLocations). After that, onItemSelected
     * reloads cities because the value is above 3. initData sets it back to 0.
     */
    public int loaded = 0;
    /**
     * Counts the two city responses of the current reload. It is reset to 0 by getLocations, and
     * addLocations runs when it reaches 2.
     */
    public int locationControl = 0;
    /**
     * Display names and server keys of the current choices. Each name and its key are taken from
     * the same index of a matching pair of lists.
     */
    String selectedContract, selectedType, selectedProvince, selectedCity;
    String selectedContractKey, selectedTypeKey, selectedProvinceKey, selectedCityKey;
    public LocationListener locationListener;
    /**
     * Generation number of city reloads. Each getLocations call increments it, and response
     * handlers compare it with the value they captured.
     */
    int counter = 0;
    /**
     * Each name list and its key list form a pair kept at equal length: index i of the name list,
     * of the key list and of the spinner adapter all refer to the same entry. The load handlers
     * append to the pairs and never clear them.
     */
    public List<String> contractData = new ArrayList<>();
    public List<String> contractDataKey = new ArrayList<>();
    public List<String> typeData = new ArrayList<>();
    public List<String> typeDataKey = new ArrayList<>();
    public List<String> provinceData = new ArrayList<>();
    public List<String> provinceDataKey = new ArrayList<>();
    public List<String> cityData = new ArrayList<>();
    public List<String> cityDataKey = new ArrayList<>();
    /**
     * Buffers for the two halves of a city reload: the first pair holds the "destacada=1" answer
     * and the second pair the "destacada=0" answer. getLocations clears all four, and addLocations
     * copies them into cityData and cityDataKey with the first pair ahead.
     */
    public List<String> auxCityData = new ArrayList<>();
    public List<String> auxCityDataKey = new ArrayList<>();
    public List<String> auxCityData2 = new ArrayList<>();
    public List<String> auxCityDataKey2 = new ArrayList<>();
    public LocationManager locationManager;
    /**
     * Intent extra keys read by FlatActivity and NeighborhoodActivity. search and goToZones fill
     * most of the same keys.
     */
    public static final String SELECTED_CONTRACT = "cat.api.api.SELECTED_CONTRACT";
    public static final String SELECTED_TYPE = "cat.api.api.SELECTED_TYPE";
    public static final String SELECTED_PROVINCE = "cat.api.api.SELECTED_PROVINCE";
    public static final String SELECTED_CITY = "cat.api.api.SELECTED_CITY";
    public static final String SELECTED_CONTRACT_KEY = "cat.api.api.SELECTED_CONTRACT_KEY";
    public static final String SELECTED_TYPE_KEY = "cat.api.api.SELECTED_TYPE_KEY";
    public static final String SELECTED_PROVINCE_KEY = "cat.api.api.SELECTED_PROVINCE_KEY";
    public static final String SELECTED_CITY_KEY = "cat.api.api.SELECTED_CITY_KEY";
    public static final String NEIGHBORHOODS = "cat.api.api.NEIGHBORHOODS";
    public static final String SELECTED_CONTRACT_ARRAY = "cat.api.api.SELECTED_CONTRACT_ARRAY";
    public static final String SELECTED_CONTRACT_KEY_ARRAY = "cat.api.api.SELECTED_CONTRACT_KEY_ARRAY";
    public static final String SELECTED_TYPE_ARRAY = "cat.api.api.SELECTED_TYPE_ARRAY";
    public static final String SELECTED_TYPE_KEY_ARRAY = "cat.api.api.SELECTED_TYPE_KEY_ARRAY";
    public static final String SELECTED_NEIGHBORHOOD = "cat.api.api.SELECTED_NEIGHBORHOOD";
    public static final String SELECTED_NEIGHBORHOOD_FILTER = "cat.api.api.SELECTED_NEIGHBORHOOD_FILTER";
    public LinearLayout lastSearchWrapper, linearBack;
    public Button proLoginButton;
    public ImageView lastSearchImage;
    public TextView lastSearchText;
    public TextView lastSearchDesc;
    public LinearLayout lastSearchView;
    /**
     * "-1" means no reverse-geocode result has been stored yet. addLocations runs geoCode while
     * the city is "-1" and otherwise applies these ids.
     */
    public String geoPositionProvince="-1";
    public String geoPositionCity="-1";
    private MainActivity activity;

    /**
     * Permissions passed to requestPermissions by verifyLocationPermissions.
     */
    private static String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Request code that onRequestPermissionsResult matches to recognise the location permission
     * answer.
     */
    private static final int REQUEST_LOCATION = 1;

    /**
     * Stores both strings in the arguments bundle instead of the constructor, because the
     * framework recreates fragments through the empty constructor and restores their arguments.
     */
    public static MainFragment newInstance(String param1, String param2) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android needs a public no-argument constructor to recreate the fragment after a
     * configuration change or process restart.
     */
    public MainFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment was built through newInstance.
        if (getArguments() != null) {
            String param1 = getArguments().getString(ARG_PARAM1);
            String param2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Runs on every return to this screen, after onViewCreated has bound the views. A login,
     * logout or new search made elsewhere is therefore shown without rebuilding the fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        createLastSearches();
        checkLogin();

    }

    /**
     * Reads the "user" entry, a JSON object stored as a string, and turns it into a string map
     * with Gson. A missing entry yields "", which Gson turns into null, so it is handled as logged
     * out. Login button, pro button and drawer menu are all updated from the same map, so they
     * agree.
     */
    public void checkLogin(){
        SharedPreferences prefs = getActivity().getBaseContext().getSharedPreferences(
                "MyPreferences", getActivity().getBaseContext().MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString("user", "");
        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        HashMap<String, String> user = gson.fromJson(json, type);
        if(user!=null){
            // The activity's login button may not be bound yet, so its label and colour are set
            // only when it exists.
            if(((MainActivity)getActivity()).loginButton!=null){
                ((MainActivity)getActivity()).loginButton.setText(getString(R.string.logout));
                ((MainActivity)getActivity()).loginButton.setBackgroundColor(getResources().getColor(R.color.yellowPrimary));
            }
        }else{
            if(((MainActivity)getActivity()).loginButton!=null){
                ((MainActivity)getActivity()).loginButton.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                ((MainActivity)getActivity()).loginButton.setText(getString(R.string.access_account));
            }
        }
        updateProLoginButton(user);
        ((MainActivity)getActivity()).updateDrawerMenu(user);
    }

    /**
     * Only a "professional" value of "1" shows the dashboard label; any other value, or no user,
     * shows the pro access label. The null checks cover calls made before onViewCreated has bound
     * proLoginButton.
     */
    public void updateProLoginButton(HashMap<String, String> user){
        if(user!=null){
            if(user.get("professional").equals("1")) {
                if (proLoginButton != null) {
                    proLoginButton.setText(getString(R.string.title_activity_dashboard));
                }
            }else{
                if (proLoginButton != null) {
                    proLoginButton.setText(getString(R.string.access_pro));
                }
            }
        }else{
            if(proLoginButton!=null){
                proLoginButton.setText(getString(R.string.access_pro));
            }
        }
    }

    /**
     * Reads the "last_search" map. When present, its "image" is loaded with Picasso scaled to fill
     * the view, "city" and "title" fill the two texts, the card wraps its content and the wrapper
     * is 120dp tall. Without it, the card collapses to height 0 and the wrapper shrinks to 30dp.
     * The view fields must already be bound; onResume runs after onViewCreated, so they are.
     */
    public void createLastSearches(){
        SharedPreferences prefs = getActivity().getBaseContext().getSharedPreferences(
                "MyPreferences", getActivity().getBaseContext().MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString("last_search", "");
        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        HashMap<String, String> lastSearch = gson.fromJson(json, type);
            if(lastSearch!=null){
                Picasso.with(getActivity().getBaseContext()).load(lastSearch.get("image")).fit().centerCrop().into(lastSearchImage);
                lastSearchText.setText(lastSearch.get("city"));
                lastSearchDesc.setText(lastSearch.get("title"));
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) lastSearchView.getLayoutParams();
                p.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                lastSearchView.setLayoutParams(p);
                LinearLayout.LayoutParams p2 = (LinearLayout.LayoutParams) lastSearchWrapper.getLayoutParams();
                // The height is set in pixels, so dp is converted first: at 320 dpi, 120dp becomes
                // 120 * 320 / 160 = 240 px.
                p2.height = (int) convertDpToPixel(120, getActivity().getBaseContext());
                lastSearchWrapper.setLayoutParams(p2);
            }else{
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) lastSearchView.getLayoutParams();
                p.height = 0;
                lastSearchView.setLayoutParams(p);
                LinearLayout.LayoutParams p2 = (LinearLayout.LayoutParams) lastSearchWrapper.getLayoutParams();
                p2.height = (int) convertDpToPixel(30, getActivity().getBaseContext());
                lastSearchWrapper.setLayoutParams(p2);
            }
    }

    /**
     * Only inflates the layout. Binding, listeners and the first loads happen in onViewCreated,
     * which receives this view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_main, container, false);

        return v;
    }

    /**
     * Binds the views, sizes the background, sets the pro button label, locks the spinners and the
     * search button, then starts the three list loads. The locks stay until the matching load or
     * addLocations releases them.
     */
    public void onViewCreated (View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        TypedValue tv = new TypedValue();
        getActivity().getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        // The theme attribute resolves to a dimension resource, which is read as an exact pixel
        // size.
        int actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);

        lastSearchWrapper = (LinearLayout)view.findViewById(R.id.last_search_wrapper);
        linearBack= (LinearLayout)view.findViewById(R.id.linearBack);
        // Minimum height = screen height minus action bar minus 72dp. For example, a 1920 px
        // screen with a 168 px action bar at 480 dpi (72dp = 216 px) gives 1920 - 168 - 216 = 1536
        // px.
        linearBack.setMinimumHeight((int) (displayMetrics.heightPixels - actionBarHeight - convertDpToPixel(72, getActivity().getBaseContext())));
        proLoginButton=(Button)view.findViewById(R.id.pro_acces_btn);
        SharedPreferences prefs = getActivity().getBaseContext().getSharedPreferences(
                "MyPreferences", getActivity().getBaseContext().MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString("user", "");
        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        HashMap<String, String> user = gson.fromJson(json, type);
        // Same rule as updateProLoginButton. No null check is needed because the button was bound
        // just above.
        if(user!=null){
            if(user.get("professional").equals("1")) {
                proLoginButton.setText(getString(R.string.title_activity_dashboard));
            }else{
                proLoginButton.setText(getString(R.string.access_pro));
            }
        }else{
            proLoginButton.setText(getString(R.string.access_pro));
        }
        // All four spinners report to onItemSelected. They start disabled so no choice can be made
        // before its list exists.
        contractSpinner = (Spinner)view.findViewById(R.id.contractSpinner);
        contractSpinner.setOnItemSelectedListener(this);
        contractSpinner.setEnabled(false);
        typeSpinner = (Spinner)view.findViewById(R.id.typeSpinner);
        typeSpinner.setOnItemSelectedListener(this);
        typeSpinner.setEnabled(false);
        provinceSpinner = (Spinner)view.findViewById(R.id.provinceSpinner);
        provinceSpinner.setOnItemSelectedListener(this);
        provinceSpinner.setEnabled(false);
        citySpinner = (Spinner)view.findViewById(R.id.citySpinner);
        citySpinner.setOnItemSelectedListener(this);
        citySpinner.setEnabled(false);

        // getView() returns the root created by onCreateView, so this finds the same hierarchy as
        // view.
        searchButton = (Button)getView().findViewById(R.id.search_button);
        // Disabled until addLocations has a non-empty city list. It is disabled again during every
        // city reload and every location lookup.
        searchButton.setEnabled(false);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Zones are asked for first; getZones then opens either the zone screen or the
                    // flat search.
                    getZones();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        lastSearchView = (LinearLayout)view.findViewById(R.id.last_search_view);
        lastSearchImage = (ImageView)view.findViewById(R.id.last_search_image);
        lastSearchText = (TextView)view.findViewById(R.id.last_search_title);
        lastSearchDesc = (TextView)view.findViewById(R.id.last_search_desc);

        // The three loads run independently and may finish in any order. Each has its own try
        // block, so an exception thrown while starting one still lets the others start.
        try {
            getOperations();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            getTypes();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            getProvinces();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one reverse-geocode lookup to preselect province and city. Permission is requested while
     * the "geo" preference holds no answer yet.
     */
    public void geoCode(){
        // The permission prompt appears only while "geo" is unanswered. The rest of the method
        // runs right away and does not wait for the answer.
        SharedPreferences prefs = getActivity().getSharedPreferences("MyPreferences", getActivity().getBaseContext().MODE_PRIVATE);
        if(prefs.getString("geo", "").equals("")){
            verifyLocationPermissions(getActivity());
        }
        // Fetched on each call and shared with the listener, the registration below and onDestroy.
        locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        // A listener of an earlier call that still waits for its fix is replaced, not kept.
        if (locationListener != null) locationManager.removeUpdates(locationListener);
        locationListener = new LocationListener() {
            // Handles the first location fix: it reads the last known location (the fix itself when
            // the provider keeps none), reverse-geocodes it, then unregisters itself, so each
            // registration yields one lookup.
            public void onLocationChanged(Location location) {
                // Same provider rule as the registration below: network when enabled, otherwise
                // GPS.
                String locationProvider;
                if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                    locationProvider = LocationManager.NETWORK_PROVIDER;
                }else{
                    locationProvider = LocationManager.GPS_PROVIDER;
                }
                if (!isAdded() || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Location currentLocation = locationManager.getLastKnownLocation(locationProvider);
                    if (currentLocation == null) currentLocation = location;
                    // The search is locked and dimmed while the lookup runs. All three response
                    // handlers below unlock it.
                    searchButton.setEnabled(false);
                    searchButton.setAlpha(0.5f);
                    // Sends the fix's latitude and longitude to the reverse-geocode endpoint.
                    ConnectionsManager.get("getreversegeolocation&lat=" + currentLocation.getLatitude() + "&lng=" + currentLocation.getLongitude(), null, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            searchButton.setEnabled(true);
                            searchButton.setAlpha(1f);
                            try {
                                // Only a "resultado" of "ok" changes the selection. Any other
                                // value leaves the selection as it was, with the button already
                                // re-enabled above.
                                if (response.getString("resultado").equals("ok")) {
                                    // The first element of "contenido" holds a "province" and a
                                    // "location" object, each with an "id" matched against the
                                    // spinner keys.
                                    JSONObject prov = ((JSONObject) response.getJSONArray("contenido").get(0)).getJSONObject("province");
                                    JSONObject loc = ((JSONObject) response.getJSONArray("contenido").get(0)).getJSONObject("location");
                                    // Stored so that the city reload that the province change
                                    // starts preselects the located city.
                                    geoPositionProvince = prov.getString("id");
                                    geoPositionCity = loc.getString("id");
                                    Boolean control = false;
                                    int i = 0;
                                    // Scans the province keys for the located id and selects the
                                    // name at the same index. For example, keys ["08","17","25"]
                                    // and id "17" select index 1. setSelection reaches
                                    // onItemSelected when the position changes, and that starts
                                    // the city reload described above.
                                    for (String p : provinceDataKey) {
                                        if (p.equals(prov.getString("id"))) {
                                            selectedProvinceKey = prov.getString("id");
                                            selectedProvince = provinceData.get(i);
                                            provinceSpinner.setSelection(i);
                                            control = true;
                                        }
                                        i++;
                                    }
                                    // A province that is not in the list falls back to the first
                                    // entry.
                                    if (!control) {
                                        selectedProvinceKey = provinceDataKey.get(0);
                                        selectedProvince = provinceData.get(0);
                                        provinceSpinner.setSelection(0);
                                    }
                                    i = 0;
                                    control = false;
                                    // Matches the located city against the city list that is
                                    // loaded now. If the province has just changed, addLocations
                                    // applies geoPositionCity again once the new cities arrive.
                                    for (String p : cityDataKey) {
                                        if (p.equals(loc.getString("id"))) {
                                            selectedCityKey = loc.getString("id");
                                            selectedCity = cityData.get(i);
                                            citySpinner.setSelection(i);
                                            control = true;
                                        }
                                        i++;
                                    }
                                    // A city that is not in the list falls back to the first
                                    // entry.
                                    if (!control) {
                                        selectedCityKey = cityDataKey.get(0);
                                        selectedCity = cityData.get(0);
                                        citySpinner.setSelection(0);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            searchButton.setEnabled(true);
                            searchButton.setAlpha(1f);
                            selectedCityKey = cityDataKey.get(0);
                            selectedCity = cityData.get(0);
                            citySpinner.setSelection(0);
                            selectedProvinceKey = provinceDataKey.get(0);
                            selectedProvince = provinceData.get(0);
                            provinceSpinner.setSelection(0);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            searchButton.setEnabled(true);
                            searchButton.setAlpha(1f);
                            selectedCityKey = cityDataKey.get(0);
                            selectedCity = cityData.get(0);
                            citySpinner.setSelection(0);
                            selectedProvinceKey = provinceDataKey.get(0);
                            selectedProvince = provinceData.get(0);
                            provinceSpinner.setSelection(0);
                        }
                    });
                    if(locationListener!=null){
                        locationManager.removeUpdates(locationListener);
                    }
                }
            }
            @Override
            public void onProviderDisabled(String provider) {}
            @Override
            public void onProviderEnabled(String provider) {}
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}
        };
        // The listener is registered only while a location permission is held; otherwise no lookup
        // happens. Minimum time 0 and distance 0 deliver the first fix as soon as the provider has
        // one. After a later grant, the next addLocations finds "geo" set to "true" and calls
        // geoCode again.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            }else{
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            }

        }
    }

    /**
     * Stores the answer in "geo" as "true" or "false". addLocations reads that value to decide
     * whether to look up the position, and geoCode reads it to decide whether to ask again. commit
     * writes synchronously, so the value is in place when this returns.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the location request code is handled; other codes change nothing.
            case REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SharedPreferences prefs = getActivity().getBaseContext().getSharedPreferences(
                            "MyPreferences", getActivity().getBaseContext().MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("geo", "true");
                    editor.commit();
                } else {
                    SharedPreferences prefs = getActivity().getBaseContext().getSharedPreferences(
                            "MyPreferences", getActivity().getBaseContext().MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("geo", "false");
                    editor.commit();
                }
            }

        }
    }

    /**
     * Checks the coarse permission but requests the fine one from PERMISSIONS_LOCATION; if fine is
     * granted, coarse is granted with it.
     */
    public static void verifyLocationPermissions(Activity activity) {
        // Check if we have location permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);

        // A prompt appears only when coarse location is missing. The answer arrives later, through
        // onRequestPermissionsResult.
        if (permission!= PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_LOCATION,
                    REQUEST_LOCATION
            );
        }
    }

    /**
     * Forwards the position to the host while it is attached; after onDetach the call does
     * nothing.
     */
    public void onButtonPressed(int position) {
        if (mListener != null) {
            mListener.onMainCreated(position);
        }
    }

    /**
     * Fails at attach time with a message naming the host when the activity does not implement the
     * callback interface. This is better than failing later in onButtonPressed.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // A listener that still waits for its fix stops with the screen.
        if (locationListener != null) locationManager.removeUpdates(locationListener);
    }

    /**
     * Clears the host reference so calls made after detaching find null and do nothing.
     */
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * A change in contract, type or province reloads cities, but only after the initial load
     * (loaded > 3) and once a city list exists, even an empty one. A city change only records the
     * selection.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // An item was selected. You can retrieve the selected item using
        // parent.getItemAtPosition(pos)
        switch (parent.getId()){
            case R.id.contractSpinner:
                // The name comes from the adapter and the key from the list at the same position.
                // For example, position 2 reads contractData[2] and contractDataKey[2].
                selectedContract = parent.getAdapter().getItem(position).toString();
                selectedContractKey = contractDataKey.get(position);
                if(loaded>3&&citySpinner.getAdapter()!=null){
                    try {
                        getLocations();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.typeSpinner:
                selectedType = parent.getAdapter().getItem(position).toString();
                selectedTypeKey = typeDataKey.get(position);
                if(loaded>3&&citySpinner.getAdapter()!=null){
                    try {
                        getLocations();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.provinceSpinner:
                selectedProvince = parent.getAdapter().getItem(position).toString();
                selectedProvinceKey = provinceDataKey.get(position);
                if(loaded>3&&citySpinner.getAdapter()!=null){
                    try {
                        getLocations();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.citySpinner:
                // Recording the city name and key is enough, because no other list depends on the
                // city.
                selectedCity = parent.getAdapter().getItem(position).toString();
                selectedCityKey = cityDataKey.get(position);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    /**
     * Opens the flat list with the selected names and keys, "-1" and "" as the neighborhood
     * values, and the full operation and type lists. The lists are declared as List, so the
     * Serializable cast selects that putExtra overload; the objects are ArrayLists, which
     * implement Serializable.
     */
    public void search(){
        Intent i = new Intent(getActivity(),FlatActivity.class);
        i.putExtra(SELECTED_CONTRACT, selectedContract);
        i.putExtra(SELECTED_TYPE, selectedType);
        i.putExtra(SELECTED_PROVINCE, selectedProvince);
        i.putExtra(SELECTED_CITY, selectedCity);
        i.putExtra(SELECTED_CONTRACT_KEY, selectedContractKey);
        i.putExtra(SELECTED_TYPE_KEY, selectedTypeKey);
        i.putExtra(SELECTED_PROVINCE_KEY, selectedProvinceKey);
        i.putExtra(SELECTED_CITY_KEY, selectedCityKey);
        i.putExtra(SELECTED_NEIGHBORHOOD, "-1");
        i.putExtra(SELECTED_NEIGHBORHOOD_FILTER, "");
        i.putExtra(SELECTED_CONTRACT_ARRAY, (Serializable) contractData);
        i.putExtra(SELECTED_CONTRACT_KEY_ARRAY, (Serializable) contractDataKey);
        i.putExtra(SELECTED_TYPE_ARRAY, (Serializable) typeData);
        i.putExtra(SELECTED_TYPE_KEY_ARRAY, (Serializable) typeDataKey);
        startActivity(i);
    }

    /**
     * Resets the load counter; until three list loads are counted again, spinner changes will not
     * reload cities.
     */
    public void initData(){

        loaded = 0;
    }

    /**
     * GETs "getoperation". The first element of "contenido" is an object whose keys are operation
     * keys and whose values are names. Keys are appended in the order the object iterates them.
     * Entries whose value is not a string are skipped by the empty catch, which keeps names and
     * keys at equal length. The first entry becomes the default choice, and the load counts toward
     * `loaded`.
     */
    public void getOperations() throws JSONException {
        final MainFragment fragment = this;
        ConnectionsManager.get("getoperation", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // An answer that comes after the screen was left is not shown.
                if (!isAdded()) return;
                try {
                    JSONObject object = (JSONObject) response.getJSONArray("contenido").get(0);
                    Iterator<String > iter = object.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        try {
                            String value = (String) object.get(key);
                            contractData.add(value);
                            contractDataKey.add(key);
                        } catch (JSONException | ClassCastException e) {
                        }
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, contractData);
                    contractSpinner.setAdapter(adapter);
                    contractSpinner.setEnabled(true);
                    selectedContract = adapter.getItem(0);
                    selectedContractKey = contractDataKey.get(0);
                    loaded++;
                    // Only the load that completes the set of three starts the first city load.
                    // The increment to 4 stops the other loads from starting it again and opens
                    // the onItemSelected guard.
                    if(loaded == 3){
                        loaded++;
                        getLocations();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (!isAdded()) return;
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(getString(R.string.error_title));
                alertDialogBuilder
                        .setMessage(getString(R.string.error_message))
                        .setCancelable(false)
                        .setNegativeButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                                try {
                                    fragment.getOperations();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                AlertDialog alertDialog2 = alertDialogBuilder.create();
                alertDialog2.show();
            }
        });
    }

    /**
     * Same pattern as getOperations, for "gettype": it fills typeData and typeDataKey, enables the
     * type spinner, defaults to the first entry and counts toward `loaded`.
     */
    public void getTypes() throws JSONException {
        final MainFragment fragment = this;
        ConnectionsManager.get("gettype", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (!isAdded()) return;
                try {
                    JSONObject object = (JSONObject) response.getJSONArray("contenido").get(0);
                    Iterator<String > iter = object.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        try{
                            String value = (String) object.get(key);
                            typeData.add(value);
                            typeDataKey.add(key);
                        }catch (JSONException | ClassCastException e) {
                        }
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, typeData);
                    typeSpinner.setAdapter(adapter);
                    typeSpinner.setEnabled(true);
                    selectedType = adapter.getItem(0);
                    selectedTypeKey = typeDataKey.get(0);
                    loaded++;
                    if(loaded == 3){
                        loaded++;
                        getLocations();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (!isAdded()) return;
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(getString(R.string.error_title));
                alertDialogBuilder
                        .setMessage(getString(R.string.error_message))
                        .setCancelable(false)
                        .setNegativeButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                                try {
                                    fragment.getTypes();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                AlertDialog alertDialog2 = alertDialogBuilder.create();
                alertDialog2.show();
            }
        });
    }

    /**
     * Same pattern as getOperations, for "getprovince&primary=1": it fills provinceData and
     * provinceDataKey, enables the province spinner and counts toward `loaded`.
     */
    public void getProvinces() throws JSONException {
        final MainFragment fragment = this;
        ConnectionsManager.get("getprovince&primary=1", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (!isAdded()) return;
                try {
                    JSONObject object = (JSONObject) response.getJSONArray("contenido").get(0);
                    Iterator<String > iter = object.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        try{
                            String value = (String) object.get(key);
                            provinceData.add(value);
                            provinceDataKey.add(key);
                        }catch (JSONException | ClassCastException e) {
                        }
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, provinceData);
                    provinceSpinner.setAdapter(adapter);
                    provinceSpinner.setEnabled(true);
                    selectedProvince = adapter.getItem(0);
                    selectedProvinceKey = provinceDataKey.get(0);
                    loaded++;
                    if(loaded == 3){
                        loaded++;
                        getLocations();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (!isAdded()) return;
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(getString(R.string.error_title));
                alertDialogBuilder
                        .setMessage(getString(R.string.error_message))
                        .setCancelable(false)
                        .setNegativeButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                                try {
                                    fragment.getProvinces();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                AlertDialog alertDialog2 = alertDialogBuilder.create();
                alertDialog2.show();
            }
        });
    }

    /**
     * Reloads cities for the current operation, type and province with two requests that differ
     * only in "destacada" (1 and 0). Each request fills its own buffer pair and raises
     * locationControl; the second to finish calls addLocations. For example, after two quick
     * province changes the counter goes 5 then 6. Answers tagged 5 return early, so only the two
     * answers tagged 6 reach 2. Search and the city spinner stay locked until addLocations.
     */
    public void getLocations() throws JSONException {
        counter++;
        // Answers to an earlier, overlapping reload are left out, so its cities do not mix in.
        final int request = counter;
        locationControl = 0;
        searchButton.setEnabled(false);
        citySpinner.setEnabled(false);
        auxCityData.clear();
        auxCityData2.clear();
        auxCityDataKey.clear();
        auxCityDataKey2.clear();

        final MainFragment fragment = this;
        ConnectionsManager.get("getlocation&operation="+selectedContractKey+"&type="+selectedTypeKey+"&province="+selectedProvinceKey+"&destacada=1", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (request != counter || !isAdded()) return;
                try {
                    // The first element of "contenido" is an array of objects. Each key is a city
                    // key whose value carries the name under "localidad", and entries without it
                    // are skipped.
                    JSONArray array = (JSONArray) response.getJSONArray("contenido").get(0);
                    for(int i=0;i<array.length();i++){
                        JSONObject object = array.getJSONObject(i);
                        Iterator<String> iter = object.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            try {
                                String value = ((JSONObject)object.get(key)).getString("localidad");
                                auxCityData.add(value);
                                auxCityDataKey.add(key);
                            } catch (JSONException e) {
                            }
                        }
                    }
                    locationControl = locationControl+1;
                    if(locationControl==2){
                        addLocations();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The OK retry calls getLocations again. That increments the counter, so the other
                // half of the failed reload is then ignored and both requests are sent again.
                if (!isAdded()) return;
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(getString(R.string.error_title));
                alertDialogBuilder
                        .setMessage(getString(R.string.error_message))
                        .setCancelable(false)
                        .setNegativeButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                                try {
                                    fragment.getLocations();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                AlertDialog alertDialog2 = alertDialogBuilder.create();
                alertDialog2.show();
            }
        });
        ConnectionsManager.get("getlocation&operation="+selectedContractKey+"&type="+selectedTypeKey+"&province="+selectedProvinceKey+"&destacada=0", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The stale check and the merge mirror the "destacada=1" handler above, feeding
                // the second buffer pair.
                if (request != counter || !isAdded()) return;
                try {
                    JSONArray array = (JSONArray) response.getJSONArray("contenido").get(0);
                    for(int i=0;i<array.length();i++){
                        JSONObject object = array.getJSONObject(i);
                        Iterator<String> iter = object.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            try {
                                String value = ((JSONObject)object.get(key)).getString("localidad");
                                auxCityData2.add(value);
                                auxCityDataKey2.add(key);
                            } catch (JSONException e) {
                            }
                        }
                    }
                    locationControl = locationControl+1;
                    if(locationControl==2){
                        addLocations();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (!isAdded()) return;
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(getString(R.string.error_title));
                alertDialogBuilder
                        .setMessage(getString(R.string.error_message))
                        .setCancelable(false)
                        .setNegativeButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                                try {
                                    fragment.getLocations();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                AlertDialog alertDialog2 = alertDialogBuilder.create();
                alertDialog2.show();
            }
        });
    }

    /**
     * Copies the names of both halves and then the keys in the same order, so indexes stay
     * aligned. For example, halves ["A","B"] and ["C"] with keys ["1","2"] and ["3"] give
     * ["A","B","C"] and ["1","2","3"]. All four spinners are enabled again, because a reload may
     * have left them locked.
     */
    public void addLocations(){
        cityData.clear();
        cityDataKey.clear();
        for (String s: auxCityData
             ) {
            cityData.add(s);
        }
        for (String s: auxCityData2
                ) {
            cityData.add(s);
        }
        for (String s: auxCityDataKey
                ) {
            cityDataKey.add(s);
        }
        for (String s: auxCityDataKey2
                ) {
            cityDataKey.add(s);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, cityData);
        citySpinner.setAdapter(adapter);
        // The first city is selected by default. With no city at all, nothing can be searched and
        // no location is applied until another choice brings cities.
        selectedCity = cityData.isEmpty() ? "" : adapter.getItem(0);
        selectedCityKey = cityData.isEmpty() ? "" : cityDataKey.get(0);
        searchButton.setEnabled(!cityData.isEmpty());
        contractSpinner.setEnabled(true);
        typeSpinner.setEnabled(true);
        provinceSpinner.setEnabled(true);
        citySpinner.setEnabled(true);
        if (cityData.isEmpty()) return;
        SharedPreferences prefs = getActivity().getSharedPreferences("MyPreferences", getActivity().getBaseContext().MODE_PRIVATE);
        // With no "geo" preference, geoCode asks for permission. "true" with no stored position
        // runs a lookup, and a stored position is applied while its province is the selected one,
        // so a province that the user picks stays. "false" leaves the defaults.
        if(!prefs.getString("geo", "").equals("")){
            if(prefs.getString("geo", "").equals("true")){
                if(geoPositionCity.equals("-1")){
                    geoCode();
                }else if(geoPositionProvince.equals(selectedProvinceKey)){
                    // The province is already selected here because its key equals
                    // geoPositionProvince, so this scan only keeps name and spinner in step. The
                    // loop below then selects the located city by key.
                    int i = 0;
                    Boolean control = false;
                    for(String p : provinceDataKey){
                        if(p.equals(geoPositionProvince)){
                            selectedProvinceKey = geoPositionProvince;
                            selectedProvince = provinceData.get(i);
                            provinceSpinner.setSelection(i);
                            control = true;
                        }
                        i++;
                    }
                    if(!control) {
                        selectedProvinceKey = provinceDataKey.get(0);
                        selectedProvince = provinceData.get(0);
                        provinceSpinner.setSelection(0);
                    }
                    i = 0;
                    control = false;
                    for(String p : cityDataKey){
                        if(p.equals(geoPositionCity)){
                            selectedCityKey = geoPositionCity;
                            selectedCity = cityData.get(i);
                            citySpinner.setSelection(i);
                            control = true;
                        }
                        i++;
                    }
                    // A located city that is missing from the new list falls back to the first
                    // city.
                    if(!control) {
                        selectedCityKey = cityDataKey.get(0);
                        selectedCity = cityData.get(0);
                        citySpinner.setSelection(0);
                    }
                }
            }
        }else{
            geoCode();
        }
    }

    /**
     * GETs the zones for the selected operation, type and city. A response that has "contenido"
     * becomes a Neighborhood list and opens the zone screen. A response without it skips zones and
     * goes straight to search.
     */
    public void getZones() throws JSONException {
        // A fresh list on each search keeps zones of an earlier city out of the next screen.
        neighborhoods = new ArrayList<Neighborhood>();
        final MainFragment fragment = this;
        ConnectionsManager.get("getzones&operation="+selectedContractKey+"&type="+selectedTypeKey+"&location="+selectedCityKey, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (!isAdded()) return;
                try {
                    if(response.has("contenido")){
                        JSONArray array = (JSONArray) response.getJSONArray("contenido").get(0);
                        // Sum of all zone counts, used for the "all" entry added at the front.
                        int totalQuantity = 0;
                        for(int i=0;i<array.length();i++){
                            JSONObject object = (JSONObject) array.get(i);
                            Iterator<String> iter = object.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {
                                    // "cantidad" may arrive as a string or as a number, and both
                                    // are turned into the same int. For example, counts "12" and 5
                                    // give total 17 and the list [all (17), zone 12, zone 5].
                                    if(((JSONObject)object.get(key)).get("cantidad") instanceof String){
                                        neighborhoods.add(new Neighborhood(key, (String) ((JSONObject)object.get(key)).get("zona"), Integer.parseInt((String) ((JSONObject)object.get(key)).get("cantidad"))));
                                        totalQuantity += Integer.parseInt((String) ((JSONObject)object.get(key)).get("cantidad"));
                                    }else{
                                        neighborhoods.add(new Neighborhood(key, (String) ((JSONObject)object.get(key)).get("zona"), (int) ((JSONObject)object.get(key)).get("cantidad")));
                                        totalQuantity += (int) ((JSONObject)object.get(key)).get("cantidad");
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        }
                        // The "all" entry uses id "0" and goes to index 0, so it is listed first.
                        neighborhoods.add(0, new Neighborhood("0", getResources().getString(R.string.all), totalQuantity));
                        goToZones();
                    }else{
                        search();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (!isAdded()) return;
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(getString(R.string.error_title));
                alertDialogBuilder
                        .setMessage(getString(R.string.error_message))
                        .setCancelable(false)
                        .setNegativeButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                                try {
                                    fragment.getZones();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                AlertDialog alertDialog2 = alertDialogBuilder.create();
                alertDialog2.show();
            }
        });
    }

    /**
     * Opens the zone screen with the same selection extras as search, the zone list instead of the
     * neighborhood values, and the operation and type lists.
     */
    public void goToZones(){
        Intent i = new Intent(getActivity(),NeighborhoodActivity.class);
        i.putExtra(SELECTED_CONTRACT, selectedContract);
        i.putExtra(SELECTED_TYPE, selectedType);
        i.putExtra(SELECTED_PROVINCE, selectedProvince);
        i.putExtra(SELECTED_CITY, selectedCity);
        i.putExtra(SELECTED_CONTRACT_KEY, selectedContractKey);
        i.putExtra(SELECTED_TYPE_KEY, selectedTypeKey);
        i.putExtra(SELECTED_PROVINCE_KEY, selectedProvinceKey);
        i.putExtra(SELECTED_CITY_KEY, selectedCityKey);
        i.putExtra(NEIGHBORHOODS, neighborhoods);
        i.putExtra(SELECTED_CONTRACT_ARRAY, (Serializable) contractData);
        i.putExtra(SELECTED_CONTRACT_KEY_ARRAY, (Serializable) contractDataKey);
        i.putExtra(SELECTED_TYPE_ARRAY, (Serializable) typeData);
        i.putExtra(SELECTED_TYPE_KEY_ARRAY, (Serializable) typeDataKey);
        startActivity(i);
    }

    /**
     * px = dp * densityDpi / 160, where DENSITY_DEFAULT is 160. For example, 72dp at 480 dpi is 72
     * * 3 = 216 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

    /**
     * Inverse of convertDpToPixel: dp = px / (densityDpi / 160). For example, 216 px at 480 dpi
     * gives 72dp.
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return dp;
    }

    /**
     * Replaces the content frame with the last-searches fragment without adding a back stack
     * entry, then retitles the action bar through MainActivity. The View parameter is not read.
     */
    public void goToLastSearches(View v){
        Fragment fragment = new LastSearchesFragment();
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.your_last_searches);
    }

    /**
     * Callback the host activity must implement; onButtonPressed passes it a position.
     */
    public interface OnFragmentInteractionListener {
        public void onMainCreated(int position);
    }
}
