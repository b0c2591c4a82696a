/*
 * Asks for a line of text in an alert dialog with OK and Cancel, for subclasses to act on.
 * createView inflates the input layout and keeps its EditText, and OK calls onConfirm. Cancel, and
 * a back or outside cancel, all end in onCancelClicked; both hooks do nothing here. Focusing the
 * field asks the window to keep the soft keyboard visible, and isNameTaken lets subclasses check a
 * name against the "existFolders" argument.
 */
package ru.pelraro.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.uikit.dialog.AlertDialogBuilder;

public class EditTextDialog extends BaseDialogFragment implements View.OnFocusChangeListener {
    private EditText editText;

    /**
     * The title resource goes under "title", which getTitleText reads; the hint resource goes
     * under "message".
     */
    protected static Bundle createArguments(int titleId, int hintId) {
        Bundle arguments = new Bundle();
        arguments.putInt("title", titleId);
        arguments.putInt("message", hintId);
        return arguments;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(getActivity());
        View view = createView(LayoutInflater.from(builder.getContext()));
        builder.setTitle(getTitleText());
        builder
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirm();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancelClicked();
                    }
                })
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Routes the builder's cancel to this fragment's onCancel, so every cancel
                        // path ends in onCancelClicked.
                        EditTextDialog.this.onCancel(dialog);
                    }
                })
                .setView(view);
        // Held in a final local so the show listener below can look up its positive button.
        final AlertDialogBuilder dialogBuilder = builder.create();
        // OK only confirms: the dialog stays open until onConfirm accepts the text and dismisses it.
        dialogBuilder.setOnShowListener(dialog -> dialogBuilder.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> onConfirm()));
        return dialogBuilder.getDialog();
    }

    protected View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.dlg_folder_pass, null, false);
        // The layout must contain an EditText with this id. The focus listener is attached to it,
        // and it is stored for getEditText.
        final EditText editText = (EditText) view.findViewById(android.support.v4.R.id.text);
        editText.setOnFocusChangeListener(this);
        setEditText(editText);
        return view;
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    public EditText getEditText() {
        return editText;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        onCancelClicked();
    }

    public CharSequence getTitleText() {
        return getString(getArguments().getInt("title"));
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus has an effect. If the dialog or its window is absent, nothing
        // changes.
        if (hasFocus) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        }
    }

    /**
     * Whether a folder of the "existFolders" argument has this name.
     */
    protected boolean isNameTaken(String name) {
        for (MailBoxFolder folder : (List<MailBoxFolder>) getArguments().getSerializable("existFolders")) {
            // The comparison ignores case, so "Inbox" and "inbox" count as the same name.
            if (folder.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called for OK. The dialog stays open unless an override dismisses it.
     */
    protected void onConfirm() {
    }

    protected void onCancelClicked() {
    }
}
