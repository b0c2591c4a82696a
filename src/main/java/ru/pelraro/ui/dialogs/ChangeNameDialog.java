/*
 * Dialog for editing a name. newInstance stores the login, the previous name and a serializable
 * validator in the arguments. createView fills the field with the previous name. onConfirm
 * validates the trimmed text before anything is sent.
 */
package ru.pelraro.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import ru.pelraro.registration.validator.UserDataValidator;

/**
 * Edits one of the account's names. OK sends the login, the new name and the one before to the
 * target; a name the validator refuses stays in the field with its message.
 */
public class ChangeNameDialog extends EditTextDialog {

    public static ChangeNameDialog newInstance(int title, String login, String oldName, UserDataValidator validator) {
        // The hint resource is 0 here, and createView also clears whatever hint the base dialog
        // set.
        Bundle args = createArguments(title, 0);
        args.putString("arg_login", login);
        args.putString("arg_prev_name", oldName);
        // The validator travels inside the Bundle, so it must be Serializable; keeping it in the
        // arguments lets it survive recreation of the fragment.
        args.putSerializable("validator", validator);
        ChangeNameDialog dialog = new ChangeNameDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        View view = super.createView(inflater);
        EditText editText = getEditText();
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        // The field starts filled with the old name, so a hint would never show.
        editText.setHint(null);
        editText.setText(getArguments().getString("arg_prev_name"));
        return view;
    }

    @Override
    protected void onConfirm() {
        // Trimming means "  x  " is validated and sent as "x"; text made only of spaces becomes
        // the empty string before validation.
        String name = getEditText().getText().toString().trim();
        // The cast is unchecked and assumes the stored validator accepts String values.
        UserDataValidator.Result result = ((UserDataValidator<String>) getArguments().getSerializable("validator"))
                .getValidationResult(name);
        // On an error the dialog stays open with nothing sent, so the user can correct the name
        // and confirm again.
        if (result.isError()) {
            getEditText().setError(result.getErrorMessage(getContext()));
            return;
        }
        sendResult(Activity.RESULT_OK, new Intent()
                .putExtra("arg_login", getArguments().getString("arg_login"))
                .putExtra("arg_name", name)
                .putExtra("arg_prev_name", getArguments().getString("arg_prev_name")));
        // dismiss runs only after the result was sent, and only on the valid path.
        dismiss();
    }
}
