/*
 * Handles an accessibility failure by showing a long toast with an error message and then closing
 * the host activity. The host supplies the activity and reports whether it is already finishing.
 */
package ru.pelraro.logic.content;

import android.widget.Toast;

import park.exchange.client.app.R;

import ru.pelraro.ui.BaseMailActivity;

public class AccessibilityExceptionProcessor extends AccessProcessor<AccessibilityExceptionProcessor.AccessibilityHost> {

    private static final long serialVersionUID = -5097730201277491407L;

    public void onAccessibilityException(AccessCallBack cb) {
        // Both steps are skipped while the activity is finishing, so no toast appears for an
        // activity that is already closing.
        if (!getHost().isFinishing()) {
            Toast.makeText(getHost().getActivity().getContext().getApplicationContext().getApplicationContext(), R.string.accessibility_error, Toast.LENGTH_LONG).show();
            getHost().getActivity().finish();
        }
    }

    public interface AccessibilityHost {

        BaseMailActivity getActivity();

        boolean isFinishing();
    }
}
