/*
 * Lets the user edit a set of property search filters and hands them back to the calling screen as
 * an activity result. The caller supplies a FilterValues object plus contract and type label and
 * key lists as intent extras; onCreate reads the object, and initUI builds every spinner and
 * checkbox from it. onItemSelected and the checkbox listeners then write each change straight into
 * the shared filterValues field, and filter returns that same object with RESULT_OK. clearFilters
 * swaps in a fresh FilterValues and reruns initUI, so every widget is rebuilt from the object
 * rather than from its own earlier state.
 */
package cat.api.api;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import cat.api.api.supportClasses.FilterValues;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the spinner listener itself, so one onItemSelected method serves all eight spinners
 * and dispatches on the spinner's view id.
 */
public class FiltersActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Extra key used both for the FilterValues that arrives in the starting intent and for the one
     * put in the result intent, so the caller reads its answer under the same key it sent.
     */
    public static final String FILTER_VALUES = "cat.api.api.FILTER_VALUES";
    /**
     * Keys for the four lists the caller passes in: display labels and, at the same positions,
     * numeric keys held as strings that onItemSelected parses into contractType and flatType.
     */
    public static final String SELECTED_CONTRACT_ARRAY = "cat.api.api.SELECTED_CONTRACT_ARRAY";
    public static final String SELECTED_CONTRACT_KEY_ARRAY = "cat.api.api.SELECTED_CONTRACT_KEY_ARRAY";
    public static final String SELECTED_TYPE_ARRAY = "cat.api.api.SELECTED_TYPE_ARRAY";
    public static final String SELECTED_TYPE_KEY_ARRAY = "cat.api.api.SELECTED_TYPE_KEY_ARRAY";
    /**
     * The single filter state this screen edits; the listeners change it in place, clearFilters
     * replaces it, and filter returns it.
     */
    FilterValues filterValues;
    /**
     * Text of the current selections; the result carries only filterValues, so these strings never
     * reach the caller.
     */
    String selectedContract;
    String selectedType;
    String minPrice;
    String maxPrice;
    String minSize;
    String maxSize;
    String totalRooms;
    String totalBathrooms;
    /**
     * Replaced in initUI by the lists from the intent; each Key list must line up index for index
     * with its label list, because onItemSelected looks up a key by the selected spinner position.
     */
    public List<String> contractData = new ArrayList<String>();
    public List<String> contractDataKey = new ArrayList<String>();
    public List<String> typeData = new ArrayList<String>();
    public List<String> typeDataKey = new ArrayList<String>();
    Spinner contractSpinner;
    Spinner typeSpinner;
    Spinner minPriceSpinner;
    Spinner maxPriceSpinner;
    Spinner minSizeSpinner;
    Spinner maxSizeSpinner;
    Spinner roomsSpinner;
    Spinner bathroomsSpinner;
    /**
     * Set to false by the first contract spinner callback and never set back to true, so only that
     * first callback skips the price reset; a contract callback after clearFilters reruns initUI
     * takes the reset branch.
     */
    boolean firstTime = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filters);
        // Must run before initUI, which reads contractType, flatType and the other fields straight
        // from this object; a missing extra leaves it null and initUI throws on its first field
        // access.
        filterValues = (FilterValues) getIntent().getSerializableExtra(FILTER_VALUES);
        initUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu resource file.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.filters, menu);

        // Return true so that the menu is displayed in the Toolbar
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                break;
        }
        // The switch has only a default branch, so any menu item, not just the filter button,
        // returns the filters and finishes the activity before the superclass call.
        filter(null);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clicks on an item's action view go to that view rather than to onOptionsItemSelected, so
        // the filter button's action view gets its own listener; the menu resource must give
        // filter_button an action view, since getActionView is used without a null check.
        MenuItem filterMenuItem = menu.findItem(R.id.filter_button);
        filterMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter(null);
            }
        });
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Dispatches on the view id of the spinner that changed; for each spinner it stores the
        // chosen text in a field and the parsed value, or the position, in filterValues.
        switch (parent.getId()) {
            case R.id.contractSpinner:
                selectedContract = parent.getAdapter().getItem(position).toString();
                // The key at the same position as the chosen label is parsed, e.g. position 1
                // reads contractDataKey.get(1) and stores it as contractType.
                filterValues.contractType = Integer.parseInt(contractDataKey.get(position));
                // The first selection comes from initUI; only later changes reset the price spinners
                if (firstTime) {
                    firstTime = false;
                } else {
                    // Contract types 2 and 3 use the second pair of price arrays and every other
                    // type the first pair, the same rule initUI uses; switching lists means old
                    // price positions no longer apply, so both price spinners are reset.
                    int prices = (filterValues.contractType != 2 && filterValues.contractType != 3) ? R.array.minPriceSpinner : R.array.minPriceSpinner2;
                    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, prices, android.R.layout.simple_spinner_dropdown_item);
                    minPriceSpinner.setAdapter(adapter);
                    minPriceSpinner.setOnItemSelectedListener(this);
                    filterValues.minSelectedPrice = 0;
                    // The default max value is 21 for the first list and 32 for the second; the
                    // selection below subtracts one, so contractType 2 selects index 31 of
                    // maxPriceSpinner2 and contractType 1 selects index 20 of maxPriceSpinner.
                    filterValues.maxSelectedPrice = (filterValues.contractType != 2 && filterValues.contractType != 3) ? 21 : 32;

                    // Only minSelectedPrice and maxSelectedPrice are set in this branch; in this
                    // class the numeric minPrice and maxPrice in filterValues change only when the
                    // price spinners' own callbacks run for their selections.
                    minPrice = adapter.getItem(filterValues.minSelectedPrice).toString();
                    minPriceSpinner.setSelection(filterValues.minSelectedPrice);

                    maxPriceSpinner = (Spinner) findViewById(R.id.priceMaxSpinner);
                    prices = (filterValues.contractType != 2 && filterValues.contractType != 3) ? R.array.maxPriceSpinner : R.array.maxPriceSpinner2;
                    adapter = ArrayAdapter.createFromResource(this, prices, android.R.layout.simple_spinner_dropdown_item);
                    maxPriceSpinner.setAdapter(adapter);
                    maxPriceSpinner.setOnItemSelectedListener(this);

                    maxPrice = adapter.getItem(filterValues.maxSelectedPrice - 1).toString();
                    maxPriceSpinner.setSelection(filterValues.maxSelectedPrice - 1);
                }
                break;

            case R.id.typeSpinner:
                selectedType = parent.getAdapter().getItem(position).toString();
                // Position 0 of the type list is the only choice that shows the flat options; any
                // other position clears every category and feature flag and hides their
                // checkboxes.
                filterValues.flatType = Integer.parseInt(typeDataKey.get(position));
                // This also runs for the selection restored by initUI, so flags brought in
                // together with a non-first type are cleared; flags stay set only while the first
                // type is chosen.
                if (position != 0) {
                    for (int i = 0; i < filterValues.flatCategory.length; i++) {
                        filterValues.flatCategory[i] = 0;
                    }
                    for (int i = 0; i < filterValues.flatFeature.length; i++) {
                        filterValues.flatFeature[i] = 0;
                    }
                    // Java assert statements run only when assertions are enabled, so they do not
                    // stop setChecked from being called on a missing view; unchecking also fires
                    // each box's listener, which writes the same 0 already stored above.
                    assert ((CheckBox) findViewById(R.id.checkBox)) != null;
                    ((CheckBox) findViewById(R.id.checkBox)).setChecked(false);
                    assert ((CheckBox) findViewById(R.id.checkBox2)) != null;
                    ((CheckBox) findViewById(R.id.checkBox2)).setChecked(false);
                    assert ((CheckBox) findViewById(R.id.checkBox3)) != null;
                    ((CheckBox) findViewById(R.id.checkBox3)).setChecked(false);
                    assert ((CheckBox) findViewById(R.id.checkBox4)) != null;
                    ((CheckBox) findViewById(R.id.checkBox4)).setChecked(false);
                    assert ((CheckBox) findViewById(R.id.checkBox5)) != null;
                    ((CheckBox) findViewById(R.id.checkBox5)).setChecked(false);
                    assert ((CheckBox) findViewById(R.id.checkBox6)) != null;
                    ((CheckBox) findViewById(R.id.checkBox6)).setChecked(false);
                    assert ((CheckBox) findViewById(R.id.checkBox7)) != null;
                    ((CheckBox) findViewById(R.id.checkBox7)).setChecked(false);
                    assert ((CheckBox) findViewById(R.id.checkBox8)) != null;
                    ((CheckBox) findViewById(R.id.checkBox8)).setChecked(false);
                    assert ((CheckBox) findViewById(R.id.checkBox9)) != null;
                    ((CheckBox) findViewById(R.id.checkBox9)).setChecked(false);
                    assert ((CheckBox) findViewById(R.id.checkBox10)) != null;
                    ((CheckBox) findViewById(R.id.checkBox10)).setChecked(false);
                    assert ((CheckBox) findViewById(R.id.checkBox11)) != null;
                    ((CheckBox) findViewById(R.id.checkBox11)).setChecked(false);
                    assert ((CheckBox) findViewById(R.id.checkBox12)) != null;
                    ((CheckBox) findViewById(R.id.checkBox12)).setChecked(false);
                    toggleFlatOptions(true);
                } else {
                    toggleFlatOptions(false);
                }
                break;

            case R.id.priceMinSpinner:
                // Price entries must parse as integers, as this case has no catch;
                // minSelectedPrice keeps the list position, which initUI later uses as an index.
                minPrice = parent.getAdapter().getItem(position).toString();
                // Filter values
                filterValues.minPrice = Integer.parseInt(minPrice);
                filterValues.minSelectedPrice = position;
                break;

            case R.id.priceMaxSpinner:
                maxPrice = parent.getAdapter().getItem(position).toString();
                // Filter values
                filterValues.maxPrice = Integer.parseInt(maxPrice);
                // Like the min price, the max price stores both the parsed value and the list
                // position.
                filterValues.maxSelectedPrice = position;
                break;

            case R.id.sizeMinSpinner:
                minSize = parent.getAdapter().getItem(position).toString();
                // The label entry, in either spelling, means no lower bound and stores 0 in both
                // fields; a numeric entry stores its value in both, e.g. an entry "50" gives
                // minMeter 50 and minSelectedMeter 50, since initUI matches size entries by value
                // rather than by position.
                if(minSize.equals("Mín") || minSize.equals("Min")) {
                    filterValues.minMeter = 0;
                    filterValues.minSelectedMeter = 0;
                } else {
                    try {
                        filterValues.minMeter = Integer.parseInt(minSize);
                        filterValues.minSelectedMeter = Integer.parseInt(minSize);
                    } catch (Exception e) {
                        filterValues.minMeter = 0;
                        filterValues.minSelectedMeter = position;
                    }
                }
                break;

            case R.id.sizeMaxSpinner:
                maxSize = parent.getAdapter().getItem(position).toString();
                // The max list is checked for the same label spellings; any other entry must parse
                // as an integer, because no catch surrounds this parse.
                if(maxSize.equals("Mín") || maxSize.equals("Min")) {
                    filterValues.maxMeter = 0;
                    filterValues.maxSelectedMeter = 0;
                } else {
                    filterValues.maxMeter = Integer.parseInt(maxSize);
                    filterValues.maxSelectedMeter = Integer.parseInt(maxSize);
                }
                break;

            case R.id.roomsSpinner:
                // A non-numeric entry makes parseInt throw, and the catch records 0 in both the
                // text and filterValues.rooms, which initUI maps back to position 7.
                try {
                    totalRooms = parent.getAdapter().getItem(position).toString();
                    filterValues.rooms = Integer.parseInt(totalRooms);
                } catch (Exception e) {
                    totalRooms = "0";
                    filterValues.rooms = Integer.parseInt(totalRooms);
                }
                break;

            case R.id.bathroomsSpinner:
                // Same rule as for rooms: a non-numeric entry stores 0, which initUI maps back to
                // position 2.
                try {
                    totalBathrooms = parent.getAdapter().getItem(position).toString();
                    filterValues.bathrooms = Integer.parseInt(totalBathrooms);
                } catch (Exception e) {
                    totalBathrooms = "0";
                    filterValues.bathrooms = Integer.parseInt(totalBathrooms);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * A true argument hides the flat options, and false shows them.
     */
    public void toggleFlatOptions(Boolean control) {
        // GONE also removes the views from layout, so the space they took collapses; the rooms and
        // bathrooms spinners are hidden along with the labels and the twelve checkboxes.
        int i = control ? View.GONE : View.VISIBLE;
        findViewById(R.id.textView15).setVisibility(i);
        findViewById(R.id.textView20).setVisibility(i);
        findViewById(R.id.textView24).setVisibility(i);
        findViewById(R.id.textView25).setVisibility(i);
        findViewById(R.id.checkBox).setVisibility(i);
        findViewById(R.id.checkBox2).setVisibility(i);
        findViewById(R.id.checkBox3).setVisibility(i);
        findViewById(R.id.checkBox4).setVisibility(i);
        findViewById(R.id.checkBox5).setVisibility(i);
        findViewById(R.id.checkBox6).setVisibility(i);
        findViewById(R.id.checkBox7).setVisibility(i);
        findViewById(R.id.checkBox8).setVisibility(i);
        findViewById(R.id.checkBox9).setVisibility(i);
        findViewById(R.id.checkBox10).setVisibility(i);
        findViewById(R.id.checkBox11).setVisibility(i);
        findViewById(R.id.checkBox12).setVisibility(i);
        findViewById(R.id.roomsSpinner).setVisibility(i);
        findViewById(R.id.bathroomsSpinner).setVisibility(i);
    }

    public void filter(View view) {
        Intent resultIntent = new Intent();
        // FilterValues travels as a Serializable extra, and the caller reads it back under
        // FILTER_VALUES.
        resultIntent.putExtra(FILTER_VALUES, filterValues);
        // The result is set before finish so that it is delivered to the caller together with
        // RESULT_OK.
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    public void clearFilters(View view) {
        // The existing checkbox listeners read the filterValues field when they fire, so after
        // this swap they write into the new object.
        filterValues = new FilterValues();
        // initUI reads maxSelectedPrice as an index into the max price list, so 21 selects entry
        // 21 when that entry is numeric and otherwise falls back to the last entry; initUI also
        // indexes contractType - 1 and flatType - 1, so the new object's defaults for those fields
        // must be at least 1.
        filterValues.maxSelectedPrice = 21;
        initUI();
    }

    public void initUI() {
        Intent intent = getIntent();
        // Unchecked casts: the extras must be serializable lists of strings, and each label list
        // must be as long as its key list for the lookups in onItemSelected.
        contractData = (List<String>) intent.getSerializableExtra(SELECTED_CONTRACT_ARRAY);
        contractDataKey = (List<String>) intent.getSerializableExtra(SELECTED_CONTRACT_KEY_ARRAY);
        typeData = (List<String>) intent.getSerializableExtra(SELECTED_TYPE_ARRAY);
        typeDataKey = (List<String>) intent.getSerializableExtra(SELECTED_TYPE_KEY_ARRAY);

        contractSpinner = (Spinner) findViewById(R.id.contractSpinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, contractData);
        contractSpinner.setAdapter(adapter);
        contractSpinner.setOnItemSelectedListener(this);
//        Contract type selector
        if (filterValues.contractType == 7) {
            selectedContract = adapter.getItem(4).toString();
            contractSpinner.setSelection(4);
        } else {
            selectedContract = adapter.getItem(filterValues.contractType - 1).toString();
            contractSpinner.setSelection(filterValues.contractType - 1);
        }

        typeSpinner = (Spinner) findViewById(R.id.typeSpinner);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, typeData);
        typeSpinner.setAdapter(adapter2);
        typeSpinner.setOnItemSelectedListener(this);
//        Flat type selector
        selectedType = adapter2.getItem(filterValues.flatType - 1).toString();
        typeSpinner.setSelection(filterValues.flatType - 1);

        // Price min spinner
        minPriceSpinner = (Spinner) findViewById(R.id.priceMinSpinner);
        // Picks the same price arrays as onItemSelected: the second pair for contract types 2 and
        // 3, the first pair for the rest.
        int prices = (filterValues.contractType != 2 && filterValues.contractType != 3) ? R.array.minPriceSpinner : R.array.minPriceSpinner2;
        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(this, prices, android.R.layout.simple_spinner_dropdown_item);
        minPriceSpinner.setAdapter(adapter3);

        // Selects the entry whose integer equals the entry at position minSelectedPrice, the last
        // match winning; a non-numeric entry throws, and the catch selects position 0, which a
        // later match in the loop still overrides.
        for (int i = 0; i < adapter3.getCount(); i++) {
            try {
                if (Integer.parseInt((String) adapter3.getItem(i)) == Integer.parseInt((String) adapter3.getItem(filterValues.minSelectedPrice))) {
                    minPrice = adapter3.getItem(i).toString();
                    minPriceSpinner.setSelection(i);
                }
            } catch (Exception e) {
                minPrice = "0";
                minPriceSpinner.setSelection(0);
            }
        }
        minPriceSpinner.setOnItemSelectedListener(this);

        // Price max spinner
        maxPriceSpinner = (Spinner) findViewById(R.id.priceMaxSpinner);
        prices = (filterValues.contractType != 2 && filterValues.contractType != 3) ? R.array.maxPriceSpinner : R.array.maxPriceSpinner2;
        ArrayAdapter<CharSequence> adapter4 = ArrayAdapter.createFromResource(this, prices, android.R.layout.simple_spinner_dropdown_item);
        maxPriceSpinner.setAdapter(adapter4);
        maxPriceSpinner.setOnItemSelectedListener(this);

        // Records whether any entry matched; with no match, or with maxSelectedPrice past the list
        // end, the catch or the check below selects the last entry.
        Boolean control=false;
        for (int i = 0; i < adapter4.getCount(); i++) {
            try {
                if (Integer.parseInt((String) adapter4.getItem(i)) == Integer.parseInt((String) adapter4.getItem(filterValues.maxSelectedPrice))) {
                    maxPrice = adapter4.getItem(i).toString();
                    maxPriceSpinner.setSelection(i);
                    control = true;
                }
            } catch (Exception e) {
                maxPrice = "4200";
                maxPriceSpinner.setSelection(adapter4.getCount()-1);
            }
        }
        // Falls back to the last entry of whichever max list is in use.
        if(!control){
            maxPrice = "4200";
            maxPriceSpinner.setSelection(adapter4.getCount()-1);
        }

        //Spinner surface min
        minSizeSpinner = (Spinner) findViewById(R.id.sizeMinSpinner);
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.minSizeSpinner, android.R.layout.simple_spinner_dropdown_item);
        minSizeSpinner.setAdapter(adapter1);
        minSizeSpinner.setOnItemSelectedListener(this);

        // minSelectedMeter holds a size value, not a position, so each numeric entry is compared
        // with it directly; each non-numeric entry resets the selection to 0, and the latest event
        // in list order decides the result.
        for (int i = 0; i < adapter1.getCount(); i++) {
            try {
                if (Integer.parseInt((String) adapter1.getItem(i)) == filterValues.minSelectedMeter) {
                    minSize = adapter1.getItem(i).toString();
                    minSizeSpinner.setSelection(i);
                }
            } catch (Exception e) {
                minSize = "0";
                minSizeSpinner.setSelection(0);
            }
        }

        //Spinner surface max
        maxSizeSpinner = (Spinner) findViewById(R.id.sizeMaxSpinner);
        adapter1 = ArrayAdapter.createFromResource(this, R.array.maxSizeSpinner, android.R.layout.simple_spinner_dropdown_item);
        maxSizeSpinner.setAdapter(adapter1);
        maxSizeSpinner.setOnItemSelectedListener(this);

        // Same search as for the min size, but an unmatched value falls back to the last entry of
        // the max list.
        control=false;
        for (int i = 0; i < adapter1.getCount(); i++) {
            try {
                if (Integer.parseInt((String) adapter1.getItem(i)) == filterValues.maxSelectedMeter) {
                    maxSize = adapter1.getItem(i).toString();
                    maxSizeSpinner.setSelection(i);
                    control=true;
                }
            } catch (Exception e) {
                maxSize = "600";
                maxSizeSpinner.setSelection(adapter1.getCount()-1);
            }
        }
        if(!control){
            maxSize = "600";
            maxSizeSpinner.setSelection(adapter1.getCount()-1);
        }

        //Spinner rooms
        roomsSpinner = (Spinner) findViewById(R.id.roomsSpinner);
        ArrayAdapter<CharSequence> adapter5 = ArrayAdapter.createFromResource(this, R.array.roomsSpinner, android.R.layout.simple_spinner_dropdown_item);
        roomsSpinner.setAdapter(adapter5);
        roomsSpinner.setOnItemSelectedListener(this);
        // rooms 0, stored when no number was chosen, selects position 7; otherwise rooms is
        // one-based, e.g. rooms 2 selects position 1.
        if (filterValues.rooms == 0) {
            roomsSpinner.setSelection(7);
            totalRooms = "0";
        } else {
            roomsSpinner.setSelection(filterValues.rooms - 1);
            totalRooms = adapter5.getItem(0).toString();
        }

        //Spinner bathrooms
        bathroomsSpinner = (Spinner) findViewById(R.id.bathroomsSpinner);
        adapter1 = ArrayAdapter.createFromResource(this, R.array.bathroomsSpinner, android.R.layout.simple_spinner_dropdown_item);
        bathroomsSpinner.setAdapter(adapter1);
        bathroomsSpinner.setOnItemSelectedListener(this);
        // bathrooms 0 selects position 2; otherwise the position is bathrooms - 1.
        if (filterValues.bathrooms == 0) {
            bathroomsSpinner.setSelection(2);
            totalBathrooms = "0";
        } else {
            bathroomsSpinner.setSelection(filterValues.bathrooms - 1);
            totalBathrooms = adapter1.getItem(0).toString();
        }

        // checkBox to checkBox4 mirror flatCategory[0] to [3] and checkBox5 to checkBox12 mirror
        // flatFeature[0] to [7]; only a stored 1 checks a box, and any other value unchecks it.
        if (filterValues.flatCategory[0] == 1) {
            assert ((CheckBox) findViewById(R.id.checkBox)) != null;
            ((CheckBox) findViewById(R.id.checkBox)).setChecked(true);
        } else {
            assert ((CheckBox) findViewById(R.id.checkBox)) != null;
            ((CheckBox) findViewById(R.id.checkBox)).setChecked(false);
        }

        if (filterValues.flatCategory[1] == 1) {
            assert ((CheckBox) findViewById(R.id.checkBox2)) != null;
            ((CheckBox) findViewById(R.id.checkBox2)).setChecked(true);
        } else {
            assert ((CheckBox) findViewById(R.id.checkBox2)) != null;
            ((CheckBox) findViewById(R.id.checkBox2)).setChecked(false);
        }

        if (filterValues.flatCategory[2] == 1) {
            assert ((CheckBox) findViewById(R.id.checkBox3)) != null;
            ((CheckBox) findViewById(R.id.checkBox3)).setChecked(true);
        } else {
            assert ((CheckBox) findViewById(R.id.checkBox3)) != null;
            ((CheckBox) findViewById(R.id.checkBox3)).setChecked(false);
        }

        if (filterValues.flatCategory[3] == 1) {
            assert ((CheckBox) findViewById(R.id.checkBox4)) != null;
            ((CheckBox) findViewById(R.id.checkBox4)).setChecked(true);
        } else {
            assert ((CheckBox) findViewById(R.id.checkBox4)) != null;
            ((CheckBox) findViewById(R.id.checkBox4)).setChecked(false);
        }

        if (filterValues.flatFeature[0] == 1) {
            assert ((CheckBox) findViewById(R.id.checkBox5)) != null;
            ((CheckBox) findViewById(R.id.checkBox5)).setChecked(true);
        } else {
            assert ((CheckBox) findViewById(R.id.checkBox5)) != null;
            ((CheckBox) findViewById(R.id.checkBox5)).setChecked(false);
        }

        if (filterValues.flatFeature[1] == 1) {
            assert ((CheckBox) findViewById(R.id.checkBox6)) != null;
            ((CheckBox) findViewById(R.id.checkBox6)).setChecked(true);
        } else {
            assert ((CheckBox) findViewById(R.id.checkBox6)) != null;
            ((CheckBox) findViewById(R.id.checkBox6)).setChecked(false);
        }

        if (filterValues.flatFeature[2] == 1) {
            assert ((CheckBox) findViewById(R.id.checkBox7)) != null;
            ((CheckBox) findViewById(R.id.checkBox7)).setChecked(true);
        } else {
            assert ((CheckBox) findViewById(R.id.checkBox7)) != null;
            ((CheckBox) findViewById(R.id.checkBox7)).setChecked(false);
        }

        if (filterValues.flatFeature[3] == 1) {
            assert ((CheckBox) findViewById(R.id.checkBox8)) != null;
            ((CheckBox) findViewById(R.id.checkBox8)).setChecked(true);
        } else {
            assert ((CheckBox) findViewById(R.id.checkBox8)) != null;
            ((CheckBox) findViewById(R.id.checkBox8)).setChecked(false);
        }

        if (filterValues.flatFeature[4] == 1) {
            assert ((CheckBox) findViewById(R.id.checkBox9)) != null;
            ((CheckBox) findViewById(R.id.checkBox9)).setChecked(true);
        } else {
            assert ((CheckBox) findViewById(R.id.checkBox9)) != null;
            ((CheckBox) findViewById(R.id.checkBox9)).setChecked(false);
        }

        if (filterValues.flatFeature[5] == 1) {
            assert ((CheckBox) findViewById(R.id.checkBox10)) != null;
            ((CheckBox) findViewById(R.id.checkBox10)).setChecked(true);
        } else {
            assert ((CheckBox) findViewById(R.id.checkBox10)) != null;
            ((CheckBox) findViewById(R.id.checkBox10)).setChecked(false);
        }

        if (filterValues.flatFeature[6] == 1) {
            assert ((CheckBox) findViewById(R.id.checkBox11)) != null;
            ((CheckBox) findViewById(R.id.checkBox11)).setChecked(true);
        } else {
            assert ((CheckBox) findViewById(R.id.checkBox11)) != null;
            ((CheckBox) findViewById(R.id.checkBox11)).setChecked(false);
        }

        if (filterValues.flatFeature[7] == 1) {
            assert ((CheckBox) findViewById(R.id.checkBox12)) != null;
            ((CheckBox) findViewById(R.id.checkBox12)).setChecked(true);
        } else {
            assert ((CheckBox) findViewById(R.id.checkBox12)) != null;
            ((CheckBox) findViewById(R.id.checkBox12)).setChecked(false);
        }

        // On the first run the boxes are restored above before any listener is attached, so
        // restoring does not write back; each listener stores 1 or 0 in the array slot its box
        // mirrors.
        assert ((CheckBox) findViewById(R.id.checkBox)) != null;
        ((CheckBox) findViewById(R.id.checkBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filterValues.flatCategory[0] = isChecked ? 1 : 0;
            }
        });
        assert ((CheckBox) findViewById(R.id.checkBox2)) != null;
        ((CheckBox) findViewById(R.id.checkBox2)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filterValues.flatCategory[1] = isChecked ? 1 : 0;
            }
        });
        assert ((CheckBox) findViewById(R.id.checkBox3)) != null;
        ((CheckBox) findViewById(R.id.checkBox3)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filterValues.flatCategory[2] = isChecked ? 1 : 0;
            }
        });
        assert ((CheckBox) findViewById(R.id.checkBox4)) != null;
        ((CheckBox) findViewById(R.id.checkBox4)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filterValues.flatCategory[3] = isChecked ? 1 : 0;
            }
        });

        assert ((CheckBox) findViewById(R.id.checkBox5)) != null;
        ((CheckBox) findViewById(R.id.checkBox5)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filterValues.flatFeature[0] = isChecked ? 1 : 0;
            }
        });
        assert ((CheckBox) findViewById(R.id.checkBox6)) != null;
        ((CheckBox) findViewById(R.id.checkBox6)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filterValues.flatFeature[1] = isChecked ? 1 : 0;
            }
        });
        assert ((CheckBox) findViewById(R.id.checkBox7)) != null;
        ((CheckBox) findViewById(R.id.checkBox7)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filterValues.flatFeature[2] = isChecked ? 1 : 0;
            }
        });
        assert ((CheckBox) findViewById(R.id.checkBox8)) != null;
        ((CheckBox) findViewById(R.id.checkBox8)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filterValues.flatFeature[3] = isChecked ? 1 : 0;
            }
        });
        assert ((CheckBox) findViewById(R.id.checkBox9)) != null;
        ((CheckBox) findViewById(R.id.checkBox9)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filterValues.flatFeature[4] = isChecked ? 1 : 0;
            }
        });
        assert ((CheckBox) findViewById(R.id.checkBox10)) != null;
        ((CheckBox) findViewById(R.id.checkBox10)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filterValues.flatFeature[5] = isChecked ? 1 : 0;
            }
        });
        assert ((CheckBox) findViewById(R.id.checkBox11)) != null;
        ((CheckBox) findViewById(R.id.checkBox11)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filterValues.flatFeature[6] = isChecked ? 1 : 0;
            }
        });
        assert ((CheckBox) findViewById(R.id.checkBox12)) != null;
        ((CheckBox) findViewById(R.id.checkBox12)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filterValues.flatFeature[7] = isChecked ? 1 : 0;
            }
        });
    }
}
