package ru.pelraro.ui.fragments.settings;

import android.app.ListActivity;
import android.os.Bundle;

import ru.pelraro.logic.pushfilters.FilterAccessor;
import ru.pelraro.logic.pushfilters.PushFilter;

/**
 * The push filters of one type, from the intent's filters, each with a box that turns it on or off.
 */
public class PushFilterActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getCharSequenceExtra("extra_title"));
        FilterAccessor accessor = getIntent().getParcelableExtra("filters");
        PushFilter.Type type = null;
        for (PushFilter.Type candidate : PushFilter.Type.values()) {
            if (candidate.getKey().equals(getIntent().getStringExtra("extra_filter_type_key"))) {
                type = candidate;
            }
        }
        setListAdapter(new PushFilterAdapter(this, accessor.getFilters(type)));
    }
}
