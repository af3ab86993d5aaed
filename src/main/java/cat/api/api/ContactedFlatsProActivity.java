/*
 * Shows the contacts passed in the intent as a list that fills the whole screen, with one
 * contacted_item row per contact giving its flat title, name, email, phone and date. A missing
 * extra gives an empty list rather than a failure, so the screen can open before there is anything
 * to hand over.
 */
package cat.api.api;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cat.api.api.supportClasses.ContactedFlatPro;

import java.util.ArrayList;

/**
 * Lists the contact requests that the dashboard hands over under CONTACTED_FLATS; none until the
 * dashboard's load has answered.
 */
public class ContactedFlatsProActivity extends AppCompatActivity {
    public static final String CONTACTED_FLATS = "cat.api.api.CONTACTED_FLATS";

    @Override @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra comes back as a Serializable and is cast without a check, hence the suppressed
        // warning; ContactedFlatPro being Serializable is what lets the list make the trip.
        ArrayList<ContactedFlatPro> contacts = (ArrayList<ContactedFlatPro>) getIntent().getSerializableExtra(CONTACTED_FLATS);
        // Without the extra the cast yields null, and an empty list keeps the adapter from failing
        // on it.
        if (contacts == null) {
            contacts = new ArrayList<ContactedFlatPro>();
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<ContactedFlatPro>(this, R.layout.contacted_item, contacts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled: a reused view keeps its inflated layout and only its five
                // texts are overwritten, so every field must be set on each call or an old
                // contact's text would remain.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.contacted_item, parent, false);
                }
                ContactedFlatPro contact = getItem(position);
                ((TextView) convertView.findViewById(R.id.title)).setText(contact.title);
                ((TextView) convertView.findViewById(R.id.name)).setText(contact.name);
                ((TextView) convertView.findViewById(R.id.email)).setText(contact.email);
                ((TextView) convertView.findViewById(R.id.phone)).setText(contact.phone);
                ((TextView) convertView.findViewById(R.id.date)).setText(contact.date);
                return convertView;
            }
        });
        // The ListView itself is the content view, so it ends up as the first child of
        // android.R.id.content.
        setContentView(listView);
    }
}
