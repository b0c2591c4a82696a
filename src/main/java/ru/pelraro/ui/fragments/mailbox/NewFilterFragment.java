/*
 * Lets the user compose a mail filter from three inputs: sender addresses entered as chips, a
 * target folder picked in a folder selection dialog, and two checkboxes. Changes to the sender
 * field and a returned folder call invalidateMenu, so onPrepareOptionsMenu re-evaluates
 * canSaveFilter to enable or disable the save action. Saving first runs canCreateFilter, which
 * validates every sender and copies them into fromEmails. createFilter then builds
 * FilterParameters and shows a progress dialog whose FILTER_ADDED_SUCCESS result finishes the
 * activity. Folder id, folder label and sender chips go into the instance state bundle and are
 * restored in onCreateView.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import park.exchange.client.app.R;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.logic.addressbook.AddressBookAdapter;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.AddressBookActivity;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.dialogs.BaseProgressDialog;
import ru.pelraro.ui.dialogs.CreateFilterProgress;
import ru.pelraro.ui.dialogs.FolderSelectionDialog;
import ru.pelraro.ui.fragments.AddressBookSource;
import ru.pelraro.ui.fragments.AddressBookSourceFactory;
import ru.pelraro.ui.fragments.adapter.AddressBookAdapterFactory;
import ru.pelraro.ui.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.ui.fragments.mailbox.newmail.FromFieldListener;
import ru.pelraro.ui.fragments.mailbox.newmail.RecipientChip;
import ru.pelraro.view.letterview.EditableLetterView;

public class NewFilterFragment extends BaseMailFragment
{
	private CompoundLetterView fromView;
	private TextView folderView;
	private CheckBox markAsReadBox;
	private CheckBox applyToInboxBox;

	// state
	private AddressBookSource addressBookSource;
	/**
	 * Filled from the arguments by addFromEmails and replaced by validateFromEmails;
	 * buildFilterParameters reads it, so it matches the chips only after a successful validation.
	 */
	private List<String> fromEmails;
	/**
	 * -1 means no folder is chosen yet; canCreateFilter refuses to save while it stays -1.
	 */
	private long folderId = -1;

	private final CompoundLetterView.OnAddressAddListener addressBookClickListener = new CompoundLetterView.OnAddressAddListener()
	{
		@Override
		public void onAddressAdd()
		{
			final Intent intent = new Intent(getActivity(), AddressBookActivity.class);
			// The picked contact comes back in onActivityResult under ADD_ADDRESS and is added as
			// a chip if its email is not empty.
			startActivityForResult(intent, RequestCode.ADD_ADDRESS);
		}
	};

	private final View.OnClickListener moveToFolderListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			final String account = getArguments().getString("account_name");
			final FolderSelectionDialog dlg = FoldersDialog.newInstance(account, R.string.action_move_to_folder, 0L);
			// Targeting this fragment routes the chosen folder id and name back through
			// onActivityResult under MOVE_TO_FOLDER.
			dlg.setTarget(NewFilterFragment.this, RequestCode.MOVE_TO_FOLDER);
			getFragmentManager().beginTransaction().add(dlg, "FOLDER_SELECTION_DIALOG").commitAllowingStateLoss();
		}
	};

	private final View.OnClickListener markAsReadClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The whole row toggles the checkbox, so a tap anywhere in the container flips it.
			markAsReadBox.setChecked(!markAsReadBox.isChecked());
		}
	};

	private final View.OnClickListener applyToInboxClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			applyToInboxBox.setChecked(!applyToInboxBox.isChecked());
		}
	};

	private final EditableLetterView.OnEmptyInputListener emptyInputListener = new EditableLetterView.OnEmptyInputListener()
	{
		@Override
		public void onEmptyInput()
		{
			clearEmptyInput();
		}
	};

	private TextWatcher textWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after)
		{
		}

		@Override
		public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count)
		{
		}

		@Override
		public void afterTextChanged(final Editable editable)
		{
			// Keeps the save action's enabled state in step with what is typed.
			invalidateMenu();
		}
	};

	private EditableLetterView.OnContentChangedListener contentChangedListener = new EditableLetterView.OnContentChangedListener()
	{
		@Override
		public void onContentChanged()
		{
			invalidateMenu();
			// An edit to the chips may empty the field, so the menu is re-evaluated and the
			// leftover input cleared.
			clearEmptyInput();
		}
	};

	protected void saveFilter()
	{
		// When a check fails nothing is saved, and only a rejected address produces a toast.
		if (canCreateFilter())
		{
			createFilter();
		}
	}

	private void clearEmptyInput()
	{
		// Runs only when there are no chips and no typed text, so a field that still holds chips
		// is never touched.
		if (fromView.getItemsCount() == 0 && TextUtils.isEmpty(fromView.getInputText()))
		{
			// reset the text without notifying the view's own watcher
			fromView.getInputView().removeTextChangedListener(fromView.getTextWatcher());
			fromView.getInputView().setText("");
			fromView.getInputView().addTextChangedListener(fromView.getTextWatcher());
		}
	}


	/**
	 * The account_name argument is read again by the folder dialog and createFilter. The
	 * from_emails argument may be null or empty, which onCreateView skips.
	 */
	public static Fragment newInstance(final String account, final String[] fromEmails)
	{
		final Fragment fragment = new NewFilterFragment();
		final Bundle bundle = new Bundle();
		bundle.putString("account_name", account);
		bundle.putStringArray("from_emails", fromEmails);
		fragment.setArguments(bundle);
		return  fragment;
	}

	/**
	 * Checks run in this order: invalid input, then folder, then addresses. validateFromEmails
	 * comes last because it shows a toast and replaces fromEmails.
	 */
	private boolean canCreateFilter()
	{
		// from
		if (fromView.hasInvalidInput())
		{
			return false;
		}

		// move to
		if (folderId == -1)
		{
			return false;
		}

		if (!validateFromEmails())
		{
			return false;
		}

		return true;
	}

	/**
	 * Stops at the first address the validator rejects and shows it in a short toast. An empty
	 * list passes. fromEmails is replaced only when every address is accepted.
	 */
	private boolean validateFromEmails()
	{
		final List<String> fromStrings = fromView.getEmails();
		for (String s : fromStrings)
		{
			if (!Authenticator.EmailValidator.isValid(s))
			{
				Toast.makeText(getActivity(), getString(R.string.invalid_email, s), Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		// A new list is built on each successful validation, so fromEmails holds exactly the
		// addresses checked in this pass.
		fromEmails = new ArrayList<>();
		fromEmails.addAll(fromStrings);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not called.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View root = inflater.inflate(R.layout.new_filter, container, false);

		// The host activity must be a BaseMailActivity, or this cast throws ClassCastException.
		final BaseMailActivity activity = (BaseMailActivity) getActivity();
		final Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
		activity.setSupportActionBar(toolbar);
		activity.getSupportActionBar().setTitle(getTitleResId());

		// from
		fromView = (CompoundLetterView) root.findViewById(R.id.from);
		// No suggestions until onResume builds the contacts adapter through initContactsAdapter.
		fromView.setAdapter(null);
		fromView.setOnAddressAddListener(addressBookClickListener);
		fromView.setOnContentChangedListener(contentChangedListener);
		fromView.setOnEmptyInputListener(emptyInputListener);
		fromView.setFromFieldListener(new FromFieldListener(this));

		// move to
		root.findViewById(R.id.moveTo).setOnClickListener(moveToFolderListener);
		folderView = (TextView) root.findViewById(R.id.folder);

		// markAsRead
		markAsReadBox = (CheckBox) root.findViewById(R.id.mark_as_read);
		applyToInboxBox = (CheckBox) root.findViewById(R.id.apply_to_inbox);
		root.findViewById(R.id.mark_as_read_container).setOnClickListener(markAsReadClickListener);
		root.findViewById(R.id.apply_to_messages_container).setOnClickListener(applyToInboxClickListener);

		// Argument senders are added on a fresh start only; after recreation restoreState adds the
		// chips saved in the bundle, which already hold them.
		final String[] fromEmails = getArguments().getStringArray("from_emails");
		if (savedInstanceState == null && fromEmails != null && fromEmails.length > 0)
		{
			addFromEmails(fromEmails);
		}
		// Does nothing on a fresh start, because savedInstanceState is null.
		restoreState(savedInstanceState);

		return root;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The address book source and adapter are rebuilt on every resume, using the current input
		// text as the filter.
		addressBookSource = AddressBookSourceFactory.create(getActivity());
		initContactsAdapter();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Sets the save action's initial enabled state once the view exists.
		invalidateMenu();
	}

	private void addFromEmails(String[] fromEmails)
	{
		this.fromEmails = new ArrayList<>();
		for (String s : fromEmails)
		{
			// An address the validator rejects is dropped silently: it gets no chip and is not
			// added to fromEmails.
			if (Authenticator.EmailValidator.isValid(s))
			{
				this.fromEmails.add(s);
				fromView.addRecipient(new RecipientChip(s));
			}
		}
	}

	protected void restoreState(final Bundle savedState)
	{
		if(savedState != null)
		{
			restoreFolder(savedState);
			restoreFromEmails(savedState);
		}
	}

	private void restoreFolder(final Bundle savedState)
	{
		// The id is looked up first, and the saved label is used only when MailBoxFolder.getName
		// returns null for that id.
		folderId = savedState.getLong("folder_id");
		String name = MailBoxFolder.getName(getActivity(), folderId);
		if (name == null)
		{
			name =  savedState.getString("folder_name");
		}
		folderView.setText(name);
	}

	private void restoreFromEmails(final Bundle savedState)
	{
		final List<String> emails = savedState.getStringArrayList("from_emails");
		for (String email : emails)
		{
			// Chips are restored in the order onSaveInstanceState wrote them.
			fromView.addRecipient(new RecipientChip(email));
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putLong("folder_id", folderId);
		// The visible label is saved as the fallback name for restoreFolder.
		outState.putString("folder_name", folderView.getText().toString());
		outState.putStringArrayList("from_emails", fromView.getEmails());
	}

	@Override
	public void onActivityResult(final RequestCode requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Every non-OK result stops here, including FILTER_ADDED_SUCCESS, so the activity finishes
		// only on RESULT_OK.
		if (resultCode != Activity.RESULT_OK)
		{
			return;
		}

		if (data != null)
		{
			if (requestCode == RequestCode.MOVE_TO_FOLDER)
			{
				// A missing extra yields -1, which keeps canCreateFilter failing until a folder is
				// picked.
				folderId = data.getLongExtra("folder_id", -1L);
				folderView.setText(data.getStringExtra("folder_name"));
				invalidateMenu();
			}
			else if (requestCode == RequestCode.ADD_ADDRESS)
			{
				final String email = data.getStringExtra("contact_email");
				if (!TextUtils.isEmpty(email))
				{
					fromView.addRecipient(new RecipientChip(email));
				}
			}
		}
		// This check sits outside the data check, so success finishes the activity even when no
		// Intent comes back.
		if (requestCode == RequestCode.FILTER_ADDED_SUCCESS)
		{
			getActivity().finish();
		}
	}

	private void initContactsAdapter()
	{
		// Passing the typed text makes the first suggestions match what is already in the field.
		final String filterText = fromView.getInputView() != null ? fromView.getInputView().getText().toString() : "";
		final AddressBookAdapter contactsAdapter = AddressBookAdapterFactory.create(getActivity(), addressBookSource, filterText);
		fromView.setAdapter(contactsAdapter);
		fromView.getInputView().addTextChangedListener(textWatcher);
		CommonDataManager.from(getContext()).requestContactsSync("park.exchange.client.app.contacts");
	}

	protected void invalidateMenu()
	{
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.filter_new, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Recomputed on every invalidateMenu call.
		menu.findItem(R.id.toolbar_action_save_filter).setEnabled(canSaveFilter());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// A handler higher in the class chain gets first chance at the item.
		if (super.onOptionsItemSelected(item))
		{
			return true;
		}

		switch (item.getItemId())
		{
		case android.R.id.home:
			getActivity().finish();
			return true;
		case R.id.toolbar_action_save_filter:
			saveFilter();
			return true;
		}

		return false;
	}

	@SuppressWarnings("SimplifiableIfStatement")
	protected boolean canSaveFilter()
	{
		// Looser than canCreateFilter: it needs only a non-empty folder label and at least one
		// chip. The action can therefore be enabled while saveFilter still refuses.
		if (TextUtils.isEmpty(folderView.getText()))
		{
			return false;
		}
		if (fromView.getEmails().size() == 0)
		{
			return false;
		}
		return true;
	}

	/**
	 * Shows the progress dialog, then records an analytics event. The event has Action, MarkAsRead
	 * and ApplyToAll, with the booleans as "true" or "false", and is sent only while the fragment
	 * is added; otherwise a DetachedAnalyticsContext is made and tracking is skipped.
	 */
	@Analytics
	protected void createFilter()
	{
		String account = getArguments().getString("account_name");
		final BaseProgressDialog dlg = CreateFilterProgress.newInstance(buildFilterParameters(), account);
		dlg.setTarget(this, RequestCode.FILTER_ADDED_SUCCESS);
		dlg.show(getFragmentManager(), "progress_dialog");
		ContextWrapper context = isAdded() ? getActivity() : new DetachedAnalyticsContext();
		Map<String, String> map = new LinkedHashMap<>();
		map.put("Action", "Add");
		map.put("MarkAsRead", String.valueOf(isMarkAsRead()));
		map.put("ApplyToAll", String.valueOf(isApplyToInbox()));
		if (!(context instanceof DetachedAnalyticsContext))
		{
			AnalyticsTracker.from(context).trackEvent("Settings_Filters_Action", map);
		}
	}

	protected FilterParameters buildFilterParameters()
	{
		FilterParameters.Builder builder = new FilterParameters.Builder();
		// fromEmails comes from the last successful validateFromEmails, not from the chips
		// directly.
		builder
				.setFromEmails(fromEmails)
				.setFolderId(folderId)
				.setMarkAsRead(markAsReadBox.isChecked());
		// Apply-to-folders is set only when the box is checked, and then holds INBOX alone.
		if(applyToInboxBox.isChecked())
		{
			builder.setApplyToFolders(new Long[]{MailBoxFolder.INBOX});
		}
		return builder.build();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Once READ_CONTACTS no longer needs requesting, the adapter is rebuilt. The request code
		// is not checked.
		if (!Permission.READ_CONTACTS.shouldBeRequested(getActivity()))
		{
			initContactsAdapter();
		}
	}

	protected CompoundLetterView getFromView()
	{
		return fromView;
	}

	protected CheckBox getMarkAsReadBox()
	{
		return markAsReadBox;
	}

	protected TextView getFolderView()
	{
		return folderView;
	}

	protected void setFolderId(long folderId)
	{
		this.folderId = folderId;
	}

	@Keep
	protected boolean isApplyToInbox()
	{
		return applyToInboxBox.isChecked();
	}

	@Keep
	protected boolean isMarkAsRead()
	{
		return markAsReadBox.isChecked();
	}

	/**
	 * Title shown in the toolbar by onCreateView; subclasses can override it.
	 */
	@StringRes
	protected int getTitleResId()
	{
		return R.string.add_filter;
	}

}
