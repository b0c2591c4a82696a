/*
 * Builds a one-list screen in code: a RecyclerView with a linear layout that holds the about
 * adapter, with this activity as its click listener. A click shows AboutDialog, which reads the
 * installed version name from the package manager and shows it in an alert with only an OK button.
 */
package ru.pelraro.ui.fragments.settings;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import park.exchange.client.app.R;
import ru.pelraro.ui.BaseMailActivity;

/**
 * The settings hub's about list: its one row opens the about dialog with the app's name and
 * version.
 */
public class AboutActivity extends BaseMailActivity implements AboutListAdapter.AboutClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.about_title);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The title string is also the row's text, and taps come back through onAboutClick.
        list.setAdapter(new AboutListAdapter(getString(R.string.about_title), this));
        setContentView(list);
    }

    @Override
    public void onAboutClick() {
        // The "about" tag names the dialog in the fragment manager, which recreates it after a
        // configuration change.
        new AboutDialog().show(getSupportFragmentManager(), "about");
    }

    /**
     * The app's name and version.
     */
    public static class AboutDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String version;
            try {
                // Looks up the app's own package, so NameNotFoundException is not expected; it is
                // rethrown unchecked instead of being swallowed.
                version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.about_dialog_app_name)
                    .setMessage(getString(R.string.about_version, version))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
