/*
 * Lists the signed-in user's saved searches, each row with a title, an alert switch and a delete
 * button. onCreateView decodes the stored user and calls getSearches, which clears the list, shows
 * the spinner and rebuilds mAdapter from the server reply. deleteSearch and toggleAlert each send
 * one request and then call getSearches again whatever the outcome, so the list is always redrawn
 * from server state. Rows carry their position as a tag, and both actions use it to look up the
 * search in mAdapter, so mAdapter must match the rows on screen. emptyState and progressBar are
 * found in onCreateView and shared by every load.
 */
package cat.api.api;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import cat.api.api.connections.ConnectionsManager;
import cat.api.api.connections.JsonOnlyResponseHandler;
import cat.api.api.dummy.DummyContent;
import cat.api.api.supportClasses.FavSearch;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class FavSearchesFragment extends Fragment implements AbsListView.OnItemClickListener {

    /**
     * Keys under which newInstance stores its two strings in the fragment's argument Bundle.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * One listener shared by every row's switch; it is created in onCreateView and attached to
     * each row in getView.
     */
    public CompoundButton.OnCheckedChangeListener listener;

    /**
     * Found in onCreateView, so showEmptyState, hideEmptyState and the progress helpers need that
     * method to have run first.
     */
    public TextView emptyState;
    public ProgressBar progressBar;

    /**
     * Host set in onAttach and cleared in onDetach; onItemClick forwards to it only while it is
     * set.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * The fragment's ListView/GridView.
     */
    private AbsListView mListView;

    /**
     * The Adapter which will be used to populate the ListView/GridView with
     * Views.
     */
    private ListAdapter mAdapter;

    /**
     * Passing the values through setArguments lets them survive the system recreating the fragment
     * with the empty constructor.
     */
    public static FavSearchesFragment newInstance(String param1, String param2) {
        FavSearchesFragment fragment = new FavSearchesFragment();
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
    public FavSearchesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was created with the bare constructor rather than
        // newInstance.
        if (getArguments() != null) {
            String mParam1 = getArguments().getString(ARG_PARAM1);
            String mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Fetches the saved searches for the user's id; for id "42" the request is
     * "getsearch&id_user=42". Every callback hides the spinner, and each one shows either the list
     * or a message.
     */
    public void getSearches(final HashMap<String, String> user) {
        hideEmptyState();
        showProgress();

        // Only the list view's adapter is cleared so old rows vanish during the request; mAdapter
        // keeps the old adapter until a reply with records replaces it.
        if (mAdapter != null) {
            mListView.setAdapter(null);
        }

        ConnectionsManager.get("getsearch&id_user=" + user.get("id"), null, new JsonOnlyResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                // An answer that comes after the screen was left is not shown.
                if (!isAdded()) return;
                ArrayList<FavSearch> favSearches = new ArrayList<FavSearch>();

                try {
                    // registros is the record count; zero shows the no-favorites message and
                    // leaves the list empty.
                    if (responseBody.getInt("registros") != 0) {
                        // contenido's first element is itself the array of objects, each mapping a
                        // search key to that search's titulo and alerta fields.
                        JSONArray array = (JSONArray) responseBody.getJSONArray("contenido").get(0);

                        for (int a = 0; a < array.length(); a++) {
                            JSONObject object = array.getJSONObject(a);

                            Iterator<String> iter = object.keys();

                            while (iter.hasNext()) {
                                String key = iter.next();

                                // An alerta of "0" turns the switch off and any other string turns
                                // it on, so {"12":{"titulo":"Flat","alerta":"1"}} becomes key "12"
                                // with the switch on; the last argument is true for every entry.
                                favSearches.add(new FavSearch(
                                        key,
                                        object.getJSONObject(key).getString("titulo"),
                                        !object.getJSONObject(key).getString("alerta").equals("0"),
                                        true
                                ));
                            }
                        }

                        // A new adapter is built on each load; its rows are inflated by
                        // FavSearchesArrayAdapter.getView from favsearches_item.
                        mAdapter = new FavSearchesArrayAdapter(getActivity().getBaseContext(), android.R.layout.simple_list_item_1, favSearches);
                        mListView.setAdapter(mAdapter);
                    } else {
                        // On this branch mAdapter is left as the previous adapter while the list
                        // shows nothing.
                        showEmptyState(getString(R.string.no_fav_search));
                    }

                } catch (JSONException e) {
                    // A missing field or wrong type replaces the list with the error message, and
                    // the spinner is still hidden below.
                    e.printStackTrace();
                    showEmptyState(getString(R.string.error_message));
                }

                hideProgress();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray responseBody) {
                // A top-level array reply is treated as having no saved searches.
                if (!isAdded()) return;
                hideProgress();
                showEmptyState(getString(R.string.no_fav_search));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                // Any failure reported with a JSON body shows the generic error message.
                if (!isAdded()) return;
                hideProgress();
                showEmptyState(getString(R.string.error_message));
            }
        });
    }

    /**
     * Sets the message before making the view visible, so the text shown always belongs to the
     * current load.
     */
    public void showEmptyState(String text) {
        emptyState.setText(text);
        emptyState.setVisibility(View.VISIBLE);
    }

    public void hideEmptyState() {
        emptyState.setVisibility(View.GONE);
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must contain a list with id android.R.id.list plus the emptyState and
        // progressBar views looked up below.
        View view = inflater.inflate(R.layout.fragment_favsearches, container, false);

        // Set the adapter
        mListView = (AbsListView) view.findViewById(android.R.id.list);
        ((AdapterView<ListAdapter>) mListView).setAdapter(mAdapter);

        // The switch's tag holds the row position set in getView; that position indexes mAdapter
        // in toggleAlert.
        listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                toggleAlert((Integer) buttonView.getTag());
            }
        };

        // Found before the user is decoded because getSearches and showEmptyState use them right
        // away.
        emptyState = (TextView) view.findViewById(R.id.emptyState);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // The user is saved as a JSON object string under the "user" key of the private
        // "MyPreferences" file; the TypeToken keeps the generic map type at runtime.
        SharedPreferences sharedPreferences = getActivity().getBaseContext().getSharedPreferences("MyPreferences",
                getActivity().getBaseContext().MODE_PRIVATE);
        Gson gson = new Gson();
        String storedHashMapString = sharedPreferences.getString("user", "");
        java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<HashMap<String, String>>() {}.getType();
        HashMap<String, String> user = gson.fromJson(storedHashMapString, type);

        // With no user map no request is sent, and a sign-in message is shown in place of the
        // list.
        if (user != null) {
            getSearches(user);
        } else {
            showEmptyState(getString(R.string.session_fav_search));
        }

        return view;

    }

    /**
     * selectedFlat is a row position looked up in mAdapter; for user "42" and search "12" the
     * request is "deletesearch&id_user=42&id_search=12".
     */
    public void deleteSearch(final int selectedFlat) {
        SharedPreferences sharedPreferences = getActivity().getBaseContext().getSharedPreferences("MyPreferences",
                getActivity().getBaseContext().MODE_PRIVATE);
        Gson gson = new Gson();
        String storedHashMapString = sharedPreferences.getString("user", "");
        java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<HashMap<String, String>>() {}.getType();
        // Declared final so the anonymous handler below can reuse it to reload the list.
        final HashMap<String, String> user = gson.fromJson(storedHashMapString, type);

        ConnectionsManager.get("deletesearch&id_user=" + user.get("id") + "&id_search=" + ((FavSearch) mAdapter.getItem(selectedFlat)).id, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                // Each handled reply reloads the list, so the deleted row disappears only once the
                // server has answered.
                getSearches(user);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray responseBody) {
                getSearches(user);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                getSearches(user);
            }
        });
    }

    /**
     * Sends the opposite of the item's stored switched value, not the switch's new position: a
     * stored true sends status=0 and a stored false sends status=1, e.g.
     * "activatesearchalerts&id_user=42&id_search=12&status=1".
     */
    public void toggleAlert(final int selectedFlat) {
        SharedPreferences sharedPreferences = getActivity().getBaseContext().getSharedPreferences("MyPreferences",
                getActivity().getBaseContext().MODE_PRIVATE);
        Gson gson = new Gson();
        String storedHashMapString = sharedPreferences.getString("user", "");
        java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<HashMap<String, String>>() {}.getType();
        final HashMap<String, String> user = gson.fromJson(storedHashMapString, type);

        String endpoint = "activatesearchalerts&id_user=" + user.get("id") + "&id_search=" + ((FavSearch) mAdapter.getItem(selectedFlat)).id + "&status=0";

        if (!((FavSearch) mAdapter.getItem(selectedFlat)).switched) {
            endpoint = "activatesearchalerts&id_user=" + user.get("id") + "&id_search=" + ((FavSearch) mAdapter.getItem(selectedFlat)).id + "&status=1";
        }

        // Each handled reply reloads the list, so the switches are redrawn from the state the
        // server reports.
        ConnectionsManager.get(endpoint, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                getSearches(user);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray responseBody) {
                getSearches(user);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                getSearches(user);
            }
        });
    }

    /**
     * The cast fails when the host does not implement the listener, and the rethrown exception
     * names the host in its message.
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
        // Dropping the reference after detach keeps onItemClick from calling a host that no longer
        // holds this fragment.
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Forwards the id found at the clicked position in DummyContent.ITEMS.
        if (null != mListener) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener.onFavSearchesCreated(DummyContent.ITEMS.get(position).id);
        }
    }

    /**
     * Sets the text of the list's empty view, if that view is a TextView.
     */
    public void setEmptyText(CharSequence emptyText) {
        // This is the list view's own empty view, separate from the emptyState TextView that
        // getSearches uses.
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
        void onFavSearchesCreated(String id);
    }

    /**
     * Stored as the row view's tag so a recycled row reuses its child views without looking them
     * up again.
     */
    private static class ViewHolder {
        TextView desc;
        Switch aSwitch;
        ImageButton deleteButton;
    }

    /**
     * Binds each FavSearch to a favsearches_item row, tagging the switch and the delete button
     * with the row position.
     */
    private class FavSearchesArrayAdapter extends ArrayAdapter<FavSearch> {

        public FavSearchesArrayAdapter(Context context, int resource, List<FavSearch> items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            FavSearch item = getItem(position);

            // A row is inflated and its delete listener attached only when no recycled view is
            // offered; recycled rows reuse the holder kept in their tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.favsearches_item, parent, false);
                viewHolder.desc = (TextView) convertView.findViewById(R.id.favsearchDesc);
                viewHolder.aSwitch = (Switch) convertView.findViewById(R.id.favsearchSwitch);
                viewHolder.deleteButton = (ImageButton) convertView.findViewById(R.id.deleteButton);
                viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read from the tag at click time, so a recycled row
                        // deletes the entry it currently shows.
                        final int selectedFlat = (Integer)view.getTag();

                        // The dialog cannot be dismissed by tapping outside it, so only OK or
                        // cancel closes it, and only OK deletes.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                        // set title
                        alertDialogBuilder.setTitle(getString(R.string.delete_fav_search_title));

                        // set dialog message
                        alertDialogBuilder
                                .setMessage(getString(R.string.delete_fav_search_info))
                                .setCancelable(false)
                                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        // if this button is clicked, close the
                                        // dialog and delete the search
                                        dialog.cancel();

                                        // Runs after the dialog is closed and sends the delete
                                        // request for the tagged position.
                                        deleteSearch(selectedFlat);
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        // if this button is clicked, just close
                                        // the dialog box and do nothing
                                        dialog.cancel();
                                    }
                                });

                        // create alert dialog
                        AlertDialog alertDialog = alertDialogBuilder.create();

                        // show it
                        alertDialog.show();
                    }
                });

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.desc.setText(item.desc);
            // Removing the listener before setChecked keeps binding a recycled row from firing
            // toggleAlert and sending a request; it is attached again right after.
            viewHolder.aSwitch.setOnCheckedChangeListener(null);
            viewHolder.aSwitch.setChecked(item.switched);
            viewHolder.aSwitch.setOnCheckedChangeListener(listener);
            // Tags are reset on every bind because a recycled row may now stand for a different
            // position.
            viewHolder.deleteButton.setTag(position);
            viewHolder.aSwitch.setTag(position);

            return convertView;
        }
    }
}
