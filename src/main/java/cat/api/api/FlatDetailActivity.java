/*
 * Shows one flat's details and works in two modes chosen by the ORIGIN extra. In list mode (origin
 * 0) it gets a list of flats, the index to show and the search state, steps through the list with
 * two action bar arrows, and loads further search pages as the end nears. In key mode it gets only
 * a flat key and builds a Flat from the detail reply. getFlatDetails fetches details
 * asynchronously and calls initData, which fills the screen and asks for the map that onMapReady
 * then draws. Favorite and alert toggles call server endpoints and flip the shared Flat object on
 * success, and on back press list mode returns the grown list and page start.
 */
package cat.api.api;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import cat.api.api.connections.ConnectionsManager;
import cat.api.api.supportClasses.FilterValues;
import cat.api.api.supportClasses.Flat;
import cat.api.api.supportClasses.MyApplication;
import cat.api.api.supportClasses.WorkaroundMapFragment;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as its own map callback: initData passes this activity to getMapAsync, so onMapReady
 * runs after each render with the flat then shown.
 */
public class FlatDetailActivity extends AppCompatActivity implements OnMapReadyCallback {

  /**
   * Index of the shown flat inside the list passed under SELECTED_FLATS; read only in list mode.
   */
  public static final String SELECTED_FLAT = "cat.api.api.SELECTED_FLAT";
  /**
   * Flat key read in key mode, and also the extra under which showContact passes the shown flat's
   * id on.
   */
  public static final String SELECTED_FLAT_KEY = "cat.api.api.SELECTED_FLAT_KEY";
  /**
   * Flat list passed in by the caller and handed back in onBackPressed with details merged and new
   * pages appended.
   */
  public static final String SELECTED_FLATS = "cat.api.api.FLATS";
  public static final String FILTER_VALUES = "cat.api.api.FILTER_VALUES";
  public static final String TOTAL_FLATS = "cat.api.api.TOTAL_FLATS";
  /**
   * Search position of the last loaded page, sent as rango_posicion and returned on back press.
   */
  public static final String START = "cat.api.api.START";
  public static final String OFFSET = "cat.api.api.OFFSET";
  /**
   * 0 selects list mode; any other value selects key mode.
   */
  public static final String ORIGIN = "cat.api.api.ORIGIN";
  public static final int PERMISSIONS_REQUEST_CALL_PHONE = 5;

  public Flat flat;
  /**
   * Index into flats of the flat shown; the arrow handlers keep it between 0 and flats.size() - 1.
   */
  int selectedFlat;
  ArrayList<Flat> flats;
  String selectedOrder = "";
  String selectedContract;
  String selectedType;
  String selectedProvince;
  String selectedCity;
  String selectedNeighborhood;
  String selectedNeighborhoodName;
  String selectedNeighborhoodFilter;
  String selectedProvinceKey;
  String selectedCityKey;
  FilterValues filterValues = new FilterValues();
  TextView flatsText;
  ImageButton leftButton;
  ImageButton rightButton;
  /**
   * Total count from the search, shown as the counter's denominator and refreshed from "registros"
   * by getFlats.
   */
  int totalFlats = 0;
  int start = 0;
  /**
   * Page size sent as rango_elementos; list mode replaces it with the OFFSET extra, or 0 when that
   * extra is missing.
   */
  int offset = 20;
  /**
   * 1 while a getFlats request is in flight; every getFlats handler sets it back to 0, and the
   * next arrow only pages while it is 0.
   */
  int loading = 0;
  /**
   * Count of orientation readings outside the landscape ranges; starting at 5 lets the first
   * landscape reading open the image viewer.
   */
  int canRotate = 5;
  WorkaroundMapFragment mapFragment;
  /**
   * Kept in a field so it can be detached while code sets the switch and attached again
   * afterwards.
   */
  CompoundButton.OnCheckedChangeListener changeListener;
  OrientationEventListener listener;
  int origin = 0;
  /**
   * Flat key used in key mode for the detail request and as the new Flat's id.
   */
  String oSelectedFlatKey = "";
  public ScrollView scrollView;

  /**
   * Two decimals with grouping in the default locale's symbols, e.g. 2500 becomes "2,500.00" where
   * the comma is the grouping sign.
   */
  DecimalFormat formatter = new DecimalFormat("#,###.00");
  /**
   * Whole numbers with grouping, e.g. 150000 becomes "150,000" in a locale using commas.
   */
  DecimalFormat priceFormatter = new DecimalFormat("#,###");

  private Tracker mTracker;

