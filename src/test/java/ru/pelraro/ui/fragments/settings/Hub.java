package ru.pelraro.ui.fragments.settings;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The settings hub's rows as a test reaches them.
 */
class Hub {
    static ListView list(SettingsActivity hub) {
        PreferenceFragment fragment = (PreferenceFragment) hub.getFragmentManager().findFragmentById(android.R.id.content);
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    static int positionOf(ListAdapter adapter, String key) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Opens the hub, taps the row and gives the screen it starts.
     */
    static Intent tap(String key) {
        SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = list(hub);
        int row = positionOf(list.getAdapter(), key);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(hub).getNextStartedActivity();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
