/*
 * Hosts PersonalDataProcessingFragment under a toolbar and tracks a view event once on creation.
 * The footer button opens the configured privacy-policy URL, or shows an error when nothing can
 * handle it. Cloud messages are shown through a launcher anchored on the snackbar anchor view.
 */
package ru.pelraro.ui.fragments.settings;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import java.util.LinkedHashMap;

import park.exchange.client.app.R;

import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.fragments.mailbox.CloudActivity;
import ru.pelraro.ui.fragments.mailbox.CloudDialogLauncher;
import ru.pelraro.ui.fragments.mailbox.CloudMessageBuilder;
import ru.pelraro.util.reporter.ErrorReporter;
import ru.pelraro.utils.safeutils.PackageQuery;

public class PersonalDataProcessingPrefActivity extends BaseMailActivity implements CloudActivity {

    @Analytics
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_data_processing_activity);
        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.personal_data_activity_title);
        setSupportActionBar(toolbar);
        final PersonalDataProcessingFragment personalDataProcessingFragment = new PersonalDataProcessingFragment();
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and adding it again would put a second copy in the container.
        if (savedInstanceState == null)
        getSupportFragmentManager()
                .beginTransaction()
                .add(android.support.design.R.id.container, personalDataProcessingFragment, "personal_data_processing_fragment_tag")
                .commit();
        // Runs the pending commit at once, so the fragment is attached before onCreate returns.
        getSupportFragmentManager().executePendingTransactions();
        //noinspection ConstantConditions
        final LinkedHashMap<String, String> p = new LinkedHashMap<>();
        // Casting to Object lets this instanceof check compile whatever the relation between the
        // two types. The view event is sent only when the activity is not a
        // DetachedAnalyticsContext.
        if (!((Object) this instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(this).trackEvent("UserOptOut_View", p);
        }
    }

    public void onPrivacySettingsClick(final View v) {
        final Intent privacyOnWeb = new Intent(Intent.ACTION_VIEW);
        privacyOnWeb.setData(Uri.parse(ConfigProvider.from(getContext()).getConfiguration().getPrivacyPolicyUrl()));

        // Resolving the intent first avoids startActivity throwing ActivityNotFoundException when
        // no installed app can open the URL. A null result shows the error message instead.
        final ComponentName componentName = (ComponentName) PackageQuery
                .from(getContext().getApplicationContext())
                .forIntent(privacyOnWeb)
                .resolveActivity(null)
                .getResult();

        if (componentName == null) {
            ErrorReporter.from(getContext())
                    .error()
                    .withMessage(getString(R.string.no_browser_to_open_link))
                    .show();
        }else {
            startActivity(privacyOnWeb);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // The toolbar's home button behaves like the back button.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean showMessage(CloudMessageBuilder message) {
        final View anchor = findViewById(R.id.snackbar_anchor);
        CloudDialogLauncher
                .from(anchor)
                .show(message);
        return true;
    }
}