  /**
   * True while the description shows at full height; toggled by toggleViewMore.
   */
  Boolean viewMore = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_flat_detail);

    // Get the Intent that started this activity
    Intent intent = getIntent();

    // Obtenemos los datos de la ventana anterior
    origin = intent.getIntExtra(ORIGIN, 0);
    // Only list mode reads the search state and builds the counter and arrows; in key mode flats
    // stays null and the arrows do not exist.
    if (origin == 0) {
      selectedContract = intent.getStringExtra("cat.api.api.SELECTED_CONTRACT");
      selectedType = intent.getStringExtra("cat.api.api.SELECTED_TYPE");
      selectedProvince = intent.getStringExtra("cat.api.api.SELECTED_PROVINCE");
      selectedCity = intent.getStringExtra("cat.api.api.SELECTED_CITY");
      selectedNeighborhood = intent.getStringExtra("cat.api.api.SELECTED_NEIGHBORHOOD");
      selectedFlat = intent.getIntExtra(SELECTED_FLAT, 0);
      totalFlats = intent.getIntExtra(TOTAL_FLATS, 0);
      // The passed FilterValues replaces the default one, since getFlats reads its arrays and
      // ranges when paging.
      filterValues = (FilterValues) intent.getSerializableExtra(FILTER_VALUES);

      selectedProvinceKey = intent.getStringExtra("cat.api.api.SELECTED_PROVINCE_KEY");
      selectedCityKey = intent.getStringExtra("cat.api.api.SELECTED_CITY_KEY");
      selectedNeighborhoodName = intent.getStringExtra("cat.api.api.SELECTED_NEIGHBORHOOD_NAME");
      selectedNeighborhoodFilter = intent.getStringExtra("cat.api.api.SELECTED_NEIGHBORHOOD_FILTER");
      selectedOrder = intent.getStringExtra("cat.api.api.SELECTED_ORDER");
      flats = (ArrayList<Flat>) intent.getSerializableExtra(SELECTED_FLATS);
      start = intent.getIntExtra(START, 0);
      offset = intent.getIntExtra(OFFSET, 0);

      ActionBar actionBar = getSupportActionBar();
      // Custom action bar view holding the counter text and the previous and next arrow buttons.
      View v = ((LayoutInflater) (getSystemService(Context.LAYOUT_INFLATER_SERVICE))).inflate(R.layout.flat_detail_custom_view, null);
      ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
      layout.gravity = Gravity.RIGHT;
      ((TextView) (v.findViewById(R.id.textView5))).setText(selectedFlat + 1 + " / " + totalFlats);
      flatsText = ((TextView) (v.findViewById(R.id.textView5)));
      leftButton = (ImageButton) v.findViewById(R.id.imageButton3);
      rightButton = (ImageButton) v.findViewById(R.id.imageButton2);
      // Previous arrow: steps back one flat and fetches its details.
      v.findViewById(R.id.imageButton3).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (selectedFlat > 0) {
            selectedFlat--;
            try {
              // The request is asynchronous; the screen changes only when the reply for this index
              // arrives.
              getFlatDetails();
            } catch (JSONException e) {
              e.printStackTrace();
            }
            // At the first flat the previous arrow is disabled, since the guard above would ignore
            // further presses.
            if (selectedFlat == 0) {
              v.setEnabled(false);
            }

            // A step back leaves a flat after this one, so the next button works again.
            if (selectedFlat != (flats.size() - 1)) {
              rightButton.setEnabled(true);
            }

            flatsText.setText(selectedFlat + 1 + " / " + totalFlats);
          }
        }
      });
      // Next arrow: steps forward one flat, fetches its details and may load the next search page.
      v.findViewById(R.id.imageButton2).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (selectedFlat < (flats.size() - 1)) {
              selectedFlat++;

              try {
                getFlatDetails();
              } catch (JSONException e) {
                e.printStackTrace();
              }

              // At the last loaded flat the next arrow is disabled until getFlats appends more
              // rows and enables it again.
              if (selectedFlat == (flats.size() - 1)) {
                v.setEnabled(false);
              }

              // A step forward leaves a flat before this one, so the previous button works again.
              if (selectedFlat != 0) {
                leftButton.setEnabled(true);
              }

              // Si quedan menos de 10 columnas para llegar al final se van cargando pisos
              if (selectedFlat > (flats.size() - 10) && loading == 0) {
                // Moves the search window one page on before asking for it, e.g. start 0 with
                // offset 20 asks for rows from 20; with 20 flats loaded this fires from index 11
                // on.
                start = start + offset;
                try {
                  getFlats(false);
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }

              flatsText.setText(selectedFlat + 1 + " / " + totalFlats);
            }
          }
      });
      getSupportActionBar().setCustomView(v, layout);

      assert actionBar != null;
      actionBar.setDisplayShowCustomEnabled(true);
      actionBar.setCustomView(v);
    } else {
      // Key mode needs only the flat key; everything else comes from the detail reply.
      oSelectedFlatKey = intent.getStringExtra(SELECTED_FLAT_KEY);
    }

    // Assigned before the first request, since initData fades this view in when the reply arrives.
    scrollView = (ScrollView) findViewById(R.id.scrollView2);
    try {
      // First detail request; in list mode it uses the index from the intent.
      getFlatDetails();
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Any user change of the alert switch goes to setFlatAlert, which reads the flat's current
    // alert state to pick the endpoint.
    changeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          setFlatAlert((Switch) findViewById(R.id.switch1));
        }
    };
    assert (Switch) findViewById(R.id.switch1) != null;
    ((Switch) findViewById(R.id.switch1)).setOnCheckedChangeListener(changeListener);

    addOrientationListener();

    // Check professional or not
    SharedPreferences prefs = getBaseContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    // The signed-in user is stored as a JSON map of strings under "user"; with nothing stored,
    // Gson gives null for the empty default and the user counts as signed out.
    Gson gson = new Gson();
    String storedHashMapString = prefs.getString("user", "");
    Type type = new TypeToken<HashMap<String, String>>(){}.getType();
    HashMap<String, String> user = gson.fromJson(storedHashMapString, type);

    if (user != null) {
      // A professional user, "professional" equal to "1", gets neither the alert section nor the
      // favorite button.
      if (user.get("professional").equals("1")) {
        findViewById(R.id.alertView).setVisibility(View.GONE);
        findViewById(R.id.fav_button).setVisibility(View.GONE);
      }
    }

    MyApplication application = (MyApplication) getApplication();
    // Tracker used for the screen view in onResume and for the call and contact events.
    mTracker = application.getDefaultTracker();
  }

  /**
   * Opens the image viewer when the device is turned to landscape, once per turn.
   */
  private void addOrientationListener() {
    listener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
      @Override
      public void onOrientationChanged(int orientation) {
        // Readings of 230 to 290 or 70 to 90 degrees count as landscape; nothing opens before the
        // first detail reply has set flat.
        if (((orientation >= 230 && orientation <= 290) || (orientation >= 70 && orientation <= 90)) && (flat != null)) {
          // After a trigger canRotate stays 0 while readings remain landscape, and five
          // non-landscape readings are needed before another turn can open the viewer, e.g. 260
          // opens it, then 0, 0, 0, 0, 0 bring it back to 5.
          if (canRotate >= 5) {
            canRotate = 0;

            Intent intent = new Intent(FlatDetailActivity.this, ImagesViewerActivity.class);
            ArrayList<String> images = new ArrayList();
            // Image order follows the HashMap key order of flat.images, not the photo numbering.
            for (String name : flat.images.keySet()) {
              images.add(flat.images.get(name));
            }
            intent.putStringArrayListExtra("cat.api.api.IMAGES", images);

            // Stops this listener while the viewer is open; onResume enables it again on return.
            disable();
            startActivityForResult(intent, 7);
          }
          canRotate = 0;
        } else {
          canRotate += 1;
        }
      }
    };
    // Devices without an orientation sensor never get the listener enabled.
    if (listener.canDetectOrientation()) {
      listener.enable();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Paired with onResume so sensor readings stop while the activity is in the background.
    listener.disable();
  }

  @Override
  public void onResume() {
    super.onResume();
    listener.enable();

    mTracker.setScreenName("Detalle Piso");
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

  /**
   * Requests the detail of the shown flat, by list entry id in list mode or by the stored key in
   * key mode, and adds the user id when someone is signed in.
   */
  public void getFlatDetails() throws JSONException {
    SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    Gson gson = new Gson();
    String storedHashMapString = prefs.getString("user", "");
    Type type = new TypeToken<HashMap<String, String>>(){}.getType();
    HashMap<String, String> user = gson.fromJson(storedHashMapString, type);
    // Captured now so the reply is applied to the flat it was asked for even if the arrows have
    // moved on meanwhile.
    final int detailedFlat = selectedFlat;
    // E.g. flat id "123" and user id "7" give "getdetail&id=123&id_user=7"; without a stored user
    // the id_user part is left out.
    ConnectionsManager.get("getdetail&id=" + (origin == 0 ? flats.get(selectedFlat).id : oSelectedFlatKey) + (user != null ? "&id_user=" + user.get("id") : ""), null, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        AsyncHttpClient.log.w("APP_API_CAT", "GOOD: " + response.toString());
        try {
          // The detail object is the first element of the "contenido" array.
          JSONObject object = (JSONObject) response.getJSONArray("contenido").get(0);

          // In list mode the loaded details are merged into the list entry they were asked for,
          // even when another flat is shown by now. In key mode a new Flat is built from the reply
          // alone.
          if (origin == 0) {
            Flat auxFlat = flats.get(detailedFlat);
            auxFlat.address = object.getString("direccion");
            auxFlat.description = object.getString("descripcion");
            auxFlat.companyName = object.getString("promotor");
            auxFlat.companyReference = object.getString("referencia");
            // String.valueOf turns a numeric or text reply into text, so later checks against "1"
            // work either way.
            auxFlat.favorite = String.valueOf(object.get("favorito"));
            auxFlat.alert = String.valueOf(object.get("alerta"));
            auxFlat.companyImage = String.valueOf(object.get("logo_api"));
            // An empty coordinate stores -90/-180, which onMapReady treats as a flat without a
            // position and hides the map.
            if (object.get("latitud").equals("") || object.get("longitud").equals("")) {
              auxFlat.latitude = -90.0;
              auxFlat.longitude = -180.0;
            } else {
              auxFlat.latitude = Double.valueOf((String) object.get("latitud"));
              auxFlat.longitude = Double.valueOf((String) object.get("longitud"));
            }

            // Features are read only when "caracteristicas" is an object; any other value leaves
            // an empty map, and each entry maps its "nombre" to its "valor".
            HashMap<String, String> features = new HashMap<String, String>();
            if (object.get("caracteristicas") instanceof JSONObject) {
              JSONObject featuresObject = object.getJSONObject("caracteristicas");

              Iterator<String> iter = featuresObject.keys();
              String key;
              while (iter.hasNext()) {
                key = iter.next();
                try {
                  features.put(featuresObject.getJSONObject(key).getString("nombre"), featuresObject.getJSONObject(key).getString("valor"));
                } catch (JSONException e) {
                  // malformed feature, skipped
                }
              }
            }
            auxFlat.features = features;

            // auxFlat is already the list entry, so this set keeps the same object in place.
            flats.set(detailedFlat, auxFlat);
          } else {
            // E.g. precio "200000" and metros "80" give 2500.0, shown through formatter as
            // "2,500.00".
            double pricePerMeter = Double.parseDouble(object.getString("precio")) / Double.parseDouble(object.getString("metros"));

            HashMap<String, String> file_maps = new HashMap<String, String>();
            JSONArray auxImages = (JSONArray) object.get("fotos");
            for (int j = 0; j < auxImages.length(); j++) {
              // Keys are position over count, e.g. three photos give "1/3", "2/3", "3/3"; initData
              // stores them in each slide's bundle.
              file_maps.put((j + 1) + "/" + auxImages.length(), auxImages.getString(j));
            }

            HashMap<String, String> features = new HashMap<String, String>();
            if (object.get("caracteristicas") instanceof JSONObject) {
              JSONObject featuresObject = object.getJSONObject("caracteristicas");

              Iterator<String> iter = featuresObject.keys();
              String key;
              while (iter.hasNext()) {
                key = iter.next();
                try {
                  features.put(featuresObject.getJSONObject(key).getString("nombre"), featuresObject.getJSONObject(key).getString("valor"));
                } catch (JSONException e) {
                  // malformed feature, skipped
                }
              }
            }

            double lat = -90.0;
            double lng = -180.0;
            if (!object.get("latitud").equals("") && !object.get("longitud").equals("")) {
              lat = Double.valueOf((String) object.get("latitud"));
              lng = Double.valueOf((String) object.get("longitud"));
            }

            // Key mode has no neighborhood name, so an empty one is passed; price, meters and
            // price per meter are formatted here for display.
            Flat auxFlat = new Flat(
                    oSelectedFlatKey,
                    object.getString("titulo"),
                    file_maps,
                    priceFormatter.format(Double.parseDouble((String) object.get("precio"))),
                    object.getString("localidad"),
                    object.getString("provincia"),
                    "",
                    formatter.format(Double.parseDouble((String) object.get("metros"))),
                    formatter.format(pricePerMeter),
                    object.getString("telefono_contacto"),
                    lat,
                    lng,
                    object.getString("promotor"),
                    object.getString("logo_api"),
                    object.getString("referencia"),
                    features,
                    object.getString("descripcion"),
                    object.getString("direccion"),
                    String.valueOf(object.getInt("favorito")),
                    String.valueOf(object.getString("alerta"))
            );

            // Only key mode sets flat here; list mode takes it from the list in initData.
            flat = auxFlat;
          }

          // The screen shows the reply of the flat selected now; an earlier one only fills its entry.
          if (detailedFlat == selectedFlat) initData();
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      // Array replies and failures change nothing, so the screen keeps what it showed before.
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
      }
    });
  }

  /**
   * Fills the whole screen from flat; called only from the detail reply for the flat currently
   * selected.
   */
  public void initData() {
    if (origin == 0) {
      // In list mode flat becomes the list entry itself, so later changes to flat also change the
      // list.
      flat = flats.get(selectedFlat);
    }


    assert (SliderLayout) findViewById(R.id.slider) != null;
    ((SliderLayout) findViewById(R.id.slider)).removeAllSliders();
    // One slide per image; tapping any slide opens the viewer with all the flat's images.
    for (String name : flat.images.keySet()) {
      DefaultSliderView defaultSliderView = new DefaultSliderView(this);
        defaultSliderView
              .image(flat.images.get(name))
              .setScaleType(BaseSliderView.ScaleType.CenterCrop)
              .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                @Override
                public void onSliderClick(BaseSliderView slider) {
                  Intent intent = new Intent(FlatDetailActivity.this, ImagesViewerActivity.class);
                  ArrayList<String> images = new ArrayList();
                  for (String name : flat.images.keySet()) {
                    images.add(flat.images.get(name));
                  }
                  intent.putStringArrayListExtra("cat.api.api.IMAGES", images);
                  startActivityForResult(intent, 7);
                }
              });
        defaultSliderView.bundle(new Bundle());
        // The slide keeps its image key, e.g. "2/5", under "extra".
        defaultSliderView.getBundle().putString("extra", name);
        assert (SliderLayout) findViewById(R.id.slider) != null;
        ((SliderLayout) findViewById(R.id.slider)).addSlider(defaultSliderView);
    }

    assert (TextView) findViewById(R.id.flatTitle) != null;
    ((TextView) findViewById(R.id.flatTitle)).setText(flat.title);

    assert (TextView) findViewById(R.id.flatPrice) != null;
    ((TextView) findViewById(R.id.flatPrice)).setText(flat.price + "\u20AC");

    assert (TextView) findViewById(R.id.flatPrice2) != null;
    ((TextView) findViewById(R.id.flatPrice2)).setText(flat.price + "\u20AC");

    assert (TextView) findViewById(R.id.flatDesc) != null;
    ((TextView) findViewById(R.id.flatDesc)).setText(flat.description);

    assert (TextView) findViewById(R.id.flatPricePerMeter) != null;
    ((TextView) findViewById(R.id.flatPricePerMeter)).setText(flat.pricePerMeter + " \u20AC/m2");

    assert (TextView) findViewById(R.id.flatPricePerMeter2) != null;
    ((TextView) findViewById(R.id.flatPricePerMeter2)).setText(flat.pricePerMeter + " \u20AC/m2");

    assert (TextView) findViewById(R.id.flatMeters) != null;
    ((TextView) findViewById(R.id.flatMeters)).setText(flat.meter + " m2");

    assert (Button) findViewById(R.id.callButton2) != null;
    ((Button) findViewById(R.id.callButton2)).setText(flat.phone);

    assert (Button) findViewById(R.id.callButton3) != null;
    ((Button) findViewById(R.id.callButton3)).setText(flat.phone);

    assert (TextView) findViewById(R.id.companyName) != null;
    ((TextView) findViewById(R.id.companyName)).setText(flat.companyName);

    assert (TextView) findViewById(R.id.companyRef) != null;
    ((TextView) findViewById(R.id.companyRef)).setText(flat.companyReference);

    // Detached so setting the switch from data does not trigger setFlatAlert and send a request.
    assert (Switch) findViewById(R.id.switch1) != null;
    ((Switch) findViewById(R.id.switch1)).setOnCheckedChangeListener(null);

    assert (Switch) findViewById(R.id.switch1) != null;
    ((Switch) findViewById(R.id.switch1)).setChecked(false);
    // The switch is on only when alert is exactly "1".
    if (flat.alert.equals("1")) {
      assert (Switch) findViewById(R.id.switch1) != null;
      ((Switch) findViewById(R.id.switch1)).setChecked(true);
    } else {
      assert (Switch) findViewById(R.id.switch1) != null;
      ((Switch) findViewById(R.id.switch1)).setChecked(false);
    }

    assert (Switch) findViewById(R.id.switch1) != null;
    ((Switch) findViewById(R.id.switch1)).setOnCheckedChangeListener(changeListener);

    assert (LinearLayout) findViewById(R.id.featuresList) != null;
    ((LinearLayout) findViewById(R.id.featuresList)).removeAllViews();

    Picasso.with(getBaseContext()).load(flat.companyImage).into(((ImageView) findViewById(R.id.imageView7)));

    // Entries are removed from flat.features as they are laid out, so the map is empty once this
    // loop ends.
    Iterator iterator = flat.features.entrySet().iterator();
    LinearLayout layout1 = new LinearLayout(this);
    layout1.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    layout1.setLayoutParams(llParams);
    layout1.setPadding(8, 0, 0, 0);

    ArrayList<LinearLayout> layouts = new ArrayList<>();
    layouts.add(layout1);

    int selectedLayout = 0;

    Display display = getWindowManager().getDefaultDisplay();

    // Rows start at the top of featuresList; layout1 is the first row that labels are added to.
    layout1.measure(display.getWidth(),display.getHeight());

    assert (LinearLayout) findViewById(R.id.featuresList) != null;
    ((LinearLayout) findViewById(R.id.featuresList)).addView(layouts.get(selectedLayout));

    int width = 0;
    Point size = new Point();
    display.getSize(size);
    // Screen width in pixels, the limit a row of labels may reach.
    width = size.x; // Ancho

    // i is the width used so far in the current row, and offset is the 20 dp gap after each label,
    // e.g. 60 px at 480 dpi.
    float i = 0;
    float offset = convertDpToPixel(20, FlatDetailActivity.this);

    // Lay the features out in rows, starting a new row when the next one does not fit
    while (iterator.hasNext()) {
      Map.Entry pair = (Map.Entry) iterator.next();

      iterator.remove();

      TextView auxTextView = new TextView(this);
      LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      tvParams.rightMargin = 20;
      auxTextView.setLayoutParams(tvParams);
      auxTextView.setTextAppearance(this, android.R.style.TextAppearance_Small);
      auxTextView.setPadding(4, 4, 4, 4);
      auxTextView.setBackgroundResource(R.color.lightGray);
      try {
        // A value that parses as an integer is shown as "name: value", e.g. "3" gives "name: 3";
        // any other value shows only the name.
        Integer.parseInt(((String)pair.getValue()));

        auxTextView.setText(pair.getKey() + ": " + pair.getValue());
      } catch (Exception e) {
        auxTextView.setText(""  + pair.getKey());
      }
      auxTextView.measure(display.getWidth(), display.getHeight());

      // Wraps when the label would reach the screen edge, e.g. width 1080, i 900 and a 250 px
      // label give 1150, so a new row starts and i becomes 250 + 60 = 310.
      if (auxTextView.getMeasuredWidth() + i >= width) {
        i = auxTextView.getMeasuredWidth() + offset;

        LinearLayout layout2 = new LinearLayout(this);
        layout2.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams llParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llParams2.topMargin = 20;
        layout2.setLayoutParams(llParams2);
        layout2.setPadding(8, 0, 0, 0);
        layout2.measure(display.getWidth(),display.getHeight());

        assert (LinearLayout) findViewById(R.id.featuresList) != null;
        ((LinearLayout) findViewById(R.id.featuresList)).addView(layout2);
        // The wrapped label becomes the first label of the new row, and later labels go to this
        // row through selectedLayout.
        layout2.addView(auxTextView);

        layouts.add(layout2);
        selectedLayout++;
      } else {
        layouts.get(selectedLayout).addView(auxTextView);
        i += (auxTextView.getMeasuredWidth() + offset);
      }
    }

    mapFragment = (WorkaroundMapFragment)getSupportFragmentManager().findFragmentById(R.id.map2);
    // onMapReady runs after this and reads flat at that time.
    mapFragment.getMapAsync(this);

    // Animate in de scrollview
    AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
    animation1.setDuration(400);
    animation1.setStartOffset(0);
    scrollView.setVisibility(View.VISIBLE);
    scrollView.startAnimation(animation1);

    // Filled heart when favorite is "1", outlined heart otherwise; toggleFav uses the same rule.
    if (flat.favorite.equals("1")) {
      assert (ImageButton) findViewById(R.id.fav_button) != null;
      ((ImageButton) findViewById(R.id.fav_button)).setImageResource(R.drawable.ic_favorite_red_600_24dp);
    } else {
      assert (ImageButton) findViewById(R.id.fav_button) != null;
      ((ImageButton) findViewById(R.id.fav_button)).setImageResource(R.drawable.ic_favorite_border_red_600_24dp);
    }
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    // -90 / -180 mark a flat without coordinates
    if (flat.latitude != -90 && flat.longitude != -180) {
      findViewById(R.id.map2).setVisibility(View.VISIBLE);

      // Posicionamos marker
      googleMap.clear();

      LatLng latlng = new LatLng(flat.latitude, flat.longitude);

      googleMap.addMarker(new MarkerOptions().position(latlng));
      // Zoom level 18 centres close in on the flat's marker.
      googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 18));

      if (mapFragment != null) {
        mapFragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
          @Override
          public void onTouch() {
            // Touches on the map stop the scroll view from taking the gesture, so the map can be
            // dragged inside it.
            scrollView.requestDisallowInterceptTouchEvent(true);
          }
        });
      }
    } else {
      findViewById(R.id.map2).setVisibility(View.GONE);
    }
  }

  /**
   * Requests the next search page with the same filters as the list and appends the parsed flats
   * to flats.
   */
  public void getFlats(Boolean control) throws JSONException {
    // Set before the request so the next arrow does not start a second page request meanwhile.
    loading = 1;

    String ordenacion = "&ordenacion=" + selectedOrder;
    String minPrice = "";
    String maxPrice = "";
    // The price and meter ranges are sent when either bound is chosen, as the list sends them.
    if (filterValues.priceChosen()) {
      minPrice = "&precio_ini=" + filterValues.minSelectedPrice;
      maxPrice = "&precio_fin=" + filterValues.maxSelectedPrice;
    }
    String minMeter = "";
    String maxMeter = "";
    if (filterValues.meterChosen()) {
      minMeter = "&superficie_ini=" + filterValues.minSelectedMeter;
      maxMeter = "&superficie_fin=" + filterValues.maxSelectedMeter;
    }
    String flatCategory = "";
    // The chosen subtypes are joined with commas into a single parameter, as the list sends them.
    for (int i = 0; i < filterValues.flatCategory.length; i++) {
      if (filterValues.flatCategory[i] == 1) {
        flatCategory = (flatCategory.equals("") ? "&subtype=" : flatCategory + ",") + filterValues.flatCategoryKey[i];
      }
    }
    String flatFeatures = "";
    // Each feature flag has a fixed index, from 0 to 7, and adds its own parameter when set to 1.
    if (filterValues.flatFeature[0] == 1) {
      flatFeatures += "&ascensor=true";
    }
    if (filterValues.flatFeature[1] == 1) {
      flatFeatures += "&terraza=true";
    }
    if (filterValues.flatFeature[2] == 1) {
      flatFeatures += "&piscina=true";
    }
    if (filterValues.flatFeature[3] == 1) {
      flatFeatures += "&parking=true";
    }
    if (filterValues.flatFeature[4] == 1) {
      flatFeatures += "&trastero=true";
    }
    if (filterValues.flatFeature[5] == 1) {
      flatFeatures += "&calefaccion=true";
    }
    if (filterValues.flatFeature[6] == 1) {
      flatFeatures += "&aire=true";
    }
    if (filterValues.flatFeature[7] == 1) {
      flatFeatures += "&balcon=true";
    }
    String rooms = "";
    // A value of 0 means no room count was chosen, so no parameter is sent; bathrooms work the
    // same way.
    if (filterValues.rooms != 0) {
      rooms = "&dormitorios=" + filterValues.rooms;
    }
    String bathrooms = "";
    if (filterValues.bathrooms != 0) {
      bathrooms = "&banyos=" + filterValues.bathrooms;
    }
    // The neighborhood filter text is appended as it is, after all other parameters.
    ConnectionsManager.get("search&operation=" + filterValues.contractType + "&type=" + filterValues.flatType +
            "&province=" + selectedProvinceKey + "&location=" + selectedCityKey + "&rango_posicion=" + start +
            "&rango_elementos=" + offset + ordenacion
            + minPrice + maxPrice + minMeter + maxMeter + flatCategory + flatFeatures
            + rooms + bathrooms + selectedNeighborhoodFilter, null, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
          if (response.has("registros")) {
            // "registros" arrives as text and replaces the counter's total.
            totalFlats = Integer.parseInt((String) response.get("registros"));
          }

          if (response.has("contenido")) {
            // The page is the first element of "contenido", an array of objects that each map flat
            // keys to flat data.
            JSONArray array = (JSONArray) response.getJSONArray("contenido").get(0);

            for (int i = 0; i < array.length(); i++) {
              JSONObject object = (JSONObject) array.get(i);

              Iterator<String> iter = object.keys();
              String key;
              while (iter.hasNext()) {
                key = iter.next();
                // A flat that fails to parse is skipped, and the rest of the page is still added.
                // An empty latitude or longitude is stored as -90/-180, as the list does.
                try {
                  // Price per meter is computed from the raw strings before they are formatted, as
                  // in the detail reply.
                  double pricePerMeter = Double.parseDouble((String) ((JSONObject) object.get(key)).get("precio")) / Double.parseDouble((String) ((JSONObject) object.get(key)).get("metros"));

                  HashMap<String, String> file_maps = new HashMap<String, String>();
                  JSONArray auxImages = (JSONArray)((JSONObject) object.get(key)).get("fotos");
                  for (int j = 0; j < auxImages.length(); j++) {
                    file_maps.put((j + 1) + "/" + auxImages.length(), auxImages.getString(j));
                  }

                  // Description, address, company fields, features, favorite and alert get fixed
                  // values here; getFlatDetails replaces them when this flat is shown, and meters
                  // stay as the raw string.
                  flats.add(new Flat(
                          key,
                          (String) ((JSONObject) object.get(key)).get("titulo"),
                          file_maps,
                          priceFormatter.format(Double.parseDouble((String) ((JSONObject) object.get(key)).get("precio"))),
                          (String) ((JSONObject) object.get(key)).get("localidad"),
                          (String) ((JSONObject) object.get(key)).get("provincia"),
                          selectedNeighborhoodName,
                          (String) ((JSONObject) object.get(key)).get("metros"),
                          formatter.format(pricePerMeter),
                          (String) ((JSONObject) object.get(key)).get("telefono"),
                          ((JSONObject) object.get(key)).get("latitud").equals("") ? -90 : Double.parseDouble((String) ((JSONObject) object.get(key)).get("latitud")),
                          ((JSONObject) object.get(key)).get("longitud").equals("") ? -180 : Double.parseDouble((String) ((JSONObject) object.get(key)).get("longitud")),
                          "test-piso.jpg",
                          "Excelsior Real State BCN",
                          "999999999",
                          null,
                          "",
                          "",
                          "",
                          ""
                  ));
                } catch (JSONException e) {
                  // malformed flat, skipped
                }
              }
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
        // Rows that came after the last one shown make the next button work again.
        rightButton.setEnabled(selectedFlat < flats.size() - 1);
        loading = 0;
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        // Both other handlers clear the flag too, so a later press can try again; start stays
        // moved on by the caller.
        loading = 0;
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        loading = 0;
      }
    });
  }

  /**
   * Switches the description between 120 dp and its full height and renames the button to match.
   */
  public void toggleViewMore(View v) {
    viewMore = !viewMore;
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) findViewById(R.id.flatDesc).getLayoutParams();
    params.height = viewMore ? LinearLayout.LayoutParams.WRAP_CONTENT : (int)convertDpToPixel(120, FlatDetailActivity.this);
    findViewById(R.id.flatDesc).setLayoutParams(params);

    assert (Button) findViewById(R.id.viewMoreButton) != null;
    ((Button) findViewById(R.id.viewMoreButton)).setText(viewMore ? getString(R.string.view_less) : getString(R.string.view_more));
  }

  /**
   * The tag tells which button was used, "1" for the toolbar, "2" for the top and any other for
   * the bottom, before the dialer opens.
   */
  public void callPhoneNumber(View v) {
    if (v.getTag().equals("1")) {
      mTracker.send(new HitBuilders.EventBuilder()
              .setCategory("Conversion")
              .setAction("ver telefono")
              .setLabel("toolbar")
              .setValue(1)
              .build());
    } else if (v.getTag().equals("2")) {
      mTracker.send(new HitBuilders.EventBuilder()
              .setCategory("Conversion")
              .setAction("ver telefono")
              .setLabel("ficha top")
              .setValue(1)
              .build());
    } else {
      mTracker.send(new HitBuilders.EventBuilder()
              .setCategory("Conversion")
              .setAction("ver telefono")
              .setLabel("ficha down")
              .setValue(1)
              .build());
    }

    // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + flat.phone));
    startActivity(callIntent);
  }

  private static final int REQUEST_EXTERNAL_STORAGE = 1;
  /**
   * Both storage permissions are asked for together; only write access is checked before asking.
   */
  private static String[] PERMISSIONS_STORAGE = {
          Manifest.permission.READ_EXTERNAL_STORAGE,
          Manifest.permission.WRITE_EXTERNAL_STORAGE
  };
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_EXTERNAL_STORAGE:
        if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          // Once storage is granted, share runs again; it never reads its view argument, so null
          // is accepted.
          share(null);
        }

        break;
    }
  }

  /**
   * Asks for storage access only when write access is missing; the answer arrives in
   * onRequestPermissionsResult with code 1.
   */
  public static void verifyStoragePermissions(Activity activity) {
    // Check if we have write permission
    int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permission != PackageManager.PERMISSION_GRANTED) {
      // We don't have permission so prompt the user
      ActivityCompat.requestPermissions(
              activity,
              PERMISSIONS_STORAGE,
              REQUEST_EXTERNAL_STORAGE
      );
    }
  }

  /**
   * Shows a non-cancelable progress dialog, loads the first image into the share image view, then
   * writes it to a file and opens the share chooser.
   */
  public void share(View v) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    alertDialogBuilder.setTitle(getString(R.string.processing));
    alertDialogBuilder
            .setMessage(getString(R.string.share_res))
            .setCancelable(false);

    // create alert dialog
    AlertDialog alertDialog = alertDialogBuilder.create();
    alertDialog.show();

    final ImageView ivImage = (ImageView) findViewById(R.id.shareImage);
    // Set to false after the first key so the loop loads one image only; which image that is
    // follows the HashMap key order.
    Boolean control = true;
    // Only the first image is shared
    for (String name : flat.images.keySet()) {
      if (!control) {
        break;
      }
      control = false;

      assert ivImage != null;
      final FlatDetailActivity activity = this;
      Picasso.with(this).load(flat.images.get(name)).into(ivImage, new com.squareup.picasso.Callback() {
        @Override
        public void onSuccess() {
          alertDialog.dismiss();

          // Permission is checked only after the image has loaded, and the file is written
          // straight away.
          verifyStoragePermissions(activity);

          Uri bmpUri = getLocalBitmapUri((ImageView) findViewById(R.id.shareImage));

          // Null means the drawable was not a bitmap or the file could not be written, and then no
          // chooser opens.
          if (bmpUri != null) {
            // Construct a ShareIntent with link to image
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, flat.title);
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            shareIntent.setType("image/*");
            // Lets the app picked in the chooser read the attached image.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Launch sharing dialog for image
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_flat)));
          }
        }

        @Override
        public void onError() {
          // A failed load closes the progress dialog and shows an error dialog instead.
          alertDialog.dismiss();

          AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

          // set title
          alertDialogBuilder.setTitle(getString(R.string.error_title));

          // set dialog message
          alertDialogBuilder
                  .setMessage(getString(R.string.error_message))
                  .setCancelable(false)
                  .setNegativeButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                      dialog.cancel();
                    }
                  });

          // create alert dialog
          AlertDialog alertDialog = alertDialogBuilder.create();
          alertDialog.show();
        }
      });
    }
  }

  // Returns the URI path to the Bitmap displayed in specified ImageView
  public Uri getLocalBitmapUri(ImageView imageView) {
    // Extract Bitmap from ImageView drawable
    Drawable drawable = imageView.getDrawable();
    Bitmap bmp = null;
    // Only bitmap drawables can be saved; any other drawable gives null.
    if (drawable instanceof BitmapDrawable){
      bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    } else {
      return null;
    }
    // Store image to default external storage directory
    Uri bmpUri = null;
    try {
      // The current time in milliseconds in the name gives a new file in the public Downloads
      // folder on each share.
      File file =  new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + "share_image_" + System.currentTimeMillis() + ".png");
      // Creates the Downloads folder if it is missing, so opening the stream does not fail for
      // that reason.
      file.getParentFile().mkdirs();
      FileOutputStream out = new FileOutputStream(file);
      // PNG is lossless, so the quality value 90 has no effect.
      bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
      out.close();
      // A plain file URI to the written PNG, or null when writing threw an IOException.
      bmpUri = Uri.fromFile(file);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return bmpUri;
  }

  public void showContact(View v) {
    Intent intent = new Intent(this, ContactActivity.class);
    intent.putExtra(SELECTED_FLAT_KEY, flat.id);

    if (v.getTag().equals("1")) {
      mTracker.send(new HitBuilders.EventBuilder()
              .setCategory("clic")
              .setAction("peticion informacion")
              .setLabel("toolbar")
              .setValue(1)
              .build());
    } else if (v.getTag().equals("2")) {
      mTracker.send(new HitBuilders.EventBuilder()
              .setCategory("clic")
              .setAction("peticion informacion")
              .setLabel("ficha top")
              .setValue(1)
              .build());
    } else {
      mTracker.send(new HitBuilders.EventBuilder()
              .setCategory("clic")
              .setAction("peticion informacion")
              .setLabel("ficha down")
              .setValue(1)
              .build());
    }
    startActivity(intent);
  }

  /**
   * px = dp × densityDpi / 160, e.g. 20 dp at 320 dpi gives 40 px.
   */
  public static float convertDpToPixel(float dp,Context context){
    Resources resources = context.getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    float px = dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    return px;
  }

  /**
   * The inverse of convertDpToPixel, e.g. 40 px at 320 dpi gives 20 dp.
   */
  public static float convertPixelsToDp(float px,Context context){
    Resources resources = context.getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    float dp = px / ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    return dp;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      // Code 7 is the image viewer; its result needs no handling, since onResume enables the
      // orientation listener again.
      case 7: {

        break;
      }
    }
  }

  @Override
  public void onBackPressed() {
    // List mode hands back the list with merged details and appended pages, plus start, so the
    // caller can go on paging from there.
    if (origin == 0) {
      Intent resultIntent = new Intent();
      resultIntent.putExtra(SELECTED_FLATS, flats);
      resultIntent.putExtra(START, start);

      setResult(Activity.RESULT_OK, resultIntent);
    }
    finish();
  }

  /**
   * Favorites need a stored user; without one a sign-in dialog is shown and nothing is sent.
   */
  public void setFav(View v) {
    SharedPreferences prefs = getBaseContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    Gson gson = new Gson();
    String storedHashMapString = prefs.getString("user", "");
    Type type = new TypeToken<HashMap<String, String>>(){}.getType();
    HashMap<String, String> user = gson.fromJson(storedHashMapString, type);

    if (user != null) {
      toggleFav(user);
    } else {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

      // set title
      alertDialogBuilder.setTitle(getString(R.string.init_session));

      // set dialog message
      alertDialogBuilder
              .setMessage(getString(R.string.init_session_message))
              .setCancelable(false)
              .setNegativeButton("OK",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                  dialog.cancel();
                }
              });

      // create alert dialog
      AlertDialog alertDialog = alertDialogBuilder.create();
      alertDialog.show();
    }
  }

  public void toggleFav(HashMap<String, String> user) {
    // Captured before the request so the reply flips this flat even if the arrows move on
    // meanwhile.
    final Flat favFlat = flat;
    // E.g. user id "7" and flat id "123" give "addfavs&id_user=7&id=123"; a flat already marked
    // "1" gets deletefavs instead.
    String endpoint = "addfavs&id_user=" + user.get("id") + "&id=" + flat.id;
    if (origin == 0) {
      // In list mode the current list entry decides between adding and removing.
      if (flats.get(selectedFlat).favorite.equals("1")) {
        endpoint = "deletefavs&id_user=" + user.get("id") + "&id=" + flat.id;
      }
    } else {
      if (flat.favorite.equals("1")) {
        endpoint = "deletefavs&id_user=" + user.get("id") + "&id=" + flat.id;
      }
    }
    final FlatDetailActivity activity = this;
    ConnectionsManager.get(endpoint, null, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // The server reply carries no new state, so the new favorite value is the flat's current
        // value flipped. favFlat was taken before the request so a later page change does not flip
        // the flat shown by then. In list mode it is the list entry itself, so the list keeps it.
        String message = getString(R.string.add_favorite);
        if (favFlat.favorite.equals("1")) {
          favFlat.favorite = "0";
          message = getString(R.string.remove_favorite);
        } else {
          favFlat.favorite = "1";
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        // set title
        alertDialogBuilder.setTitle(getString(R.string.perfect));

        // set dialog message
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton("OK",new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog,int id) {
                    dialog.cancel();
                  }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        // The icon follows flat, the flat shown when the reply arrives.
        if (flat.favorite.equals("1")) {
          assert (ImageButton) findViewById(R.id.fav_button) != null;
          ((ImageButton) findViewById(R.id.fav_button)).setImageResource(R.drawable.ic_favorite_red_600_24dp);
        } else {
          assert (ImageButton) findViewById(R.id.fav_button) != null;
          ((ImageButton) findViewById(R.id.fav_button)).setImageResource(R.drawable.ic_favorite_border_red_600_24dp);
        }
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
      }

      // A failed request leaves favorite and the icon as they were.
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
      }
    });
  }

  /**
   * Called after the user has moved the switch; the endpoint is chosen from the flat's alert state
   * before the change.
   */
  public void setFlatAlert(final Switch switchView) {
    SharedPreferences prefs = getBaseContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    Gson gson = new Gson();
    String storedHashMapString = prefs.getString("user", "");
    Type type = new TypeToken<HashMap<String, String>>(){}.getType();
    HashMap<String, String> user = gson.fromJson(storedHashMapString, type);

    if (user != null) {
      // E.g. user id "7" and flat id "123" give "addalerts&id_user=7&id=123"; an alert of "1" gets
      // deletealerts instead.
      String endpoint = "addalerts&id_user=" + user.get("id") + "&id=" + flat.id;
      if (flat.alert.equals("1")) {
        endpoint = "deletealerts&id_user=" + user.get("id") + "&id=" + flat.id;
      }
      final FlatDetailActivity activity = this;
      // Taken before the request, so that a later page change does not flip the flat shown by then.
      // In list mode it is the list entry itself, so the list keeps the new state.
      final Flat alertFlat = flat;
      ConnectionsManager.get(endpoint, null, new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
          AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

          // set title
          alertDialogBuilder.setTitle(getString(R.string.perfect));

          // set dialog message
          if (alertFlat.alert.equals("0")) {
            alertFlat.alert = "1";
          } else {
            alertFlat.alert = "0";
          }

          alertDialogBuilder
                  .setMessage(alertFlat.alert.equals("0") ? getString(R.string.remove_alerts) : getString(R.string.add_alerts))
                  .setCancelable(false)
                  .setNegativeButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                      dialog.cancel();
                    }
                  });

          // create alert dialog
          AlertDialog alertDialog = alertDialogBuilder.create();
          alertDialog.show();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
          // The alert did not change, so the switch goes back to it, without asking again.
          switchView.setOnCheckedChangeListener(null);
          switchView.setChecked(flat.alert.equals("1"));
          switchView.setOnCheckedChangeListener(changeListener);
        }
      });
    } else {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

      // set title
      alertDialogBuilder.setTitle(getString(R.string.init_session));

      // set dialog message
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

      // Without a user the switch goes back to off, with its listener detached so this reset does
      // not call setFlatAlert again.
      switchView.setOnCheckedChangeListener(null);
      switchView.setChecked(false);
      switchView.setOnCheckedChangeListener(changeListener);
    }
  }
}
