/*
 * Base for confirmation dialogs that can offer a "show again" checkbox. Arguments built with the
 * nested Builder supply the title and message resources, an optional folder id and an optional
 * serialized EditorFactory. OK runs onConfirm and then dismisses; by default onConfirm sends an OK
 * result carrying the editor factory, runs the onAfterAction hook and stores the checkbox choice.
 * Cancel sends a cancel result and dismisses, and subclasses can hide the checkbox through
 * shouldShowCheckbox.
 */
package ru.pelraro.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import park.exchange.client.app.R;
import ru.pelraro.logic.content.EditorFactory;
import ru.pelraro.uikit.dialog.AlertDialogBuilder;

public abstract class RepeatableDialogBase extends BaseDialogFragment {
    private CheckBox showAgainBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected String getMessageText() {
        return getString(getArguments().getInt("message"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(getActivity());
        LayoutInflater layoutInflater = LayoutInflater.from(builder.getContext());
        // The content view is inflated and the checkbox looked up every time. showAgainBox is
        // therefore set even when the view is not added to the dialog.
        View dialogContentView = layoutInflater.inflate(R.layout.repeat_dialog_layout, null);
        showAgainBox = (CheckBox) dialogContentView.findViewById(R.id.show_dialog_again);
        if (shouldShowCheckbox()) {
            builder.setView(dialogContentView);
        }
        return builder
                .setTitle(getTitleRes())
                .setMessage(getMessageText())
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // onConfirm runs before the dismiss. Subclasses that override it, such as
                        // CleanMailboxDialog, replace the default result, hook and preference
                        // steps.
                        onConfirm();
                        dismissAllowingStateLoss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancelClicked();
                    }
                })
                .applyButtonStyle()
                .create()
                .getDialog();
    }

    protected int getTitleRes() {
        return getArguments().getInt("title");
    }

    /**
     * Valid only after onCreateDialog has set showAgainBox.
     */
    public boolean isShowAgainChecked() {
        return showAgainBox.isChecked();
    }

    protected static Builder newBuilder() {
        return new Builder();
    }

    protected EditorFactory getEditorFactory() {
        // getEntity needs a factory set with Builder.setEditorFactory.
        return (EditorFactory) getArguments().getSerializable("editor_factory");
    }

    protected EntityAction.Entity getEntity() {
        return getEditorFactory().getEntity();
    }

    protected void onConfirm() {
        // The result carries the same "editor_factory" argument, or null if none was set.
        sendResult(Activity.RESULT_OK, new Intent().putExtra("editor_factory", getArguments().getSerializable("editor_factory")));
        onAfterAction();
        saveCheckboxPreference();
    }

    protected void onAfterAction() {

    }

    protected void saveCheckboxPreference() {
        FragmentActivity activity = getActivity();
        // Writes nothing unless the fragment shows as a dialog with the checkbox. The stored value
        // is the inverse of the box: a checked box writes false under the key from the "pref_key"
        // argument.
        if (getShowsDialog() && shouldShowCheckbox()) {
            String prefKey = getArguments().getString("pref_key");
            PreferenceManager.getDefaultSharedPreferences(activity)
                    .edit()
                    .putBoolean(prefKey, !isShowAgainChecked())
                    .apply();
        }
    }

    protected void onCancelClicked() {
        sendCancelResult();
        dismissAllowingStateLoss();
    }

    public boolean shouldShowCheckbox() {
        return true;
    }

    /**
     * Collects the arguments in one Bundle. build returns that same Bundle, so later setter calls
     * on the builder still change it.
     */
    public static class Builder {
        private final Bundle bundle = new Bundle();

        protected Builder() {
        }

        public Builder setFolderId(long folderId) {
            bundle.putLong("folder_id", folderId);
            return this;
        }

        public Builder setTitle(@StringRes int title) {
            bundle.putInt("title", title);
            return this;
        }

        public Builder setMessage(@StringRes int message) {
            bundle.putInt("message", message);
            return this;
        }

        public Builder setEditorFactory(@NonNull EditorFactory factory) {
            bundle.putSerializable("editor_factory", factory);
            return this;
        }

        public Bundle build() {
            return bundle;
        }
    }
}
