package ru.pelraro.ui.fragments.utils;

import android.app.Activity;
import android.view.View;

/**
 * The toolbar's navigation button: it goes back, as the back key does.
 */
public class NavigationBackListener implements View.OnClickListener {

    private final Activity activity;

    public NavigationBackListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
