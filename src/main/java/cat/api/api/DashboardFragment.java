/*
 * Shows a professional's dashboard: four counters and a card with one contacted entry, loaded from
 * the server for the user saved in shared preferences. onCreateView decodes the stored user, tints
 * the spinners and, if a user map was decoded, calls getProfessional, whose asynchronous handler
 * fills the views through the view field. The response also fills contactedFlatPros, which the
 * "see all" and phone click handlers read later. The hosting context must implement
 * OnFragmentInteractionListener, or onAttach throws.
 */
package cat.api.api;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import cat.api.api.connections.ConnectionsManager;
import cat.api.api.connections.JsonOnlyResponseHandler;
import cat.api.api.supportClasses.ContactedFlatPro;

import com.google.gson.Gson;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link DashboardFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link DashboardFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DashboardFragment extends Fragment {
    /**
     * Keys under which newInstance stores its two strings in the fragment's argument Bundle.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Kept as a field because the response handlers in getProfessional run after onCreateView has
     * returned and still need to reach the counters and the contact card.
     */
    public View view;
    /**
     * Null until a response whose resultado is "ok" arrives, then rebuilt on each such response;
     * goToContacteds and callPhone read it.
     */
    public ArrayList<ContactedFlatPro> contactedFlatPros;

    /**
     * Host set in onAttach and cleared in onDetach; onButtonPressed reports to it only while it is
     * set.
     */
    private OnFragmentInteractionListener mListener;

    public DashboardFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment DashboardFragment.
     */
    public static DashboardFragment newInstance(String param1, String param2) {
        // Passing the values through setArguments lets them survive the system recreating the
        // fragment with the empty constructor.
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_dashboard, container, false);

        // The user is saved as a JSON object string under the "user" key of the private
        // "MyPreferences" file.
        SharedPreferences sharedPreferences = getActivity().getBaseContext().getSharedPreferences("MyPreferences",
                getActivity().getBaseContext().MODE_PRIVATE);
        Gson gson = new Gson();
        String storedHashMapString = sharedPreferences.getString("user", "");
        // The anonymous TypeToken subclass keeps the generic type HashMap<String, String> at
        // runtime, which a plain class literal would lose to erasure.
        java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<HashMap<String, String>>() {}.getType();
        HashMap<String, String> user = gson.fromJson(storedHashMapString, type);

        ((ProgressBar) view.findViewById(R.id.progressBar)).getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.MULTIPLY);
        ((ProgressBar) view.findViewById(R.id.progressBar2)).getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.MULTIPLY);
        ((ProgressBar) view.findViewById(R.id.progressBar3)).getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.MULTIPLY);
        ((ProgressBar) view.findViewById(R.id.progressBar4)).getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.MULTIPLY);

        // The four spinners tinted white above are hidden only by the response handlers, so with
        // no user map no request is made and they stay on screen.
        if (user != null) {
            getProfessional(user);
        }

        // The click parameter shadows the view field inside these listeners; "see all" opens the
        // full list and the phone field dials the first contact.
        view.findViewById(R.id.seeAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { goToContacteds(view);
            }
        });

        view.findViewById(R.id.phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { callPhone(view);
            }
        });

        return view;
    }

    /**
     * Sends the user's id to the getinfoprofessional endpoint; for id "42" the request is
     * "getinfoprofessional&id_user=42". All results are handled in the callbacks below.
     */
    public void getProfessional(HashMap<String, String> user) {
        ConnectionsManager.get("getinfoprofessional&id_user=" + user.get("id"), null, new JsonOnlyResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                try {
                    // Only a resultado of "ok" fills the counters and the list; any other value
                    // skips straight to swapping spinners for counters.
                    if (responseBody.getString("resultado").equals("ok")) {

                        // A fresh list on every successful load keeps a reload from appending
                        // duplicates to the old entries.
                        contactedFlatPros = new ArrayList<>();

                        ((TextView) view.findViewById(R.id.publicados)).setText(responseBody.getString("publicados"));
                        ((TextView) view.findViewById(R.id.contactados)).setText(responseBody.getString("contactados"));
                        ((TextView) view.findViewById(R.id.visitados)).setText(responseBody.getString("visitados"));
                        ((TextView) view.findViewById(R.id.destacados)).setText(responseBody.getString("clicksdestacados"));

                        // contenido is an array whose first element is itself the array of
                        // objects; each object maps a key to one entry's fields, so
                        // [[{"7":{...},"9":{...}}]] yields two entries with keys "7" and "9".
                        JSONArray array = (JSONArray) responseBody.getJSONArray("contenido").get(0);

                        for (int a = 0; a < array.length(); a++) {
                            JSONObject object = array.getJSONObject(a);

                            Iterator<String> iter = object.keys();

                            while (iter.hasNext()) {
                                String key = iter.next();

                                // The key is passed first, and the fecha and hora fields are
                                // joined with a single space into one date string.
                                contactedFlatPros.add(new ContactedFlatPro(
                                        key,
                                        object.getJSONObject(key).getString("referencia"),
                                        object.getJSONObject(key).getString("usuario"),
                                        object.getJSONObject(key).getString("email"),
                                        object.getJSONObject(key).getString("telefono"),
                                        object.getJSONObject(key).getString("fecha") + " " + object.getJSONObject(key).getString("hora")
                                ));
                            }
                        }

                        // The card shows only the first entry and is hidden when the list is
                        // empty.
                        if (contactedFlatPros.size() > 0) {
                            ((TextView) view.findViewById(R.id.title)).setText(contactedFlatPros.get(0).title);
                            ((TextView) view.findViewById(R.id.name)).setText(contactedFlatPros.get(0).name);
                            ((TextView) view.findViewById(R.id.email)).setText(contactedFlatPros.get(0).email);
                            ((TextView) view.findViewById(R.id.phone)).setText(contactedFlatPros.get(0).phone);
                            ((TextView) view.findViewById(R.id.date)).setText(contactedFlatPros.get(0).date);
                            view.findViewById(R.id.contactView).setVisibility(View.VISIBLE);
                        } else {
                            view.findViewById(R.id.contactView).setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    // A missing field or wrong type aborts filling midway; counters already set
                    // keep their text and execution falls through to hiding the spinners.
                    e.printStackTrace();
                }

                // Runs after the "ok", non-"ok" and exception paths alike, replacing each spinner
                // with its counter.
                view.findViewById(R.id.progressBar).setVisibility(View.GONE);
                view.findViewById(R.id.publicados).setVisibility(View.VISIBLE);
                view.findViewById(R.id.progressBar2).setVisibility(View.GONE);
                view.findViewById(R.id.contactados).setVisibility(View.VISIBLE);
                view.findViewById(R.id.progressBar3).setVisibility(View.GONE);
                view.findViewById(R.id.visitados).setVisibility(View.VISIBLE);
                view.findViewById(R.id.progressBar4).setVisibility(View.GONE);
                view.findViewById(R.id.destacados).setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray responseBody) {
                // A top-level array reply carries no counter values, so only the spinners are
                // swapped out.
                view.findViewById(R.id.progressBar).setVisibility(View.GONE);
                view.findViewById(R.id.publicados).setVisibility(View.VISIBLE);
                view.findViewById(R.id.progressBar2).setVisibility(View.GONE);
                view.findViewById(R.id.contactados).setVisibility(View.VISIBLE);
                view.findViewById(R.id.progressBar3).setVisibility(View.GONE);
                view.findViewById(R.id.visitados).setVisibility(View.VISIBLE);
                view.findViewById(R.id.progressBar4).setVisibility(View.GONE);
                view.findViewById(R.id.destacados).setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                // On failure the counters are revealed with whatever text they already hold.
                view.findViewById(R.id.progressBar).setVisibility(View.GONE);
                view.findViewById(R.id.publicados).setVisibility(View.VISIBLE);
                view.findViewById(R.id.progressBar2).setVisibility(View.GONE);
                view.findViewById(R.id.contactados).setVisibility(View.VISIBLE);
                view.findViewById(R.id.progressBar3).setVisibility(View.GONE);
                view.findViewById(R.id.visitados).setVisibility(View.VISIBLE);
                view.findViewById(R.id.progressBar4).setVisibility(View.GONE);
                view.findViewById(R.id.destacados).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The list goes in through the Serializable overload of putExtra under
     * "cat.api.api.CONTACTED_FLATS"; before a successful load the extra is null.
     */
    public void goToContacteds(View view) {
        Intent intent = new Intent(getActivity(), ContactedFlatsProActivity.class);
        intent.putExtra("cat.api.api.CONTACTED_FLATS", contactedFlatPros);
        startActivity(intent);
    }

    public void callPhone(View view) {
        // The list is only set once the dashboard info has loaded
        if (contactedFlatPros != null && contactedFlatPros.size() > 0) {
            // ACTION_DIAL only opens the dialer with the number filled in and does not place the
            // call.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactedFlatPros.get(0).phone)));
        }
    }

    /**
     * Reports to the host through onDashboardCreated with an empty id, and only while a host is
     * attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onDashboardCreated("");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing at attach time surfaces a host that lacks the listener as soon as the fragment
        // is added.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference after detach keeps onButtonPressed from calling a host that no
        // longer holds this fragment.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onDashboardCreated(String id);
    }
}
