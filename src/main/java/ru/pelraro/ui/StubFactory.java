/*
 * An end step showing a bare Fragment under the app name's title, always shown and its own
 * successor.
 */
package ru.pelraro.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import park.exchange.client.app.R;

/**
 * The end of a chain: an empty step that is its own next one.
 */
public class StubFactory extends FragmentFactory {
    private static final long serialVersionUID = 3377208456210823512L;

    @Override
    protected Fragment createFragment() {
        return new Fragment();
    }

    @NonNull
    @Override
    FragmentFactory getNextFragmentFactory() {
        // Returning itself while shouldBeShown is true makes a resolve from here end at once on
        // this step.
        return this;
    }

    @Override
    public int getScreenTitleRes() {
        return R.string.app_name;
    }

    @Override
    public boolean isAddAccountShown() {
        return false;
    }

    @Override
    public boolean shouldBeShown(Context context) {
        return true;
    }
}
