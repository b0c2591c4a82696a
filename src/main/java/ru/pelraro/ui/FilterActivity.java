/*
 * Looks up one filter by id among the named account's filters and fills three views with its
 * senders, one per line, its folder's name, and yes or no for marking read.
 */
package ru.pelraro.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import park.exchange.client.app.R;
import ru.pelraro.data.entities.Filter;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.logic.content.impl.CommonDataManager;

/**
 * One filter's details from the local table: its senders, its folder and whether it marks mail
 * read.
 */
public class FilterActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_details);
        // Without "filter_id" the id is -1; when no filter has the id, the views keep the layout's
        // text.
        long id = getIntent().getLongExtra("filter_id", -1);
        for (Filter filter : CommonDataManager.from(this).getFilters(getIntent().getStringExtra("account_name"))) {
            if (filter.getId() == id) {
                ((TextView) findViewById(R.id.filter_from)).setText(TextUtils.join("\n", filter.getFromEmails()));
                ((TextView) findViewById(R.id.folder)).setText(MailBoxFolder.getName(this, filter.getFolderId()));
                ((TextView) findViewById(R.id.mark_as_read)).setText(filter.isMarkAsRead() ? R.string.yes : R.string.no);
            }
        }
    }
}
