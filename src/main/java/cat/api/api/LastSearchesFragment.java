/*
 * Shows the user's saved searches as a list and reopens one in FlatActivity when it is tapped.
 * onCreateView reads a JSON array of string maps from shared preferences and turns each map into a
 * LastSearch. It reverses the list and hands it to MyLastSearchesArrayAdapter, which builds a
 * title line and a description line for each row. The click listener set there copies the chosen
 * search's labels, keys and neighborhood into intent extras, along with fixed lists of contract
 * and type labels and keys. emptyState and mListView are set only in onCreateView, so any method
 * that uses them needs the view to exist first.
 */
package cat.api.api;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cat.api.api.dummy.DummyContent;
import cat.api.api.supportClasses.LastSearch;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */

public class LastSearchesFragment extends Fragment implements AbsListView.OnItemClickListener {

    /**
     * Intent extra keys with the same values as in NeighborhoodActivity, so both screens fill one
     * set of extras for FlatActivity. The *_KEY entries carry ids, and the plain entries carry
     * display text.
     */
    public static final String SELECTED_CONTRACT = "cat.api.api.SELECTED_CONTRACT";
    public static final String SELECTED_TYPE = "cat.api.api.SELECTED_TYPE";
    public static final String SELECTED_PROVINCE = "cat.api.api.SELECTED_PROVINCE";
    public static final String SELECTED_CITY = "cat.api.api.SELECTED_CITY";
    public static final String SELECTED_NEIGHBORHOOD = "cat.api.api.SELECTED_NEIGHBORHOOD";
    public static final String SELECTED_CONTRACT_KEY = "cat.api.api.SELECTED_CONTRACT_KEY";
    public static final String SELECTED_TYPE_KEY = "cat.api.api.SELECTED_TYPE_KEY";
    public static final String SELECTED_PROVINCE_KEY = "cat.api.api.SELECTED_PROVINCE_KEY";
    public static final String SELECTED_CITY_KEY = "cat.api.api.SELECTED_CITY_KEY";
    public static final String SELECTED_NEIGHBORHOOD_FILTER = "cat.api.api.SELECTED_NEIGHBORHOOD_FILTER";
    public static final String SELECTED_NEIGHBORHOOD_NAME = "cat.api.api.SELECTED_NEIGHBORHOOD_NAME";

    /**
     * Keys for the parallel label and id lists of contracts and types that are sent along with
     * each search.
     */
    public static final String SELECTED_CONTRACT_ARRAY = "cat.api.api.SELECTED_CONTRACT_ARRAY";
    public static final String SELECTED_TYPE_ARRAY = "cat.api.api.SELECTED_TYPE_ARRAY";
    public static final String SELECTED_CONTRACT_KEY_ARRAY = "cat.api.api.SELECTED_CONTRACT_KEY_ARRAY";
    public static final String SELECTED_TYPE_KEY_ARRAY = "cat.api.api.SELECTED_TYPE_KEY_ARRAY";

    public static final String NEIGHBORHOODS = "cat.api.api.NEIGHBORHOODS";

    private MyLastSearchesArrayAdapter mAdapter;
    /**
     * Assigned in onCreateView and null before it.
     */
    public TextView emptyState;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * The fragment's ListView/GridView.
     */
    private AbsListView mListView;


    private OnFragmentInteractionListener mListener;

