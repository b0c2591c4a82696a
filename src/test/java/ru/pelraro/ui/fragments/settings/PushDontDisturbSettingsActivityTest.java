/*
 * Tests the do-not-disturb push setting, reached through the hub's notifications entry and then
 * the push settings screen. openFromHub does that navigation and is also used by the push filter
 * tests. The test toggles the mode switch and checks two things: the period list shows only while
 * the mode is on, and the choice survives into a new screen instance.
 */
package ru.pelraro.ui.fragments.settings;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.Switch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import park.exchange.client.app.R;
import ru.pelraro.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushDontDisturbSettingsActivityTest {
    @Rule
    public final ServerRule rule = new ServerRule();

    /**
     * Opens the entry with this key on the hub, then the entry on the screen it opened.
     */
    static Intent openFromHub(String key) {
        SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) hub.getFragmentManager().findFragmentById(android.R.id.content);
        // Clicking the preference starts the push settings screen; its intent is then replayed in
        // a real PushSettingsActivity.
        fragment.findPreference("notifications").performClick(fragment.getPreferenceScreen());
        PreferenceActivity push = Robolectric.buildActivity(PushSettingsActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        // Fails early unless push notifications start switched on.
        assertTrue(((SwitchPreference) push.findPreference("push")).isChecked());
        Preference entry = push.findPreference(key);
        entry.performClick(push.getPreferenceScreen());
        // The intent the entry started, for the caller to build that screen with.
        return shadowOf(push).getNextStartedActivity();
    }

    @Test
    public void switchTurnsTheModeOnAndIsKept() {
        rule.signedIn("anna@example.com");
        Intent intent = openFromHub("push_dont_disturb");
        PushDontDisturbSettingsActivity activity = Robolectric.buildActivity(PushDontDisturbSettingsActivity.class, intent).setup().get();
        Switch mode = (Switch) activity.findViewById(R.id.settings_switch);
        // The mode starts off, with its options list INVISIBLE rather than GONE.
        assertFalse(mode.isChecked());
        assertEquals(View.INVISIBLE, activity.getListView().getVisibility());

        mode.performClick();
        assertEquals(View.VISIBLE, activity.getListView().getVisibility());
        // Turning the mode on shows the options, with the period summary at "1 hour".
        assertEquals("1 hour", activity.findPreference("prefs_key_push_disturb_period").getSummary().toString());

        // A second instance built from the same intent reads the stored state: switch on, list
        // visible.
        PushDontDisturbSettingsActivity again = Robolectric.buildActivity(PushDontDisturbSettingsActivity.class, intent).setup().get();
        assertTrue(((Switch) again.findViewById(R.id.settings_switch)).isChecked());
        assertEquals(View.VISIBLE, again.getListView().getVisibility());
        ((Switch) again.findViewById(R.id.settings_switch)).performClick();
        assertEquals(View.INVISIBLE, again.getListView().getVisibility());
        // Turning the switch off also unchecks the stored mode preference.
        assertFalse(((SwitchPreference) again.findPreference("prefs_key_push_disturb_mode")).isChecked());
    }
}
