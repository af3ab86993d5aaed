package cat.api.api;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import cat.api.api.connections.ConnectionsManager;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Contact request for one flat, whose key comes under SELECTED_FLAT_KEY: name, email, phone and
 * message go to the API; success says so and closes, anything else shows the error and keeps the form.
 */
public class ContactActivity extends AppCompatActivity {
    /**
     * Callers put the flat's id under this key, for example "1001" for the first row of a Compra
     * search in Barcelona.
     */
    public static final String SELECTED_FLAT_KEY = "cat.api.api.SELECTED_FLAT_KEY";

    String flatKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        flatKey = getIntent().getStringExtra(SELECTED_FLAT_KEY);
    }

    public String field(int id) {
        // Encoded so that spaces, & or = in what was typed stay inside their own parameter: "600
        // 111 222" goes as "600%20111%20222".
        return Uri.encode(((EditText) findViewById(id)).getText().toString());
    }

    public void send(View v) {
        String endpoint = "contact&id=" + flatKey + "&name=" + field(R.id.contactName) + "&email=" + field(R.id.contactEmail)
                + "&phone=" + field(R.id.contactPhone) + "&message=" + field(R.id.contactMessage);
        ConnectionsManager.get(endpoint, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only "resultado" equal to "ok" counts as sent; optString gives "" for a missing
                // key, which counts as an error.
                answered(response.optString("resultado").equals("ok"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                answered(false);
            }
        });
    }

    /**
     * A sent request is confirmed and closes the form; anything else shows the error and keeps it.
     */
    public void answered(boolean sent) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(sent ? R.string.perfect : R.string.error_title));
        // Not cancelable, so back cannot skip the OK button, which is what closes the form on
        // success.
        alertDialogBuilder
                .setMessage(getString(sent ? R.string.contact_sent : R.string.error_message))
                .setCancelable(false)
                .setNegativeButton("OK", !sent ? null : new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        alertDialogBuilder.create().show();
    }
}