    /**
     * Stores both strings in the arguments bundle so they survive when the framework recreates the
     * fragment.
     */
    public static LastSearchesFragment newInstance(String param1, String param2) {
        LastSearchesFragment fragment = new LastSearchesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public LastSearchesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Needs onCreateView to have run, since emptyState is null until then; the text stays visible
     * until hideEmptyState is called.
     */
    public void showEmptyState(String text ) {
        emptyState.setText(text);
        emptyState.setVisibility(View.VISIBLE);
    }

    public void hideEmptyState() {
        emptyState.setVisibility(View.GONE);

    }



    /**
     * Renders each LastSearch into a lastsearch_item row, reusing recycled views through the
     * ViewHolder kept in their tag.
     */
    private class MyLastSearchesArrayAdapter extends ArrayAdapter<LastSearch> {

        public MyLastSearchesArrayAdapter(Context context, int resource, List<LastSearch> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LastSearch lastSearch = getItem(position);
            ViewHolder viewHolder; // view lookup cache stored in tag
            // Inflation and the findViewById lookups happen only for a new row; a recycled row
            // already carries its holder in the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.lastsearch_item, parent, false);
                viewHolder.desc = (TextView) convertView.findViewById(R.id.lastsearchDesc);
                viewHolder.title = (TextView) convertView.findViewById(R.id.lastsearchTitle);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // A neighborhood is optional: null or empty text leaves neigh empty, and otherwise it
            // becomes "name, " so the title can place it before the city.
            String neigh = "";
            if (lastSearch.neighborhoodText!= null && !lastSearch.neighborhoodText.equals("")) {
                neigh = lastSearch.neighborhoodText + ", ";
            }

            // By default this is a range built from the display values, e.g. minPriceDisplay "500"
            // and maxPriceDisplay "900" give "500€ - 900€".
            String price = lastSearch.minPriceDisplay + "€ - " + lastSearch.maxPriceDisplay + "€";
            // Price bounds are stored as slider positions, not amounts, and the upper limit
            // depends on the operation key, as the price arrays do. Operations "2" and "3" top out
            // at "32" and every other operation at "21", so a 0-to-max search shows the "all
            // prices" text instead of a range. If the limits change wherever searches are saved,
            // both constants must change with them. The operation and price fields must be
            // non-null, or this throws.
            if (lastSearch.minPrice.equals("0") && lastSearch.maxPrice.equals(lastSearch.operation.equals("2") || lastSearch.operation.equals("3") ? "32" : "21")) {
                price = getString(R.string.all_prices);
            }

            // Sizes use the stored values directly; exactly "0" to "600" counts as unrestricted
            // and shows the all-sizes text, while anything else shows e.g. "50m2 - 120m2".
            // minMeters must be non-null, or the equals call throws.
            String meters = lastSearch.minMeters + "m2 - " + lastSearch.maxMeters + "m2";
            if (lastSearch.minMeters.equals("0") && lastSearch.maxMeters.equals("600")) {
                meters = getString(R.string.all_sizes);
            }
            // The title reads operation, type, neighborhood, city and province, joined by the
            // localized de and a words; with no neighborhood, neigh is empty and the city follows
            // directly.
            viewHolder.title.setText(lastSearch.operationText + " " + getString(R.string.de) + " " + lastSearch.typeText + " " + getString(R.string.a) + " " + neigh + lastSearch.cityText + ", " + lastSearch.provinceText);
            // The description joins every field with " - "; the neighborhood segment is added only
            // when neigh was set, so a row without one has no blank segment.
            viewHolder.desc.setText(lastSearch.operationText + " - " + lastSearch.typeText + " - " + (neigh.equals("") ? "" : lastSearch.neighborhoodText + " - ") + lastSearch.cityText + " - " + lastSearch.provinceText + " - " + price + " - " + meters);

            return convertView;
        }
    }

    /**
     * Caches a row's two TextViews so findViewById runs once for each inflated row.
     */
    private static class ViewHolder {
        TextView desc;
        TextView title;

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lastsearches, container, false);
        emptyState = (TextView) view.findViewById(R.id.emptyState);

        ArrayList<LastSearch> lastSearches = new ArrayList<LastSearch>();

        Context base = getActivity().getBaseContext();

        // Saved searches live under "last_searches" in the private "MyPreferences" file as a JSON
        // array of string-to-string maps; a missing entry defaults to the empty string.
        SharedPreferences prefs = base.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String storedHashMapString = prefs.getString("last_searches", "");
        Type type = new TypeToken<ArrayList<HashMap<String,String>>>(){}.getType();
        // Gson returns null for empty input, which is how the case of no stored searches reaches
        // the else branch below.
        ArrayList<HashMap<String, String>> lastSearch = gson.fromJson(storedHashMapString, type);

        if (lastSearch != null) {
            for (HashMap<String, String> auxSearch: lastSearch) {
                // Each field is read by name from the map, so a key missing from the JSON gives a
                // null field; the first four constructor arguments are fixed.
                lastSearches.add(new LastSearch(1, "", "", "", auxSearch.get("operation"), auxSearch.get("operationText"), auxSearch.get("type"), auxSearch.get("typeText"), auxSearch.get("province"), auxSearch.get("provinceText"), auxSearch.get("city"), auxSearch.get("cityText"), auxSearch.get("neighborhood"), auxSearch.get("neighborhoodText"), auxSearch.get("endpoint"), auxSearch.get("minPrice"), auxSearch.get("maxPrice"), auxSearch.get("minPriceDisplay"), auxSearch.get("maxPriceDisplay"), auxSearch.get("minMeters"), auxSearch.get("maxMeters")));
            }

            // Most recent searches first
            Collections.reverse(lastSearches);
        } else {
            // Shown only when nothing is stored; a stored but empty array leaves the list empty
            // without this text.
            showEmptyState(getString(R.string.no_searches));
        }



        // ArrayAdapter works on the lastSearches list itself, so the reversed order is the display
        // order.
        mAdapter = new MyLastSearchesArrayAdapter(getActivity().getBaseContext(), android.R.layout.simple_list_item_1, lastSearches);

        mListView = (AbsListView) view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);

