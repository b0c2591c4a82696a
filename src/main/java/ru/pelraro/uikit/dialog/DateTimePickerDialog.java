/*
 * Builds one dialog with a DatePicker stacked over a TimePicker, both set to the "selected_time"
 * argument or to now. OK joins their fields into a Date with zero seconds and milliseconds and
 * hands it to the listener along with the current time and the "default_tab_name" argument; a
 * cancel hands over only that tab name. The listener is the first fragment in this dialog's
 * fragment manager that implements Listener, else the activity, else nobody.
 */
package ru.pelraro.uikit.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

import park.exchange.client.app.R;

/**
 * Picks a date and time, not before the minimum date; it opens on the "selected_time" argument.
 * The fragment of its manager that is a Listener hears the choice, the cancel and the actions.
 */
public class DateTimePickerDialog extends DialogFragment {
    private Date minDate;
    private DatePicker datePicker;
    private TimePicker timePicker;

    /**
     * Read only in onCreateDialog, so it must be set before the dialog is built; null sets no
     * minimum.
     */
    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar selected = Calendar.getInstance();
        // The arguments bundle must exist; only the time inside it may be missing.
        selected.setTimeInMillis(getArguments().getLong("selected_time", System.currentTimeMillis()));
        datePicker = new DatePicker(getActivity());
        // Calendar and DatePicker both count months from 0, so the month passes through unchanged.
        datePicker.updateDate(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH));
        if (minDate != null) {
            datePicker.setMinDate(minDate.getTime());
        }
        timePicker = new TimePicker(getActivity());
        timePicker.setHour(selected.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(selected.get(Calendar.MINUTE));
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(datePicker);
        layout.addView(timePicker);
        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPicked();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void onPicked() {
        Calendar picked = Calendar.getInstance();
        // Seconds are set to 0 and milliseconds cleared next, so picking 14:30 gives exactly
        // 14:30:00.000 on that day.
        picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getHour(), timePicker.getMinute(), 0);
        picked.set(Calendar.MILLISECOND, 0);
        Listener listener = findListener();
        if (listener != null) {
            listener.onDateTimePicked(new Date(), picked.getTime(), getTabName());
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Listener listener = findListener();
        if (listener != null) {
            listener.onDateTimeCancelled(getTabName());
        }
    }

    private String getTabName() {
        return getArguments().getString("default_tab_name");
    }

    private Listener findListener() {
        // The search runs at the moment of the choice or cancel, so it finds whichever listener
        // fragment the manager holds then; with several, list order decides.
        for (Fragment fragment : getFragmentManager().getFragments()) {
            if (fragment instanceof Listener) {
                return (Listener) fragment;
            }
        }
        return getActivity() instanceof Listener ? (Listener) getActivity() : null;
    }

    /**
     * Hears the picked time (with the time it was picked at), a cancel, and the picker's actions.
     */
    public interface Listener {
        void onDateTimePicked(Date currentDate, Date selectedDate, String tab);

        void onDateTimeAction(String action);

        void onDateTimeCancelled(String tab);
    }
}
