package ru.pelraro.ui.settings;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import park.exchange.client.app.R;

/**
 * The account chooser's parts that other account screens share.
 */
public class ChooseAccountActivity {
    private ChooseAccountActivity() {
    }

    /**
     * A hint row under an account list: the label, with the icon before it unless iconResId is 0.
     */
    public static View createFooterView(Activity activity, String label, int iconResId) {
        TextView footer = (TextView) activity.getLayoutInflater().inflate(R.layout.account_list_footer, null, false);
        footer.setText(label);
        footer.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        return footer;
    }
}