        // Set OnItemClickListener so we can be notified on item clicks
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Rebuilds the whole search context for FlatActivity from the tapped row;
                // getItem(position) follows the displayed, reversed order.
                Intent intent = new Intent(getActivity(), FlatActivity.class);
                LastSearch lastSearch = mAdapter.getItem(position);
                intent.putExtra(SELECTED_CONTRACT, lastSearch.operationText);
                intent.putExtra(SELECTED_TYPE, lastSearch.typeText);
                intent.putExtra(SELECTED_PROVINCE, lastSearch.provinceText);
                intent.putExtra(SELECTED_CITY, lastSearch.cityText);
                intent.putExtra(SELECTED_CONTRACT_KEY, lastSearch.operation);
                intent.putExtra(SELECTED_TYPE_KEY, lastSearch.type);
                intent.putExtra(SELECTED_PROVINCE_KEY, lastSearch.province);
                intent.putExtra(SELECTED_CITY_KEY, lastSearch.city);

                // The neighborhood name and id are both sent even when they are null.
                intent.putExtra(SELECTED_NEIGHBORHOOD_NAME, lastSearch.neighborhoodText);
                intent.putExtra(SELECTED_NEIGHBORHOOD, lastSearch.neighborhood);

                // The filter depends on the name: with no neighborhood name it is empty, and
                // otherwise it is a query fragment such as "&zona=12" for neighborhood id "12".
                if (lastSearch.neighborhoodText == null) {
                    intent.putExtra(SELECTED_NEIGHBORHOOD_FILTER, "");
                } else {
                    intent.putExtra(SELECTED_NEIGHBORHOOD_FILTER, "&zona=" + lastSearch.neighborhood);
                }

                // cData and cDataKey are parallel, so the label at index i pairs with the key at
                // index i; for example, index 4 pairs "Lloguer temporada" with "7". Both lists
                // must keep the same order and length.
                ArrayList<String> cData = new ArrayList<String>();
                cData.add("Lloguer");
                cData.add("Compra");
                cData.add("Obra nova");
                cData.add("de Bancs i Caixes");
                cData.add("Lloguer temporada");

                ArrayList<String> cDataKey = new ArrayList<String>();
                cDataKey.add("1");
                cDataKey.add("2");
                cDataKey.add("3");
                cDataKey.add("4");
                cDataKey.add("7");

                // tData and tDataKey pair up the same way, with keys "1" to "9" in order.
                ArrayList<String> tData = new ArrayList<String>();
                tData.add("Pisos i cases");
                tData.add("Oficines");
                tData.add("Locals");
                tData.add("Garatges");
                tData.add("Edificis");
                tData.add("Terrenys");
                tData.add("Industrial");
                tData.add("Hotel");
                tData.add("Altres");

                ArrayList<String> tDataKey = new ArrayList<String>();
                tDataKey.add("1");
                tDataKey.add("2");
                tDataKey.add("3");
                tDataKey.add("4");
                tDataKey.add("5");
                tDataKey.add("6");
                tDataKey.add("7");
                tDataKey.add("8");
                tDataKey.add("9");

                // ArrayList is Serializable, so these lists travel as serializable extras and are
                // read back with getSerializableExtra, as NeighborhoodActivity does.
                intent.putExtra(SELECTED_CONTRACT_ARRAY, cData);
                intent.putExtra(SELECTED_CONTRACT_KEY_ARRAY, cDataKey);
                intent.putExtra(SELECTED_TYPE_ARRAY, tData);
                intent.putExtra(SELECTED_TYPE_KEY_ARRAY, tDataKey);



                startActivity(intent);
            }
        });



        return view;
    }

    /**
     * Fails fast with a ClassCastException naming the activity if it does not implement
     * OnFragmentInteractionListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops callbacks from reaching an activity the fragment has left.
        mListener = null;
    }

    /**
     * Reports the id found at the clicked position of DummyContent.ITEMS; this happens only while
     * attached, because mListener is null otherwise.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != mListener) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener.onLastSearchesCreated(DummyContent.ITEMS.get(position).id);
        }
    }

    /**
     * Sets the text of the list's empty view, if that view is a TextView.
     */
    public void setEmptyText(CharSequence emptyText) {
        // mListView is set in onCreateView, so this must be called after that.
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the id string of the clicked item.
         */
        public void onLastSearchesCreated(String id);
    }

}
