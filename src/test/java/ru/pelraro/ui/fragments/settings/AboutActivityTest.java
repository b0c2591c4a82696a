package ru.pelraro.ui.fragments.settings;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.config.ConfigHolder;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.config.dto.DTORawConfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutRowOfTheHubShowsTheAppNameAndVersion() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, Hub.tap("about")).setup().get();
        RecyclerView rows = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        TextView row = (TextView) rows.getChildAt(0);
        assertEquals("About the app", row.getText().toString());
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("about")).getDialog();
        assertEquals("Version 1.0", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void promotedRowIsStarredAndARecycledRowLosesTheStar() throws Exception {
        ConfigHolder holder = new ConfigHolder();
        holder.put(ConfigurationType.OMICRON, new DTORawConfiguration(new JSONObject().put("promo_setting", "filters")));
        ConfigProvider.from(RuntimeEnvironment.getApplication()).setConfiguration(holder);
        ListView list = Hub.list(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        ListAdapter adapter = list.getAdapter();

        View row = adapter.getView(Hub.positionOf(adapter, "filters"), null, list);
        assertEquals(View.VISIBLE, row.findViewWithTag("promo_shield").getVisibility());
        View recycled = adapter.getView(Hub.positionOf(adapter, "folders"), row, list);
        assertEquals(View.GONE, recycled.findViewWithTag("promo_shield").getVisibility());
        assertNull(recycled.getBackground());
    }
}
