/*
 * Lists the device's contacts so the user can pick some and share with them, leaving the share
 * command, messages and header label to subclasses. onCreateView sets up the toolbar and a list
 * with a non-selectable header, shows a loading dialog and starts loader 0. The loaded list
 * reaches the adapter through onContactsLoaded, and every adapter change updates the send button,
 * empty view and menu through adapterObserver. Sending checks the selection size, then wraps it in
 * a ShareEvent, shows a cancellable sending dialog and runs the event through performAccess. The
 * event then routes success or error back to the fragment. ContactsLoader supplies query pieces
 * and parsing through abstract methods and caches the last delivered list.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.data.contact.Contact;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.ContentDataManager;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.Cancellable;
import ru.pelraro.ui.fragments.adapter.ContactsAdapter;
import ru.pelraro.uikit.dialog.LoadingDialog;
import ru.pelraro.util.reporter.ErrorReporter;

public abstract class RegShareChooserFragment extends BaseMailFragment implements LoaderManager.LoaderCallbacks
{
	/**
	 * Set in onCreate; getContentSource depends on it.
	 */
	protected CommonDataManager dataManager;

	private ListView contactsList;
	private ContactsAdapter contactsAdapter;
	private Button sendButton;
	private View emptyView;
	private LoadingDialog sendingDialog;
	private LoadingDialog loadingDialog;

	private DataSetObserver adapterObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			// The counter is empty when nothing is selected, otherwise the count; for example, 3
			// selected contacts format the template with "3".
			String btnCounterValue = contactsAdapter.getSelectedContacts().isEmpty() ? "" : String.valueOf(contactsAdapter.getSelectedContacts().size());
			sendButton.setText(getString(R.string.reg_share_send_btn_template, btnCounterValue));

			sendButton.setEnabled(!contactsAdapter.getSelectedContacts().isEmpty());
			// With zero contacts the button and list are hidden and the empty view shown; the menu
			// is invalidated so select-all follows the same count.
			sendButton.setVisibility(contactsAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
			emptyView.setVisibility(contactsAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			contactsList.setVisibility(contactsAdapter.getCount() != 0 ? View.VISIBLE : View.GONE);
			getActivity().invalidateOptionsMenu();
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// the list has a header view at position 0
			Contact item = contactsAdapter.getContact(position - 1);
			// Selection lives on the Contact object; notifying the adapter fires adapterObserver
			// to refresh the button.
			item.setSelected(!item.isSelected());
			contactsAdapter.notifyDataSetChanged();
		}
	};

	protected abstract BaseCommand createShareCommand(List<Contact> contactsList);

	protected abstract int getSuccessMessageRes();

	protected abstract String getChooserLabel();

	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader loader, Object data)
	{
		// The callbacks are raw, so this cast relies on the loader delivering a List<Contact>.
		onContactsLoaded(loader, (List<Contact>) data);
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
		contactsAdapter.clearContacts();
	}

	private void closeScreen()
	{
		// The sending dialog is dismissed before the activity finishes.
		dismissSendingDialog();
		getActivity().finish();
	}

	private void showStatusMessage()
	{
		// Shows the subclass's success message through ErrorReporter.
		ErrorReporter
			.from(getContext())
			.error()
			.withMessage(getString(getSuccessMessageRes()))
			.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		dataManager = CommonDataManager.from(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View root = inflater.inflate(R.layout.reg_share_chooser_fragment, container, false);

		sendButton = (Button) root.findViewById(R.id.send_btn);
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendSelectedContacts();
			}
		});

		emptyView = root.findViewById(R.id.empty_view);

		setupToolbar(root);
		initContactsList(root);

		// Shown before the loader starts and dismissed by onContactsLoaded or onDetach.
		showLoadingDialog();
		final LoaderManager loaderManager = getLoaderManager();
		// initLoader reuses an existing loader with id 0, so a recreated view receives its data
		// without a new query.
		loaderManager.initLoader(0, null, this);

		return root;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Closes the sending and loading dialogs so they do not outlive the activity.
		dismissSendingDialog();
		dismissLoadingDialog();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			getActivity().finish();
			return true;
		case R.id.toolbar_action_select_all:
			contactsAdapter.selectAll();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setupToolbar(View root)
	{
		final Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
		toolbar.setTitle(getChooserTitle());
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_up_normal);
	}

	private void initContactsList(View root)
	{
		contactsAdapter = new ContactsAdapter(getActivity());
		contactsList = (ListView) root.findViewById(R.id.contacts_list);
		View header = createHeaderView();
		// Added as not selectable and before setAdapter, which older ListView versions require.
		// The header shifts every row's position by one.
		contactsList.addHeaderView(header, null, false);
		contactsList.setAdapter(contactsAdapter);
		contactsList.setOnItemClickListener(itemClickListener);
		contactsAdapter.registerDataSetObserver(adapterObserver);
	}

	private View createHeaderView()
	{
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View header = inflater.inflate(R.layout.reg_share_chooser_header, null);
		TextView chooserLabel = (TextView) header.findViewById(R.id.chooser_label);
		chooserLabel.setText(getChooserLabel());
		return header;
	}

	private String getChooserTitle()
	{
		// The extra's key is itself a string resource; without the extra the default title is
		// used.
		String title = getActivity().getIntent().getStringExtra(getString(R.string.extra_title_key));
		return title == null ? getString(R.string.reg_share_title) : title;
	}

	/**
	 * Holds the fragment through FragmentAccessEvent. access throws AccessibilityException if the
	 * owner is gone. On success the screen closes with the success message; on error an error
	 * message is shown.
	 */
	private static class ShareEvent extends FragmentAccessEvent<RegShareChooserFragment, DataManager.ShareResultHandler>
	{
		private static final long serialVersionUID = 708746159311718894L;

		private final List<Contact> mContacts;

		protected ShareEvent(RegShareChooserFragment fragment, List<Contact> contacts)
		{
			super(fragment);
			mContacts = contacts;
		}

		@Override
		public void access(AccessHandler accessHandler) throws AccessibilityException
		{
			RegShareChooserFragment fragment = getOwnerOrThrow();
			// Builds the subclass's command from the stored contacts and hands it to the data
			// manager with this event as the caller. The returned Cancellable reaches
			// startSharing, but it replaces the cancel target only if the sending dialog is no
			// longer showing.
			fragment.startSharing(getDataManagerOrThrow().executeShareCommand(accessHandler, fragment.createShareCommand(mContacts), this));
		}

		@NonNull
		@Override
		protected DataManager.ShareResultHandler getCallHandler(@NonNull RegShareChooserFragment fragment)
		{
			return new DataManager.ShareResultHandler()
			{
				@Override
				public void onSuccess()
				{
					fragment.showStatusMessage();
					// Shows the message, then dismisses the dialog and finishes the activity.
					fragment.closeScreen();
				}

				@Override
				public void onError()
				{
					// The screen stays open with the selection intact, so the user can send again.
					fragment.dismissSendingDialog();
					ErrorReporter.from(fragment.getContext()).error().withMessage(fragment.getString(R.string.reg_share_error)).show();
				}
			};
		}
	}

	/**
	 * isSelectionRejected returns true when the selection is rejected, so true means stop here.
	 */
	protected void sendSelectedContacts()
	{
		List<Contact> contactsList = contactsAdapter.getSelectedContacts();
		if (isSelectionRejected(contactsList))
		{
			return;
		}
		ShareEvent shareEvent = new ShareEvent(this, contactsList);
		// The dialog is bound to the event before performAccess, so cancelling it cancels the
		// event itself.
		startSharing(shareEvent);
		performAccess(shareEvent);
	}

	private void startSharing(Cancellable cancellable)
	{
		showSendingDialog(cancellable);
	}

	private boolean isSelectionRejected(List<Contact> contactsList)
	{
		// Allowed sizes are 1 to 100: 0 shows the empty error and 101 shows the exceed error.
		if (contactsList.size() == 0)
		{
			ErrorReporter.from(getContext())
					.error().withMessage(getString(R.string.reg_share_chooser_empty_error))
					.show();
			return true;
		}

		if (contactsList.size() > 100)
		{
			ErrorReporter
					.from(getContext()).error()
					.withMessage(getString(R.string.reg_share_chooser_exceed_error))
					.show();
			return true;
		}

		return false;
	}

	/**
	 * Dismisses the loading dialog, then fills the adapter, which fires adapterObserver.
	 */
	public void onContactsLoaded(Loader<List<Contact>> loader, List<Contact> contactsList)
	{
		dismissLoadingDialog();
		contactsAdapter.setContacts(contactsList);
	}

	protected String getMsgType()
	{
		// Returns null when the activity's intent has no msg_type extra.
		return getActivity().getIntent().getStringExtra("msg_type");
	}

	protected ContentDataManager getContentSource()
	{
		return dataManager.getContentDataManager();
	}

	private void showSendingDialog(final Cancellable cancellable)
	{
		if (sendingDialog != null)
		{
			if (sendingDialog.isShowing())
			{
				return;
			}
		} else
		{
			// Created once and reused for later shares; it cannot be closed by touching outside
			// it, and a back press cancels through the listener set below.
			sendingDialog = new LoadingDialog(getActivity());
			sendingDialog.setText(getString(R.string.sending));
			sendingDialog.setCanceledOnTouchOutside(false);
		}
		// Each showing is bound to the cancellable that shows it; calls while it is showing do
		// nothing, so the dialog keeps the share that opened it.
		sendingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				cancellable.cancel();
			}
		});

		sendingDialog.show();
	}

	private void dismissSendingDialog()
	{
		if (sendingDialog != null && sendingDialog.isShowing())
		{
			sendingDialog.dismiss();
		}
	}

	private void showLoadingDialog()
	{
		// A new dialog is created on each call.
		loadingDialog = new LoadingDialog(getActivity());
		loadingDialog.setText(getActivity().getString(R.string.mailbox_progress_load_addressbook));
		loadingDialog.show();
	}

	private void dismissLoadingDialog()
	{
		if (loadingDialog != null && loadingDialog.isShowing())
		{
			loadingDialog.dismiss();
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{
		inflater.inflate(R.menu.reg_shar_chooser, menu);
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Select-all is hidden when the list is empty.
		menu.findItem(R.id.toolbar_action_select_all).setVisible(contactsAdapter.getCount() != 0);
	}

	/**
	 * Raw AsyncTaskLoader overrides take Object and cast it to List<Contact>, forwarding to typed
	 * methods. cachedContacts keeps the last delivered list so a restart can redeliver it without
	 * querying again.
	 */
	protected static abstract class ContactsLoader extends AsyncTaskLoader
	{

		private List<Contact> cachedContacts = null;
		private final Context context;

		@SuppressWarnings("unchecked")
		@Override
		public void deliverResult(Object data)
		{
			deliverContacts((List<Contact>) data);
		}

		@Override
		public Object loadInBackground()
		{
			return loadContacts();
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onCanceled(Object data)
		{
			handleCanceled((List<Contact>) data);
		}

		public ContactsLoader(Context context)
		{
			super(context);
			this.context = context;
		}

		public List<Contact> loadContacts()
		{
			// Without READ_CONTACTS, a fresh empty list is returned. A null cursor gives an empty
			// list. The cursor is closed even if parseCursor throws. The cache is set on the main
			// thread, by deliverContacts, so a cancelled load leaves it unchanged.
			if (Permission.READ_CONTACTS.isGranted(context))
			{
				// Uses null selection arguments, so getSelection cannot rely on ? placeholders.
				Cursor cursor = context.getContentResolver().query(
						getContentUri(),
						getProjection(),
						getSelection(),
						null,
						getSortOrder()
				);
				List<Contact> contacts = new ArrayList<>();
				if (cursor != null)
				{
					try
					{
						contacts.addAll(parseCursor(cursor));
					} finally
					{
						cursor.close();
					}
				}
				return contacts;
			}
			return new ArrayList<>();
		}

		public void deliverContacts(List<Contact> data)
		{
			if (isReset() && data != null)
			{
				releaseContacts(data);
			}
			// The cache is updated even when not started, so the next onStartLoading delivers this
			// list from the cache.
			cachedContacts = data;
			// Results reach the callbacks only while the loader is started.
			if (isStarted())
			{
				super.deliverResult(data);
			}

			if (data != null)
			{
				releaseContacts(data);
			}
		}

		@Override
		protected void onStartLoading()
		{
			// A cached list is redelivered at once; otherwise forceLoad runs loadInBackground.
			if (cachedContacts != null)
			{
				deliverContacts(cachedContacts);
			} else
			{
				forceLoad();
			}
		}

		@Override
		protected void onStopLoading()
		{
			// Stopping cancels any load in flight; its result, if any, arrives through onCanceled
			// and handleCanceled.
			cancelLoad();
		}

		public void handleCanceled(List<Contact> data)
		{
			super.onCanceled(data);
			releaseContacts(data);
		}

		@Override
		protected void onReset()
		{
			// Stops loading and releases and clears the cache, so the next start queries again.
			super.onReset();
			onStopLoading();
			if (cachedContacts != null)
			{
				releaseContacts(cachedContacts);
				cachedContacts = null;
			}
		}

		@SuppressWarnings("UnusedParameters")
		protected void releaseContacts(List<Contact> contactsList)
		{
		}

		/**
		 * These four supply the arguments to the content resolver query in loadContacts.
		 */
		protected abstract Uri getContentUri();

		protected abstract String[] getProjection();

		protected abstract String getSelection();

		protected abstract String getSortOrder();

		/**
		 * Receives the open cursor; loadContacts closes it afterwards, even if parsing throws.
		 */
		protected abstract Collection<Contact> parseCursor(Cursor cursor);
	}
}
