/*
 * Shows a list of image actions and runs the chosen one against the target fragment, which must be
 * an ImageFragment. onCreate builds an ActionList in display order. onCreateDialog turns it into a
 * title array, and the click listener maps the clicked position back into the same list, so titles
 * and handlers stay matched by index. Each handler is a small stateless object that passes the
 * work to the fragment.
 */
package ru.pelraro.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;

import park.exchange.client.app.R;

import ru.pelraro.logic.content.AccessRequest;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.attachmentsgallery.AttachFragment;
import ru.pelraro.ui.attachmentsgallery.ImageFragment;
import ru.pelraro.uikit.dialog.AlertDialogBuilder;
import ru.pelraro.util.DialogsFactory;

public class ImageActionsDialog extends BaseDialogFragment {
	/**
	 * Shared mapping from an action to its title, used by ActionList.getTitles when the dialog is
	 * built.
	 */
	private static final Transformer<ImageAction, String> ACTION_TITLE_TRANSFORMER = new ActionTitleTransformer();
	private ActionList actions;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list is rebuilt on each creation in a fixed order, so each position matches the
		// title shown by onCreateDialog on the same instance.
		actions = new ActionList();
		actions.items.add(new ImageAction(getString(R.string.action_image_save), new SaveAction()));
		actions.items.add(new ImageAction(getString(R.string.action_image_save_as), new SaveAsAction()));
		actions.items.add(new ImageAction(getString(R.string.action_image_share), new ShareAction()));
		actions.items.add(new ImageAction(getString(R.string.action_image_open), new OpenAction()));
		addCloudSaveAction();
	}

	private void addCloudSaveAction() {
		final CommonDataManager dataManager = CommonDataManager.from(getContext());
		// The cloud entry is added last, and only when both the access check and isCloudEnabled
		// pass; with isCloudEnabled as written, the list holds four entries.
		if (dataManager.getContentDataManager().isAccessible(AccessRequest.SAVE_TO_CLOUD, getContext()) && isCloudEnabled()) {
			actions.items.add(new ImageAction(getString(R.string.action_image_save_to_cloud), new CloudSaveAction()));
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(getActivity());
		builder.setItems(actions.getTitlesArray(), new ActionClickListener());
		return builder.create().getDialog();
	}

	// Вариант сборки сравнивается с основным; в этой сборке всегда false
	private static boolean isCloudEnabled() {
		return "outlook".equals("default_flavor");
	}

	private static class ActionTitleTransformer implements Transformer {
		@Override
		public Object transform(Object input) {
			return getTitle((ImageAction) input);
		}

		public String getTitle(ImageAction action) {
			return action.title;
		}
	}

	private class ActionClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the clicked row index and indexes items directly; the cast throws
			// ClassCastException if the target fragment is not an ImageFragment.
			ImageAction action = actions.items.get(which);
			ImageFragment target = (ImageFragment) getTargetFragment();
			action.handler.handle(target);
		}
	}

	private static final class ActionList {
		private final List<ImageAction> items = new ArrayList<>();

		private List<String> getTitles() {
			// Titles come out in the same order as items, which keeps the shown rows aligned with
			// the handlers.
			return new ArrayList<>(CollectionUtils.collect(items, ACTION_TITLE_TRANSFORMER));
		}

		private String[] getTitlesArray() {
			List<String> titles = getTitles();
			// The list is returned as an array for setItems.
			return titles.toArray(new String[titles.size()]);
		}
	}

	private static final class ImageAction {
		private final String title;
		private final ImageActionHandler handler;

		private ImageAction(String title, ImageActionHandler handler) {
			this.title = title;
			this.handler = handler;
		}
	}

	private interface ImageActionHandler {
		void handle(ImageFragment fragment);
	}

	/**
	 * Save builds a save dialog from the factory and asks the fragment to perform it. The save-as,
	 * share and open actions instead wrap the fragment in an attachment event passed to
	 * performAccess.
	 */
	private static final class SaveAction implements ImageActionHandler {

		@Override
		public void handle(@NonNull ImageFragment fragment) {
			DialogsFactory dialogsFactory = DialogsFactory.from(fragment.getContext());
			fragment.perform(dialogsFactory.createSaveDialog());
		}

	}

	private static final class SaveAsAction implements ImageActionHandler {

		@Override
		public void handle(@NonNull ImageFragment fragment) {
			fragment.performAccess(new AttachFragment.SaveAsAttachEvent(fragment));
		}
	}

	private static final class ShareAction implements ImageActionHandler {

		@Override
		public void handle(@NonNull ImageFragment fragment) {
			fragment.performAccess(new AttachFragment.ShareAttachEvent(fragment));
		}

	}

	private static final class OpenAction implements ImageActionHandler {

		@Override
		public void handle(@NonNull ImageFragment fragment) {
			fragment.performAccess(new AttachFragment.OpenAttachEvent(fragment));
		}

	}

	private static final class CloudSaveAction implements ImageActionHandler {

		@Override
		public void handle(@NonNull ImageFragment fragment) {
			// Cloud saving goes straight to the fragment, with no access event.
			fragment.saveToCloud();
		}

	}

}
