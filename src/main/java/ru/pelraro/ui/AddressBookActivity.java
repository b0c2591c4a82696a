/*
 * Fills a list from the address book source and returns the picked contact to the caller. rows is
 * shared between the adapter and the click listener, so a tapped position indexes the same row
 * that was shown. Until the permission is granted the list stays empty and its empty view is
 * shown.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import park.exchange.client.app.R;
import ru.pelraro.data.contact.Contact;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.ui.fragments.AddressBookSourceFactory;

/**
 * The phone's contacts that have an address. Picking one returns RESULT_OK with its address in
 * "contact_email" and its name in "contact_display_name"; without the contacts permission it is
 * asked for first.
 */
public class AddressBookActivity extends BaseMailActivity {

    /**
     * The adapter's data; the click listener reads the row at the tapped position.
     */
    private final List<Map<String, String>> rows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address_book);
        setTitle(R.string.address_book);
        ListView list = (ListView) findViewById(R.id.listView);
        list.setEmptyView(findViewById(R.id.empty));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both extras come from the same row, under the same keys that showContacts
                // stored.
                setResult(Activity.RESULT_OK, new Intent()
                        .putExtra("contact_email", rows.get(position).get("contact_email"))
                        .putExtra("contact_display_name", rows.get(position).get("contact_display_name")));
                finish();
            }
        });
        // When the permission must be requested, nothing loads now; onRequestPermissionsResult
        // loads the list later.
        if (Permission.READ_CONTACTS.shouldBeRequested(this)) {
            Permission.READ_CONTACTS.request(this, RequestCode.GET_CONTACTS_PERMISSION);
        } else {
            showContacts();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission state is checked again instead of reading grantResults or requestCode;
        // after a denial the list stays empty.
        if (!Permission.READ_CONTACTS.shouldBeRequested(this)) {
            showContacts();
        }
    }

    /**
     * Each row shows the display name in text1 and the address in text2 of the two-line list item.
     */
    private void showContacts() {
        // Cleared so a second call does not duplicate rows.
        rows.clear();
        // The source is searched with an empty query.
        for (Contact contact : AddressBookSourceFactory.create(this).find("")) {
            Map<String, String> row = new HashMap<>();
            row.put("contact_email", contact.getEmail());
            row.put("contact_display_name", contact.getDisplayName());
            rows.add(row);
        }
        ((ListView) findViewById(R.id.listView)).setAdapter(new SimpleAdapter(this, rows,
                android.R.layout.simple_list_item_2, new String[]{"contact_display_name", "contact_email"},
                new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
