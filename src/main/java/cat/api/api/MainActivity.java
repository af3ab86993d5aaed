/*
 * Hosts the app's screens as fragments swapped into one content frame, chosen from a navigation
 * drawer, and keeps the signed-in user in the MyPreferences preferences under "user" as JSON.
 * Sign-in runs from a dialog through the API. On success the stored user decides the drawer's
 * entries and what the pro button does, and followLogin refreshes the search form or brings it
 * back. Failed calls end in a shared error dialog. Permission results are passed down to the
 * search form, and the fragments' creation callbacks do nothing here.
 */
package cat.api.api;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cat.api.api.connections.ConnectionsManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: its content_frame shows the search form and, from the drawer, the last searches,
 * the saved searches and, for a professional, the dashboard. The drawer's button signs in or out.
 */
public class MainActivity extends AppCompatActivity implements MainFragment.OnFragmentInteractionListener,
        LastSearchesFragment.OnFragmentInteractionListener, FavSearchesFragment.OnFragmentInteractionListener,
        DashboardFragment.OnFragmentInteractionListener {

    public Button loginButton;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    ListView drawerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        loginButton = (Button) findViewById(R.id.login_button);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the action bar's home button to the drawer; both description strings are
        // the app name.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's titles, so it matches showScreen's numbering
                // only because updateDrawerMenu lists the entries in that same order.
                showScreen(position);
                drawerLayout.closeDrawers();
            }
        });
        // Starts with the signed-out entries; the dashboard entry appears only after a later call
        // with a professional user.
        updateDrawerMenu(null);

        // On a recreation the fragment manager restores the frame's fragment itself, so only a
        // fresh start puts the search form in.
        if (savedInstanceState == null) {
            showScreen(0);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after creation lets the toggle's icon match the drawer's restored open or closed
        // state.
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button to open or close the drawer; any other item falls
        // through to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Puts the screen of a drawer entry (0 search, 1 last searches, 2 saved searches, 3 dashboard)
     * in content_frame, with the entry's title in the action bar.
     */
    public void showScreen(int position) {
        // Any position past 2 gives the dashboard, but the title lookup below still needs the
        // position to be one of the drawer adapter's entries.
        Fragment fragment = position == 0 ? new MainFragment() : position == 1 ? new LastSearchesFragment()
                : position == 2 ? new FavSearchesFragment() : new DashboardFragment();
        // replace drops whatever content_frame held; the commit runs asynchronously, so
        // findFragmentById sees the new fragment only once the transaction has run.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        getSupportActionBar().setTitle((String) drawerList.getAdapter().getItem(position));
    }

    /**
     * Rebuilds the drawer's entries for the signed-in user, or for no one when user is null; only
     * a professional gets the dashboard.
     */
    public void updateDrawerMenu(HashMap<String, String> user) {
        List<String> titles = new ArrayList<String>(Arrays.asList(getString(R.string.search),
                getString(R.string.your_last_searches), getString(R.string.fav_searches)));
        // The stored map must carry "professional"; only the exact string "1" adds the dashboard,
        // so a user with "0" keeps three entries.
        if (user != null && user.get("professional").equals("1")) {
            titles.add(getString(R.string.title_activity_dashboard));
        }
        // A new adapter on each call, so the entries are rebuilt rather than appended.
        drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    public HashMap<String, String> getStoredUser() {
        // Parses the JSON that signIn stores back into a string map; loginClick and proAccess read
        // a null result as no one signed in.
        String json = getSharedPreferences("MyPreferences", MODE_PRIVATE).getString("user", "");
        return new Gson().fromJson(json, new TypeToken<HashMap<String, String>>(){}.getType());
    }

    /**
     * The drawer's button: signed out it opens sign-in; signed in it signs out.
     */
    public void loginClick(View v) {
        if (getStoredUser() == null) {
            showLogin();
        } else {
            // commit writes synchronously, so the removal is already stored when followLogin
            // refreshes the screens.
            getSharedPreferences("MyPreferences", MODE_PRIVATE).edit().remove("user").commit();
            followLogin();
        }
    }

    /**
     * The form's pro button: the dashboard for a professional, sign-in for anyone else.
     */
    public void proAccess(View v) {
        HashMap<String, String> user = getStoredUser();
        // Same professional rule as updateDrawerMenu, so the dashboard opens only for a user with
        // "1".
        if (user != null && user.get("professional").equals("1")) {
            showScreen(3);
        } else {
            showLogin();
        }
    }

    /**
     * Forwards a click declared in the form's layout; the cast needs a MainFragment to be in
     * content_frame at that moment.
     */
    public void goToLastSearches(View v) {
        ((MainFragment) getFragmentManager().findFragmentById(R.id.content_frame)).goToLastSearches(v);
    }

    public void showLogin() {
        // Inflated with no parent because the dialog takes the view; it is final so that the OK
        // listener can read its fields.
        final View form = getLayoutInflater().inflate(R.layout.dialog_login, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.access_account));
        alertDialogBuilder
                .setView(form)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The fields are read when OK is pressed, not when the dialog opens;
                        // Cancel has no listener and only dismisses.
                        signIn(((EditText) form.findViewById(R.id.loginEmail)).getText().toString(),
                                ((EditText) form.findViewById(R.id.loginPassword)).getText().toString());
                    }
                });
        alertDialogBuilder.create().show();
    }

    /**
     * Stores the user that the API answers under "user", as JSON, as its readers parse it.
     */
    public void signIn(String email, String password) {
        // Email and password are URI-encoded so that characters such as & or = inside them cannot
        // split the query string.
        ConnectionsManager.get("login&email=" + Uri.encode(email) + "&password=" + Uri.encode(password), null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // getString throws when "resultado" is missing; that lands in the catch and
                    // then in showError, as any answer other than "ok" does.
                    if (response.getString("resultado").equals("ok")) {
                        SharedPreferences.Editor editor = getSharedPreferences("MyPreferences", MODE_PRIVATE).edit();
                        // Only the first element of "contenido" is kept, as its JSON text, which
                        // is the shape getStoredUser parses.
                        editor.putString("user", response.getJSONArray("contenido").get(0).toString());
                        // Committed before followLogin so that the stored user is in place when
                        // the screens read it.
                        editor.commit();
                        followLogin();
                        // Returning here skips the error dialog that every other path of this
                        // handler reaches.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showError();
            }
        });
    }

    /**
     * After a sign-in or sign-out: the form shows the new state (checkLogin), and is shown if
     * another screen is.
     */
    public void followLogin() {
        // The login button sits in the drawer, so the drawer is closed before the screens update.
        drawerLayout.closeDrawers();
        Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);
        // Only a search form already on screen refreshes itself; any other screen, such as the
        // dashboard after a sign-out, is replaced by a new search form.
        if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).checkLogin();
        } else {
            showScreen(0);
        }
    }

    public void showError() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.error_title));
        alertDialogBuilder
                .setMessage(getString(R.string.error_message))
                .setCancelable(false)
                .setNegativeButton("OK", null);
        // Not cancelable, so only OK dismisses the dialog, and its null listener does nothing
        // more.
        alertDialogBuilder.create().show();
    }

    /**
     * The form asks for the location permission through this activity, so the answer goes on to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);
        // Only the search form receives the result; if another screen has taken its place, the
        // answer goes nowhere.
        if (fragment instanceof MainFragment) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * These four callbacks are required by the fragments' listener interfaces but need no action
     * in this activity.
     */
    @Override
    public void onMainCreated(int position) {
    }

    @Override
    public void onLastSearchesCreated(String id) {
    }

    @Override
    public void onFavSearchesCreated(String id) {
    }

    @Override
    public void onDashboardCreated(String id) {
    }
}
