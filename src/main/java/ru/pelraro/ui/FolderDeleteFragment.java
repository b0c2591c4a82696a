/*
 * Confirmation dialog for deleting one mail folder. The folder travels through the fragment
 * arguments and is read back in onAttach, then fills the message template. On confirmation a
 * DeleteFolderProgress dialog is added, reporting to the same target fragment and request code as
 * this dialog.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.os.Bundle;

import park.exchange.client.app.R;

import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.ui.dialogs.DeleteFolderProgress;
import ru.pelraro.ui.dialogs.TextResultDialog;

public class FolderDeleteFragment extends TextResultDialog {
	private MailBoxFolder folder;

	public static FolderDeleteFragment newInstance(MailBoxFolder folder) {
		final FolderDeleteFragment folderDeleteFragment = new FolderDeleteFragment();
		folderDeleteFragment.setArguments(createArguments(folder));
		return folderDeleteFragment;
	}

	protected static Bundle createArguments(MailBoxFolder folder) {
		final Bundle bundle = createResourceArguments(R.string.delete_folder, R.string.delete_folder_confirmation);
		bundle.putSerializable("folder", folder);
		return bundle;
	}

	@Override
	protected String getMessage() {
		// The confirmation string is a format template whose placeholder takes the folder name, so
		// onAttach must have restored folder before this runs.
		return String.format(super.getMessage(), folder.getName());
	}

	@Override
	protected void startDeleteProgress() {
		final DeleteFolderProgress progress = DeleteFolderProgress.newInstance(folder);
		// The progress dialog gets this dialog's target fragment and request code, so the delete
		// result goes to whoever opened the confirmation.
		progress.setTarget(getTargetFragment(), RequestCode.from(getTargetRequestCode()));
		getFragmentManager().beginTransaction().add(progress, "delete_folder_dialog").commitAllowingStateLoss();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bundle arguments = this.getArguments();
		// Reads back the folder stored by createArguments under the same "folder" key.
		this.folder = (MailBoxFolder) arguments.getSerializable("folder");
	}
}
