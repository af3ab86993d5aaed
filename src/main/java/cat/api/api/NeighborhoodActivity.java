/*
 * Lists the neighborhoods passed in through the intent and forwards the chosen one, with the whole
 * search it received, to FlatActivity. onCreate copies the contract, type, province and city
 * labels and keys, plus the contract and type lists, from the extras into fields. initData then
 * binds the neighborhood list to the ListView. A tap records the position so the adapter paints
 * that row highlighted, then starts FlatActivity with the stored fields and the neighborhood's
 * name, id and filter.
 */
package cat.api.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cat.api.api.supportClasses.Neighborhood;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NeighborhoodActivity extends AppCompatActivity {

    NeighborhoodArrayAdapter adapter;
    ListView listView;
    /**
     * Position of the tapped row; -1 means no row is highlighted, since no position equals it.
     */
    int selectedNeighborhood = -1;


    /**
     * Extra keys with the same values as in LastSearchesFragment, so FlatActivity gets one set of
     * extras from either screen.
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

    public static final String SELECTED_CONTRACT_ARRAY = "cat.api.api.SELECTED_CONTRACT_ARRAY";
    public static final String SELECTED_TYPE_ARRAY = "cat.api.api.SELECTED_TYPE_ARRAY";
    public static final String SELECTED_CONTRACT_KEY_ARRAY = "cat.api.api.SELECTED_CONTRACT_KEY_ARRAY";
    public static final String SELECTED_TYPE_KEY_ARRAY = "cat.api.api.SELECTED_TYPE_KEY_ARRAY";

    public static final String NEIGHBORHOODS = "cat.api.api.NEIGHBORHOODS";

    /**
     * Copied from the incoming intent in onCreate and passed on unchanged with each tap.
     */
    String selectedContract;
    String selectedType;
    String selectedProvince;
    String selectedCity;
    String selectedContractKey;
    String selectedTypeKey;
    String selectedProvinceKey;
    String selectedCityKey;

    /**
     * Parallel label and key lists; onCreate replaces these empty starting lists with the extras,
     * or with null if an extra is absent.
     */
    public List<String> contractData = new ArrayList<String>();
    public List<String> contractDataKey = new ArrayList<String>();
    public List<String> typeData = new ArrayList<String>();
    public List<String> typeDataKey = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_neighborhood);

        Intent intent = getIntent();
        selectedContract = intent.getStringExtra(SELECTED_CONTRACT);
        selectedType =  intent.getStringExtra(SELECTED_TYPE);
        selectedProvince =  intent.getStringExtra(SELECTED_PROVINCE);
        selectedCity =  intent.getStringExtra(SELECTED_CITY);
        selectedContractKey =  intent.getStringExtra(SELECTED_CONTRACT_KEY);
        selectedTypeKey =  intent.getStringExtra(SELECTED_TYPE_KEY);
        selectedProvinceKey =  intent.getStringExtra(SELECTED_PROVINCE_KEY);
        selectedCityKey =  intent.getStringExtra(SELECTED_CITY_KEY);

        // Unchecked casts: each extra is expected to be a serializable list of strings, such as
        // the ArrayLists the fragment sends.
        contractData =  (List<String>) intent.getSerializableExtra(SELECTED_CONTRACT_ARRAY);
        contractDataKey =  (List<String>) intent.getSerializableExtra(SELECTED_CONTRACT_KEY_ARRAY);

        typeData =  (List<String>) intent.getSerializableExtra(SELECTED_TYPE_ARRAY);
        typeDataKey =  (List<String>) intent.getSerializableExtra(SELECTED_TYPE_KEY_ARRAY);

        // NEIGHBORHOODS must hold a serializable ArrayList of Neighborhood, which becomes the
        // adapter's backing list.
        ArrayList<Neighborhood> neighborhoods = (ArrayList<Neighborhood>)intent.getSerializableExtra(NEIGHBORHOODS);

        initData(neighborhoods);
    }

    /**
     * Must run after setContentView, because it looks up the ListView in the inflated layout.
     */
    public void initData(ArrayList<Neighborhood> array) {
        adapter = new NeighborhoodArrayAdapter(this, android.R.layout.simple_list_item_1, array);

        listView = (ListView) findViewById(R.id.neighborhoodListView);
        assert listView != null;
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) { // Then you start a new
                // Activity passing information to the new Activity
                // by using extras by putExtra()

                    view.setBackgroundColor(getResources().getColor(R.color.yellowPrimary));
                // Colouring the tapped view gives immediate feedback, and storing the position
                // lets getView keep the highlight when rows are redrawn or recycled.
                selectedNeighborhood = position;


                Intent intent = new Intent(NeighborhoodActivity.this, FlatActivity.class);

                intent.putExtra(SELECTED_CONTRACT, selectedContract);
                intent.putExtra(SELECTED_TYPE, selectedType);
                intent.putExtra(SELECTED_PROVINCE, selectedProvince);
                intent.putExtra(SELECTED_CITY, selectedCity);
                intent.putExtra(SELECTED_CONTRACT_KEY, selectedContractKey);
                intent.putExtra(SELECTED_TYPE_KEY, selectedTypeKey);
                intent.putExtra(SELECTED_PROVINCE_KEY, selectedProvinceKey);
                intent.putExtra(SELECTED_CITY_KEY, selectedCityKey);


                // The name, id and filter all come from the same item; the filter is "&zona=" plus
                // the id, so id "12" gives "&zona=12".
                intent.putExtra(SELECTED_NEIGHBORHOOD_NAME, ((Neighborhood)parent.getAdapter().getItem(position)).name);
                intent.putExtra(SELECTED_NEIGHBORHOOD, ((Neighborhood)parent.getAdapter().getItem(position)).id);
                intent.putExtra(SELECTED_NEIGHBORHOOD_FILTER, "&zona=" + ((Neighborhood)parent.getAdapter().getItem(position)).id);

                // The cast needs the lists to be Serializable, as the ones read in onCreate were.
                intent.putExtra(SELECTED_CONTRACT_ARRAY, (Serializable) contractData);
                intent.putExtra(SELECTED_CONTRACT_KEY_ARRAY, (Serializable) contractDataKey);
                intent.putExtra(SELECTED_TYPE_ARRAY, (Serializable) typeData);
                intent.putExtra(SELECTED_TYPE_KEY_ARRAY, (Serializable) typeDataKey);

                // Redraws every row so the previous highlight goes back to light gray and only the
                // new position stays yellow.
                adapter.notifyDataSetChanged();
                startActivity(intent);
            }
        });
    }

    /**
     * Holds a row's name and count views and is stored in the row's tag.
     */
    private static class ViewHolder {
        TextView name;
        TextView total;
    }

    private class NeighborhoodArrayAdapter extends ArrayAdapter<Neighborhood> {

        public NeighborhoodArrayAdapter(Context context, int resource, List<Neighborhood> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Neighborhood neighborhood = getItem(position);
            ViewHolder viewHolder; // view lookup cache stored in tag
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());

                convertView = inflater.inflate(R.layout.neighborhood_item, parent, false);
                viewHolder.name = (TextView) convertView.findViewById(R.id.neighborhoodName);
                viewHolder.total = (TextView) convertView.findViewById(R.id.neighborhoodTotal);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.name.setText(neighborhood.name);
            // If total is an int, converting it with String.valueOf keeps setText from reading it
            // as a string resource id.
            viewHolder.total.setText(String.valueOf(neighborhood.total));
            // Highlight the selected neighborhood
            if (position == selectedNeighborhood) {
                // Both branches set a colour because a recycled row keeps whatever background it
                // had at its old position.
                convertView.setBackgroundColor(getResources().getColor(R.color.yellowPrimary));
            } else {
                convertView.setBackgroundColor(getResources().getColor(R.color.lightGray));
            }
            return convertView;
        }
    }

}
