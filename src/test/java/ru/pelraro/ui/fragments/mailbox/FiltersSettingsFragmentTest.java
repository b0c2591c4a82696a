/*
 * Checks the filter list screen, reached from the settings hub, against filters held on a test
 * server. open starts the hub, fires its filters entry, builds the activity from the intent it
 * starts, and keeps its list view in the shared field. The tests check the loading dialog, the
 * reload on return, the up arrow, and deletion through a confirmation dialog. The deletion test
 * counts the server's list requests to prove the list reloads exactly once.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import mailserver.FilterRoutes;
import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.ui.dialogs.DeleteFilterDialog;
import ru.pelraro.ui.fragments.settings.FiltersSettingsActivity;
import ru.pelraro.ui.fragments.settings.SettingsActivity;
import ru.pelraro.uikit.dialog.LoadingDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FiltersSettingsFragmentTest {
    @Rule
    public final ServerRule rule = new ServerRule();

    /**
     * Set by open and read by senders and the tests, so open must run before either is used.
     */
    private ListView list;

    @Before
    public void setUp() {
        rule.signedIn("a@b.ru");
    }

    /**
     * Opens the filter list from the settings hub's "filters" entry.
     */
    private ActivityController<FiltersSettingsActivity> open() {
        // The hub's preference fragment sits in android.R.id.content. Calling the click listener
        // directly starts the intent that the test then picks up.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment hub = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference filters = hub.findPreference("filters");
        filters.getOnPreferenceClickListener().onPreferenceClick(filters);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // The controller is returned so a test can pause and resume the screen.
        ActivityController<FiltersSettingsActivity> controller = Robolectric.buildActivity(FiltersSettingsActivity.class, intent).setup();
        list = (ListView) controller.get().findViewById(R.id.listView);
        return controller;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Unlike the other polls, this one fails right away if the condition still does not hold
        // after about 10 s.
        assertTrue(condition.call());
    }

    /**
     * Builds a new row view for the position from the adapter and reads its sender text.
     */
    private String senders(int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.filter_from)).getText().toString();
    }

    @Test
    public void listShowsTheServersFiltersAndFollowsTheTable() throws Exception {
        FilterRoutes.addFilter(rule.server, "a@b.ru", 950L, "x@y.ru", "z@y.ru");
        ActivityController<FiltersSettingsActivity> screen = open();
        LoadingDialog spinner = (LoadingDialog) ShadowDialog.getLatestDialog();
        // The loading dialog is the latest dialog shown right after the screen starts.
        assertEquals("Loading filters…", spinner.getText().toString());

        waitFor(() -> list.getAdapter().getCount() == 1);
        // A filter's senders are joined with ", " in its row.
        assertEquals("x@y.ru, z@y.ru", senders(0));
        assertFalse(spinner.isShowing());

        // Back on the screen, the filters come again from the server; the table's change shows.
        FilterRoutes.addFilter(rule.server, "a@b.ru", 0L, "q@y.ru");
        // Resuming the screen reloads from the server, so the filter added meanwhile appears as
        // the second row.
        screen.pause().resume();
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("q@y.ru", senders(1));
    }

    @Test
    public void upArrowLeadsBackToTheHub() {
        FiltersSettingsActivity activity = open().get();
        ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.toolbar);
        // Clicks every ImageButton in the toolbar, which includes the up arrow, and expects the
        // screen to finish.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteRemovesTheFilterOnTheServerAndReloadsOnce() throws Exception {
        FilterRoutes.addFilter(rule.server, "a@b.ru", 950L, "x@y.ru");
        long other = FilterRoutes.addFilter(rule.server, "a@b.ru", 0L, "q@y.ru");
        FiltersSettingsActivity activity = open().get();
        waitFor(() -> list.getAdapter().getCount() == 2);

        list.getAdapter().getView(0, null, list).findViewById(R.id.filter_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DeleteFilterDialog confirm = (DeleteFilterDialog) activity.getSupportFragmentManager().findFragmentByTag("DeleteFilterDialog");
        AlertDialog dialog = (AlertDialog) confirm.getDialog();
        assertEquals("Delete this filter?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Server list requests before the delete. A single reload should raise this count by
        // exactly one.
        int lists = FilterRoutes.lists(rule.server);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> list.getAdapter().getCount() == 1);
        waitFor(() -> FilterRoutes.lists(rule.server) == lists + 1);
        // The extra sleep and idle give a second reload time to happen, so the next assertion
        // would catch it.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(lists + 1, FilterRoutes.lists(rule.server));
        assertEquals("Filter deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("q@y.ru", senders(0));
        assertEquals(Collections.singletonList(Arrays.asList("q@y.ru")),
                Arrays.asList(FilterRoutes.senders(rule.server, "a@b.ru").values().toArray()));

        // A filter the server no longer has is reported and stays in the list.
        FilterRoutes.removeFilter(rule.server, "a@b.ru", other);
        list.getAdapter().getView(0, null, list).findViewById(R.id.filter_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirm = (DeleteFilterDialog) activity.getSupportFragmentManager().findFragmentByTag("DeleteFilterDialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Could not delete the filter".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list.getAdapter().getCount());
    }
}
