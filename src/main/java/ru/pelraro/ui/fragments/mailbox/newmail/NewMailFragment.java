/*
 * Drives the compose screen for a new message: it builds recipient, subject, body, attachment and
 * schedule views, keeps them in step with an AttachmentsEditor, and turns the form into
 * SendMessagePersistParamsImpl for sending or for saving as a draft. A send starts in sendClicked
 * and passes the money-transaction and attachment-count gates. CalcImageAttachSizesEvent then
 * decides whether images should be scaled, and the send ends in SendMessageEvent, whose callback
 * closes the screen. Drafts take the same path through SendDraftEvent with looser validation.
 * Results of pickers, dialogs and other activities come back through onActivityResult keyed by
 * RequestCode, and the form survives recreation through matching onSaveInstanceState and
 * restoreState keys.
 */
package ru.pelraro.ui.fragments.mailbox.newmail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.CallSuper;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.nobu_games.android.view.web.MailMessageContainer;

import github.ankushsachdeva.emojicon.EmojiEditText;
import github.ankushsachdeva.emojicon.TabType;
import github.ankushsachdeva.emojicon.StickerPattern;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import park.exchange.client.app.R;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsFormatter;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.auth.BaseToolbarActivity;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.config.Configuration;
import ru.pelraro.config.strings.TextSetter;
import ru.pelraro.data.entities.AttachMoney;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;
import ru.pelraro.logic.addressbook.AddressBookAdapter;
import ru.pelraro.logic.cmd.CalcImageAttachSizes;
import ru.pelraro.logic.cmd.attachments.UploadAttachments;
import ru.pelraro.logic.cmd.sendmessage.SendMessageReason;
import ru.pelraro.logic.cmd.sendmessage.SendMessageType;
import ru.pelraro.logic.content.AccessCallBack;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.AttachmentsCountFormatter;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.Features;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.MailAttacheEntry;
import ru.pelraro.logic.content.MailAttacheEntryLocalFile;
import ru.pelraro.logic.content.MailItemTransactionCategory;
import ru.pelraro.logic.content.MoneyTransactionEntry;
import ru.pelraro.logic.content.Navigator;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.ProgressDetachable;
import ru.pelraro.logic.content.SendMailParamsMapper;
import ru.pelraro.logic.content.SendMessageParams;
import ru.pelraro.logic.content.SnackbarUpdater;
import ru.pelraro.logic.content.UploadType;
import ru.pelraro.logic.content.impl.AccessChecker;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.money.AttachMoneyConverter;
import ru.pelraro.logic.sendmessage.SendMailService;
import ru.pelraro.logic.share.NewMailParameters;
import ru.pelraro.logic.share.impl.AttachEntriesFactory;
import ru.pelraro.logic.share.impl.ShareIntentParser;
import ru.pelraro.mailbox.cmd.Cancellable;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.ui.AddressBookActivity;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.CancelMoneyTransactionDialog;
import ru.pelraro.ui.OnBackPressedHandler;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.dialogs.ActionListDialog;
import ru.pelraro.ui.dialogs.BaseLoadingDialog;
import ru.pelraro.ui.dialogs.ScaleAttachDialogFactory;
import ru.pelraro.ui.dialogs.MessageProgressDialog;
import ru.pelraro.ui.dialogs.ScaleImagesProgress;
import ru.pelraro.ui.dialogs.TextResultDialog;
import ru.pelraro.ui.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.ui.fragments.AddressBookSource;
import ru.pelraro.ui.fragments.AddressBookSourceFactory;
import ru.pelraro.ui.fragments.AttachMoneyViewModel;
import ru.pelraro.ui.fragments.adapter.AccountsSpinnerAdapter;
import ru.pelraro.ui.fragments.adapter.AddressBookAdapterFactory;
import ru.pelraro.ui.fragments.adapter.AttachAdapterItem;
import ru.pelraro.ui.fragments.adapter.AttachmentsEditor;
import ru.pelraro.ui.fragments.adapter.AttachmentsItemDecoration;
import ru.pelraro.ui.fragments.adapter.BaseAttachmentsAdapter;
import ru.pelraro.ui.fragments.adapter.EditAttachmentsAdapter;
import ru.pelraro.ui.fragments.mailbox.AttachmentsItemAnimator;
import ru.pelraro.ui.fragments.mailbox.CloudActivity;
import ru.pelraro.ui.fragments.mailbox.CloudMessageBuilder;
import ru.pelraro.ui.fragments.mailbox.MailboxSyncManager;
import ru.pelraro.ui.fragments.mailbox.WriteExternalStoragePermissionCheckEvent;
import ru.pelraro.ui.fragments.mailbox.newmail.filepicker.AnimatedViewSwitcher;
import ru.pelraro.ui.fragments.mailbox.newmail.filepicker.FilePickerFragment;
import ru.pelraro.ui.fragments.settings.AccountAvatarAndNameFragment;
import ru.pelraro.ui.fragments.settings.BaseSettingsActivity;
import ru.pelraro.ui.fragments.settings.FileAttachmentCallback;
import ru.pelraro.ui.fragments.settings.GetPhotoFromCamera;
import ru.pelraro.uikit.dialog.AlertDialogBuilder;
import ru.pelraro.uikit.dialog.DateTimePickerDialog;
import ru.pelraro.uikit.view.ErrorTextView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.reporter.ErrorReporter;
import ru.pelraro.utils.ActivityHelper;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.recipients.EmailToken;
import ru.pelraro.utils.recipients.EmailTokenizer;
import ru.pelraro.view.letterview.EditableLetterView;

/**
 * Fragment that hosts the compose form inside a MailMessageContainer whose web view stays hidden.
 * The login field selects the sending account and also drives the signature, the feature flags and
 * the account spinner. Access checks, image-size calculation, sending and photo attaching run as
 * FragmentAccessEvent subclasses passed to performAccess, and the static nested events reach the
 * fragment through getOwnerOrThrow or getOwner.
 */
@LogConfig(logLevel = Level.D, logTag = "NewMailFragment")
public class NewMailFragment extends AbstractWebViewHandlerFragment
		implements CloudActivity, CompoundLetterView.OnActivatedListener, FileAttachmentCallback, OnBackPressedHandler,
		DateTimePickerDialog.Listener
{

	private static final Log LOG = Log.getLog(NewMailFragment.class);

	private boolean firstLaunch = true;
	private View rootView;
	private RecyclerView attachmentsGallery;
	private BaseAttachmentsAdapter attachmentsAdapter;
	private AttachmentsEditor attachmentsEditor;
	private ErrorTextView attachmentsCountLabel;
	protected EditText subjectEdit;

	private AccountsSpinnerAdapter accountsAdapter;

	protected CompoundLetterView toField;
	protected CompoundLetterView copyField;
	protected CompoundLetterView blindCopyField;
	protected CompoundLetterView copyBlindCopyField;
	protected AlertDialogBuilder attachLimitDialog;

	private ScaleImagesProgress scaleProgressDialog;


	/**
	 * Signature text last written into the body. switchSignature swaps it for the new account's
	 * signature only while the body still ends with it. Once the tail no longer matches, it
	 * becomes null and later account switches leave the body alone.
	 */
	private String signature;

	protected EmojiEditText bodyEdit;
	private ImageButton toggleButton;
	protected CommonDataManager dataManager;
	protected Navigator navigator;
	private MailMessageContainer mailMessageContainer;
	private String login;
	private SnackbarUpdater snackbarUpdater;
	/**
	 * Emoji and sticker panel created together with the fragment. setupEmoji binds it to bodyEdit
	 * and the current views each time the view is built, and onDestroyView releases it.
	 */
	private final github.ankushsachdeva.emojicon.EmojiPanel emojiManager = new github.ankushsachdeva.emojicon.EmojiPanel();
	private String photoFilePath;
	/**
	 * Autocomplete adapters currently attached to the four letter views. refreshAutocomplete
	 * removes a view's old adapter before adding its replacement, so the list holds one entry per
	 * view, and handleAddressResult notifies every entry of a picked address.
	 */
	private List<AddressBookAdapter> addressBookEntries = new ArrayList<>();
	/**
	 * Chosen scheduled send time, or null for an immediate send. It is cleared when scheduling
	 * becomes unavailable (refreshSendLater) or when the user deletes it, and it is saved under
	 * "send_date" only when set.
	 */
	@Nullable
	private Date sendDate;
	private LinearLayout scheduleLayout;
	private View scheduleButton;
	private TextView scheduleTimeLabel;
	private boolean viewCreated = false;
	/**
	 * Whether scheduled sending is offered at all: SEND_LATER must be enabled for the login and no
	 * money attachment may be present. isSendLater also needs sendDate to be set.
	 */
	private boolean sendLater;
	/**
	 * Sticker pack named by a launching intent with the sticker action. applyStickerTab uses it
	 * once and then sets it back to null.
	 */
	@Nullable
	private String stickerPackName;
	private AnimatedViewSwitcher emojiSwitcher;
	private View.OnFocusChangeListener focusListener;
	/**
	 * Stops sendClicked from starting a second send. It is set after the request is handed to the
	 * data manager and cleared by either SendMessageCallback method.
	 */
	private boolean sending = false;
	/**
	 * Time preselected in the last date picker, in epoch milliseconds. onDateTimePicked passes it
	 * to DelayFormatter as the default, so picking the preselected minute reports "default".
	 */
	private long scheduledTime;
	/**
	 * Contact source rebuilt on every resume; createAddressEntry builds each autocomplete adapter
	 * from it.
	 */
	private AddressBookSource contactsCache;

	/**
	 * Moves focus to the view named as next-focus-down by the field that asked; a field with NO_ID
	 * is left alone. The focus request is posted, so it runs after the current input event has
	 * finished.
	 */
	private EditableLetterView.OnFocusNextListener nextFocusHandler = new EditableLetterView.OnFocusNextListener() {
		@Override
		public void onFocusNext(View view)
		{
			int nextId = view.getNextFocusDownId();
			if (nextId == View.NO_ID)
				return;

			final View nextView = getView().findViewById(nextId);
			if (nextView != null)
			{
				nextView.post(new Runnable() {
					@Override
					public void run()
					{
						nextView.requestFocus();
					}
				});
			}
		}
	};

	/**
	 * Opens the address book for a result. The request code tells handleAddressResult which field
	 * receives the picked contact.
	 */
	private void startAddressBook(RequestCode addressRequestCode)
	{
		Intent intent = new Intent(getActivity(), AddressBookActivity.class);
		startActivityForResult(intent, addressRequestCode);
	}

	/**
	 * Each of the four listeners below starts the address book with its own field's request code,
	 * so the reply can be routed back to that field.
	 */
	CompoundLetterView.OnAddressAddListener toSelectListener = new CompoundLetterView.OnAddressAddListener()
	{
		@Override
		public void onAddressAdd()
		{
			startAddressBook(RequestCode.SELECT_ADDRESS_FOR_TO_FIELD);
		}
	};

	CompoundLetterView.OnAddressAddListener ccSelectListener = new CompoundLetterView.OnAddressAddListener()
	{
		@Override
		public void onAddressAdd()
		{
			startAddressBook(RequestCode.SELECT_ADDRESS_FOR_CC_FIELD);
		}
	};

	CompoundLetterView.OnAddressAddListener bccSelectListener = new CompoundLetterView.OnAddressAddListener()
	{
		@Override
		public void onAddressAdd()
		{
			startAddressBook(RequestCode.SELECT_ADDRESS_FOR_BCC_FIELD);
		}
	};

	CompoundLetterView.OnAddressAddListener ccBccSelectListener = new CompoundLetterView.OnAddressAddListener()
	{
		@Override
		public void onAddressAdd()
		{
			startAddressBook(RequestCode.SELECT_ADDRESS_FOR_CC_BCC_FIELD);
		}
	};

	/**
	 * Removes the tapped gallery item. A file attachment goes through the editor, whose change
	 * listener then rebuilds the gallery, while a money entry is cancelled or confirmed first. The
	 * analytics block that follows recurs across this class: it uses the activity while attached
	 * and a DetachedAnalyticsContext otherwise, and only the attached case sends the event.
	 */
	BaseAttachmentsAdapter.OnRemoveListener attachmentRemoveListener = new BaseAttachmentsAdapter.OnRemoveListener()
	{
		@Override
		@Analytics
		public void onRemove(int position)
		{
			AttachAdapterItem attacheEntry = attachmentsAdapter.getEntry(position);
			if (attacheEntry instanceof MailAttacheEntry)
			{
				attachmentsEditor.removeAttachment((MailAttacheEntry) attacheEntry);
			} else if (attacheEntry instanceof MoneyTransactionEntry)
			{
				cancelOrConfirmTransaction((MoneyTransactionEntry) attacheEntry);
			}
			ContextWrapper context;
			if (isAdded())
			{
				context = getActivity();
			} else
			{
				context = new DetachedAnalyticsContext();
			}
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("Action", "RemoveAttach");
			if (!(context instanceof DetachedAnalyticsContext))
			{
				AnalyticsTracker.from(context).trackEvent("EditMessage_Action", params);
			}
		}
	};

	/**
	 * Every editor change funnels into refreshAttachments, which rebuilds the adapter, the labels
	 * and the send-later state.
	 */
	private final AttachmentsEditor.OnChangeListener attachmentsCallback = new AttachmentsEditor.OnChangeListener()
	{
		@Override
		public void onChanged()
		{
			refreshAttachments();
		}
	};

	/**
	 * Keeps the caret visible inside the scrolling container as the body text changes.
	 */
	private TextWatcher bodyTextWatcher = new CursorScrollWatcher();

	/**
	 * True when the gallery has anything to show, whether file attachments or money entries.
	 */
	private boolean hasContent()
	{
		return hasAttachments() || !getMoneyEntries().isEmpty();
	}

	/**
	 * Shows or hides the gallery, its label and its divider together. The count label adds money
	 * entries to file entries, so 2 files and 1 transfer give 3, and the formatter also receives
	 * the file list itself.
	 */
	private void refreshAttachmentsVisibility()
	{
		int visibility = hasContent() ? View.VISIBLE : View.GONE;
		List<MailAttacheEntry> entries = new ArrayList<MailAttacheEntry>(attachmentsEditor.getAttachments());

		if (hasContent())
		{
			attachmentsCountLabel.setText(AttachmentsCountFormatter.format(getActivity(), entries.size() + getMoneyEntries().size(), entries));
		}
		attachmentsGallery.setVisibility(visibility);
		rootView.findViewById(R.id.attachments_label).setVisibility(visibility);
		rootView.findViewById(R.id.gray_line_divider3).setVisibility(visibility);
		refreshMoneyWarning();
	}

	/**
	 * Shows the money notice when the editor holds a money attachment. In that case divider 3 is
	 * set INVISIBLE after refreshAttachmentsVisibility has set it, which is why this runs last
	 * there.
	 */
	private void refreshMoneyWarning()
	{
		final boolean hasMoney = attachmentsEditor.hasMoneyAttachment();
		final int visibility = hasMoney ? View.VISIBLE : View.GONE;
		rootView.findViewById(R.id.money_warning).setVisibility(visibility);
		if (hasMoney)
		{
			rootView.findViewById(R.id.gray_line_divider3).setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.notice_warning_divider).setVisibility(View.GONE);
			TextView myLabel = (TextView) rootView.findViewById(R.id.warning_message);
			TextSetter.setText(myLabel, R.string.transaction_notice_text);
		}
	}

	/**
	 * Runs before any view exists, so attachmentsEditor is still null here; canEnableSchedule
	 * depends on getMoneyEntries returning an empty list in that case. A saved login wins over the
	 * profile default, so a recreated screen keeps the account the user picked.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		dataManager = CommonDataManager.from(getActivity());

		if (savedInstanceState != null)
			setLogin(savedInstanceState.getString("current_login"));
		else
			setLogin(getDefaultLogin());
		setHasOptionsMenu(true);
		loadContacts();
		sendLater = canEnableSchedule();
	}

	/**
	 * Both conditions are checked again by refreshSendLater after every attachment change, so
	 * attaching money turns scheduling off.
	 */
	protected boolean canEnableSchedule()
	{
		return dataManager.isFeatureEnabled(login, Features.SEND_LATER, getContext()) && getMoneyEntries().isEmpty();
	}

	/**
	 * With this feature on, checkAttachmentSize lets every size pass, and updateUploadTypes may
	 * route files to CLOUD.
	 */
	protected boolean hasUnlimitedUpload()
	{
		return dataManager.isFeatureEnabled(login, Features.UNLIMITED_UPLOAD, getContext());
	}

	/**
	 * Returns null when no profile is loaded. updateActionBar then leaves the action bar alone,
	 * and checkAccountChanged tries again on the next resume.
	 */
	@Nullable
	protected String getDefaultLogin()
	{
		MailboxProfile profile = dataManager.getContentDataManager().getProfile();
		return profile == null ? null : profile.getLogin();
	}

	/**
	 * Finds again a scale progress dialog left over from before recreation, so isScaleDialogShown
	 * still blocks a second size calculation.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		scaleProgressDialog = (ScaleImagesProgress) getActivity().getSupportFragmentManager().findFragmentByTag("scale_progress_dialog");
	}

	private void loadContacts()
	{
		dataManager.requestContactsSync("park.exchange.client.app.contacts");
	}

	/**
	 * The view-dependent refreshes run only after onCreateContentView has finished. The contact
	 * source and the autocomplete adapters are rebuilt each time, and access to new mail is
	 * checked on every resume.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if (viewCreated)
		{
			checkAccountChanged();
			updateTaskDescription(subjectEdit.getText());
			contactsCache = AddressBookSourceFactory.create(getActivity());
			refreshAddressBook();
		}
		performAccess(new NewMailFragment.CheckAccessEvent(this));
	}

	/**
	 * Builds the form in a fixed order: header and action bar, letter views, attachment and
	 * schedule views, then subject and body, and only then restoreState. Restoring fills the
	 * letter views, replaces the attachment adapter's entries and calls updateScheduleViews, so
	 * all of those must already exist. setupEmoji runs later, from onViewCreated.
	 */
	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setSoftInputMode();
		final View headerView = inflater.inflate(getLayoutRes(), container, false);
		rootView = inflater.inflate(R.layout.new_mail_fragment, container, false);

		mailMessageContainer = (MailMessageContainer) rootView.findViewById(R.id.mailbox_mailmessage_content_view);
		mailMessageContainer.setHeader(headerView);
		// скрываем WebView
		mailMessageContainer.getWebView().setVisibility(View.GONE);
		setupHeader();
		refreshActionBar();

		ViewGroup coordinatorSnackLayout = (ViewGroup) rootView.findViewById(R.id.coordinator_layout);
		snackbarUpdater = new SnackbarUpdater(coordinatorSnackLayout, inflater, getContext());

		toField = (CompoundLetterView) rootView.findViewById(R.id.to);
		bindLetterView(toField, toSelectListener, true);

		copyField = (CompoundLetterView) rootView.findViewById(R.id.copy);
		bindLetterView(copyField, ccSelectListener, true);

		blindCopyField = (CompoundLetterView) rootView.findViewById(R.id.blind_copy);
		bindLetterView(blindCopyField, bccSelectListener, true);

		copyBlindCopyField = (CompoundLetterView) rootView.findViewById(R.id.copy_blind_copy);
		bindLetterView(copyBlindCopyField, ccBccSelectListener, false);

		setupAttachments();
		setupSchedule();

		subjectEdit = (EditText) rootView.findViewById(R.id.subject);
		rootView.findViewById(R.id.subject_label).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				subjectEdit.requestFocus();
			}
		});
		// With several accounts the action bar shows the account spinner instead of a title, so
		// the subject-to-title watcher is attached only for a single account.
		if (!hasMultipleAccounts())
		{
			SubjectWatcher subjectWatcher = new SubjectWatcher();
			subjectEdit.addTextChangedListener(subjectWatcher);
			subjectEdit.setOnFocusChangeListener(subjectWatcher);
		}

		bodyEdit = (EmojiEditText) rootView.findViewById(R.id.mailbox_create_new_body);
		bodyEdit.setEmojiconSource(new EmojiconProvider(getContext()));
		bodyEdit.addTextChangedListener(bodyTextWatcher);
		bodyEdit.setFilters(new InputFilter[]{new SmileInputFilter()});

		// The body is seeded with the signature. isEmptyDraft treats a body equal to getSignature
		// as empty, and switchSignature swaps this tail when the account changes.
		signature = getSignature();
		bodyEdit.setText(signature);

		AccessibilityManager accessibilityManager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (accessibilityManager != null && accessibilityManager.isEnabled())
		{
			// keeps the cursor where it was when the body gets accessibility focus
			bodyEdit.setAccessibilityDelegate(new View.AccessibilityDelegate()
			{
				// Focus saves the caret position and arms a restore, and a text change disarms it.
				// The first selection change after focus then puts the saved caret back, and later
				// ones are left alone.
				private boolean selectionRestored = true;
				private int savedSelection = 0;

				@Override
				public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event)
				{
					if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED)
					{
						selectionRestored = false;
						savedSelection = bodyEdit.getSelectionStart();
					} else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)
					{
						selectionRestored = true;
					} else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED && !selectionRestored)
					{
						selectionRestored = true;
						bodyEdit.setSelection(savedSelection);
					}
					super.onPopulateAccessibilityEvent(host, event);
				}
			});
		}

		if (rootView.findViewById(R.id.scrollview) != null)
		{
			rootView.findViewById(R.id.scrollview).setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					return false;
				}
			});
		}

		rootView.findViewById(R.id.add_attach_btn).setOnClickListener(new AttachClickListener());

		restoreState(savedInstanceState);

		// With money attached, the account spinner position is fixed to the current login.
		if (hasMoneyAttachments())
		{
			selectCurrentAccount();
		}

		viewCreated = true;

		// Only a fresh screen moves focus to the To field.
		if (savedInstanceState == null)
		{
			toField.requestFocus();
		}

		return rootView;
	}

	/**
	 * Wires a letter view to its address-book listener, the shared next-focus handler and this
	 * fragment as activation listener. The adapter starts as null, and refreshAutocomplete
	 * installs one on resume. Only views with highlightOnFocus get a FocusHighlighter, which then
	 * drives setFocusedState from input focus.
	 */
	private void bindLetterView(@NonNull CompoundLetterView letterView, @NonNull CompoundLetterView.OnAddressAddListener onAddressAddListener, boolean highlightOnFocus)
	{
		letterView.setAdapter(null);
		letterView.setOnAddressAddListener(onAddressAddListener);
		letterView.setOnFocusNextListener(nextFocusHandler);
		letterView.setOnActivatedListener(this);
		letterView.setFocusedState(highlightOnFocus);

		if (highlightOnFocus)
		{
			setupLetterView(letterView);
		}
	}

	/**
	 * The emoji panel is set up here, using the finished view as its container.
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setupEmoji(ActivityHelper.cast(view, ViewGroup.class));
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode)
	{
		updateEmojiSwitcher();
	}

	/**
	 * Connects the toggle button, the view switcher and the emoji panel to bodyEdit. The switcher
	 * starts on child 1 if the panel is still showing and on child 0 otherwise, and its animations
	 * are turned off after that. A pending sticker pack focuses the body, and updateEmojiSwitcher
	 * then shows the toggle only while the body has focus.
	 */
	private void setupEmoji(ViewGroup container)
	{
		setBodyFocusListener(new FocusChangeHandler());
		bodyEdit.setOnFocusChangeListener(getBodyFocusListener());
		toggleButton = (ImageButton) container.findViewById(R.id.toggle_btn);
		toggleButton.setImageDrawable(createToggleDrawable());
		toggleButton.setOnClickListener(new ToggleClickListener());
		emojiSwitcher = (AnimatedViewSwitcher) container.findViewById(R.id.toggleEmoji);
		boolean needShowEmoji = emojiManager.isShowing();
		emojiSwitcher.switchTo(needShowEmoji ? 1 : 0);
		emojiSwitcher.setAnimationsEnabled(false);
		emojiManager.setOnStickerInsertedListener(new StickerInsertListener());
		emojiManager.setOnSoftKeyboardOpenCloseListener(new EmojiPanelListener());
		emojiManager.setBottomPaddingListener(new KeyboardPaddingListener());
		emojiManager.setPanelVisibilityListener(new KeyboardVisibilityListener());
		emojiManager.setEditText(bodyEdit);
		emojiManager.setOnTabSelectedListener(new EmojiPanelTabs((ViewGroup) container.findViewById(R.id.emoji_panel)));
		emojiManager.setEmojiconSource(new EmojiconProvider(getContext()));
		emojiManager.setStickerSource(new StickerProvider(getContext()));
		emojiManager.setContainer(container);
		focusBodyIfNeeded();
		updateEmojiSwitcher();
	}

	protected void setBodyFocusListener(OnFocusChangeListener focusHandler)
	{
		focusListener = focusHandler;
	}

	protected OnFocusChangeListener getBodyFocusListener()
	{
		return focusListener;
	}

	/**
	 * Stacks the background drawable under the smile icon in one LayerDrawable.
	 */
	private Drawable createToggleDrawable()
	{
		Drawable drawable = getContext().getDrawable(R.drawable.ic_keyboard_smile);
		Drawable background_drawable = getContext().getDrawable(R.drawable.ic_keyboard_smile_bg);
		return new LayerDrawable(new Drawable[]{background_drawable, drawable});
	}

	/**
	 * Scrolls the container to the activated letter view's Y plus its own scroll offset, then
	 * sizes its dropdown for the space left below it.
	 */
	@Override
	public void onActivated(@NonNull CompoundLetterView view)
	{
		mailMessageContainer.scrollTo(0, (int) view.getY() + view.getScrollOffset());
		adjustDropdown(view);
	}

	/**
	 * Measures the on-screen space from the view's bottom to the fragment's bottom. For example,
	 * with the fragment at y=100 and 1500 px tall and the view's bottom at y=600, the space is
	 * 1500 - 500 = 1000 px. Above list_height the dropdown wraps its content; otherwise it is
	 * fixed at list_height. Nothing changes while the fragment has no view.
	 */
	private void adjustDropdown(@NonNull CompoundLetterView view)
	{
		int[] location = new int[2];

		int viewsTopOffset;
		int viewBottomOffset;
		if (getView() != null)
		{
			getView().getLocationOnScreen(location);
			viewsTopOffset = location[1];

			view.getLocationOnScreen(location);
			viewBottomOffset = location[1] + view.getHeight();

			int minimalHeight = getResources().getDimensionPixelOffset(R.dimen.list_height);
			int space = getView().getHeight() - (viewBottomOffset - viewsTopOffset);
			if (space > minimalHeight)
			{
				view.setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			} else
			{
				view.setDropDownHeight(minimalHeight);
			}
		}
	}

	/**
	 * The toggle is visible only while the body has focus, and losing focus also closes the panel.
	 */
	private void updateEmojiSwitcher()
	{
		if (bodyEdit.hasFocus())
		{
			emojiSwitcher.setVisibility(View.VISIBLE);
		} else
		{
			emojiSwitcher.setVisibility(View.GONE);
			emojiManager.dismiss();
		}
	}

	/**
	 * isInMultiWindowMode exists only from API 24, hence the version check comes first.
	 */
	private boolean isInMultiWindow()
	{
		return Build.VERSION.SDK_INT >= 24
				&& getActivity() != null
				&& getActivity().isInMultiWindowMode();
	}

	private void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Starts unhighlighted and lets input focus turn the highlight on and off afterwards.
	 */
	public void setupLetterView(CompoundLetterView view)
	{
		view.setFocusedState(false);
		view.setInputFocusChangeListener(new FocusHighlighter(view));
	}

	/**
	 * While the subject has focus the title mirrors it; on losing focus, updateActionBar puts the
	 * login or the spinner back.
	 */
	private void updateActionBarTitle(boolean hasFocus)
	{
		if (hasFocus)
		{
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(subjectEdit.getText().toString());
		} else
		{
			updateActionBar();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.newmail, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Home behaves like back: an untouched form closes, and otherwise the save-draft dialog
	 * appears.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.toolbar_action_send:
				sendClicked();
				return true;

			case android.R.id.home:
				handleBackAction();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The send icon switches to the send-later form whenever a send date is active.
	 * updateScheduleViews calls invalidateOptionsMenu, so this runs again after each schedule
	 * change.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		MenuItem sendItem = menu.findItem(R.id.toolbar_action_send);
		if (isSendLater())
		{
			sendItem.setIcon(R.drawable.ic_action_send_later);
		} else
		{
			sendItem.setIcon(R.drawable.ic_action_send);
		}
	}

	private void setupHeader()
	{
		final NewMailHeaderView header = (NewMailHeaderView) rootView.findViewById(R.id.header);
		setupHeaderView(header);
	}

	/**
	 * Tells the header which child ids are its recipient fields and divider before setup.
	 * restoreState and onSaveInstanceState later use its cc/bcc visibility.
	 */
	protected void setupHeaderView(NewMailHeaderView header)
	{
		header.setToFieldId(R.id.to);
		header.setCopyFieldId(R.id.copy);
		header.setBlindCopyFieldId(R.id.blind_copy);
		header.setCopyBlindCopyFieldId(R.id.copy_blind_copy);
		header.setDividerId(R.id.gray_line_divider_4);
		header.setup();
	}

	/**
	 * The spinner adapter holds the profile count seen last time. A different count, or no login
	 * at all, resets to the default login and rebuilds the action bar.
	 */
	private void checkAccountChanged()
	{
		if (getLogin() == null || dataManager.getMailboxProfiles().size() != accountsAdapter.getCount())
		{
			setLogin(getDefaultLogin());
			refreshActionBar();
		}
	}

	private void refreshActionBar()
	{
		updateActionBar();
	}

	/**
	 * Builds a fresh AccountsSpinnerAdapter on each call, so checkAccountChanged compares against
	 * the latest count. Does nothing while the login is null.
	 */
	private void updateActionBar()
	{
		final String login = getLogin();
		if (login != null)
		{
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			accountsAdapter = new AccountsSpinnerAdapter(getActivity());
			if (hasMultipleAccounts())
			{
				actionBar.setDisplayShowTitleEnabled(false);
				setupAccountSpinner(actionBar);
			} else
			{
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setTitle(login);
			}
		}
	}

	/**
	 * Inflates the spinner into the action bar's custom view and selects the current login's
	 * index. The listener is seeded with that login, so the first change can replace it in the
	 * copy fields.
	 */
	@SuppressLint("NewApi")
	private void setupAccountSpinner(ActionBar actionBar)
	{
		View container = LayoutInflater.from(getActivity()).inflate(R.layout.toolbar_accounts_spinner_view, null);
		final Spinner spinner = (Spinner) container.findViewById(R.id.spinner);
		spinner.setAdapter(accountsAdapter);
		String login = getLogin();
		spinner.setSelection(accountsAdapter.indexOfLogin(login));
		spinner.setOnItemSelectedListener(new AccountNavigationListener(login));
		ActionBar.LayoutParams optionsLayoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
		actionBar.setCustomView(container, optionsLayoutParams);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
	}

	private boolean hasMultipleAccounts()
	{
		return dataManager.getMailboxProfiles().size() > 1;
	}

	/**
	 * The schedule row starts hidden, and the clock button appears only if scheduling was allowed
	 * in onCreate. updateScheduleViews keeps both in step afterwards.
	 */
	private void setupSchedule()
	{
		scheduleLayout = (LinearLayout) rootView.findViewById(R.id.schedule_layout);
		scheduleLayout.setVisibility(View.GONE);
		scheduleButton = rootView.findViewById(R.id.schedule_btn);
		scheduleButton.setVisibility(sendLater ? View.VISIBLE : View.GONE);
		scheduleButton.setOnClickListener(new ScheduleIconClickListener());

		scheduleTimeLabel = (TextView) scheduleLayout.findViewById(R.id.schedule_time_label);
		scheduleTimeLabel.setFocusableInTouchMode(false);
		scheduleTimeLabel.setOnClickListener(new ChangeScheduleClickListener());
		ImageButton deleteButton = (ImageButton) scheduleLayout.findViewById(R.id.cancel_schedule_btn);
		deleteButton.setOnClickListener(new DeleteScheduleClickListener());
	}

	/**
	 * Either scheduling is off and both controls hide, or exactly one of them shows: the row with
	 * the chosen time when a date is set, or the clock button otherwise. invalidateOptionsMenu
	 * then refreshes the send icon.
	 */
	private void updateScheduleViews()
	{
		if (!sendLater)
		{
			scheduleLayout.setVisibility(View.GONE);
			scheduleButton.setVisibility(View.GONE);
		} else
		{
			boolean isSendLater = isSendLater();
			if (isSendLater)
			{
				// A date in the current year uses "dd MMMM"; any other year uses "dd MMM yyyy".
				// The time uses HH:mm or h:mm a, following the device's 24-hour setting, and every
				// "." is removed from the date part.
				boolean isFullDateFormat = sendDate.getYear() != new Date().getYear();
				boolean is24HourFormat = DateFormat.is24HourFormat(getContext());
				java.text.DateFormat dateFormat = new SimpleDateFormat(isFullDateFormat ? "dd MMM yyyy" : "dd MMMM", Locale.getDefault());
				java.text.DateFormat timeFormat = new SimpleDateFormat(is24HourFormat ? "HH:mm" : "h:mm a", Locale.getDefault());
				String label = dateFormat.format(sendDate).replace(".", "") + " " + timeFormat.format(sendDate);
				scheduleTimeLabel.setText(label);
			}
			scheduleLayout.setVisibility(isSendLater ? View.VISIBLE : View.GONE);
			scheduleButton.setVisibility(isSendLater ? View.GONE : View.VISIBLE);
		}
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Creates an empty editor, then the adapter, before hooking up the change listener, and lays
	 * the gallery out as a horizontal list. restoreEditorState may replace the editor later and
	 * must attach the same listener again.
	 */
	private void setupAttachments()
	{
		attachmentsGallery = (RecyclerView) rootView.findViewById(R.id.attachments_gallery);

		attachmentsEditor = new AttachmentsEditor();
		attachmentsCountLabel = (ErrorTextView) rootView.findViewById(R.id.mailbox_attach_count_label);
		attachmentsAdapter = createAttachmentsAdapter();
		attachmentsEditor.setOnChangeListener(attachmentsCallback);
		refreshAttachmentsVisibility();
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		attachmentsGallery.setItemAnimator(new AttachmentsItemAnimator());
		attachmentsGallery.addItemDecoration(new AttachmentsItemDecoration(getActivity()));
		attachmentsGallery.setLayoutManager(layoutManager);
		attachmentsGallery.setAdapter(attachmentsAdapter);
	}

	/**
	 * Starts empty; refreshAttachments fills it from the editor.
	 */
	protected BaseAttachmentsAdapter createAttachmentsAdapter()
	{
		return new EditAttachmentsAdapter(getActivity(), new ArrayList<MailAttacheEntry>(), getLogin(), attachmentRemoveListener);
	}

	/**
	 * A saved bundle restores the cc/bcc expansion, the four recipient lists, the camera path, the
	 * attachments and the send date. A fresh screen instead adds the user's own address to the
	 * copy fields when copy-to-self is on, and reacts to a photo or sticker launch intent.
	 */
	private void restoreState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			boolean isExpanded = savedInstanceState.getBoolean("cc_bcc_visible");
			((NewMailHeaderView) rootView.findViewById(R.id.header)).setCcBccVisible(isExpanded);
			restoreRecipients(savedInstanceState, "to", toField);
			restoreRecipients(savedInstanceState, "cc", copyField);
			restoreRecipients(savedInstanceState, "bcc", blindCopyField);
			restoreRecipients(savedInstanceState, "cc_bcc", copyBlindCopyField);
			restorePhotoPath(savedInstanceState);
			restoreAttachments(savedInstanceState);
			restoreSendDate(savedInstanceState);
		} else
		{
			addOwnLoginRecipients();
			handlePhotoIntent();
			handleStickerIntent();
		}
	}

	/**
	 * Each saved string comes from EmailToken.toString in toStringList and is tokenized again.
	 * addRecipients drops tokens without an email, and a missing key leaves the field empty.
	 */
	private void restoreRecipients(Bundle savedInstanceState, String key, CompoundLetterView letterView)
	{
		List<String> values = savedInstanceState.getStringArrayList(key);
		if (values != null)
		{
			for (String value : values)
			{
				addRecipients(EmailTokenizer.tokenize(value), letterView);
			}
		}
	}

	private void restorePhotoPath(Bundle savedInstanceState)
	{
		photoFilePath = savedInstanceState.getString("new_photo_file_path");
	}

	private void restoreAttachments(Bundle savedInstanceState)
	{
		AttachmentsEditor.State state = (AttachmentsEditor.State) savedInstanceState.getSerializable("attachments_editor_state");
		if (state != null)
		{
			restoreEditorState(state);
		}
	}

	/**
	 * A launch with the new-mail-photo action opens the camera at once.
	 */
	private void handlePhotoIntent()
	{
		if (TextUtils.equals(getActivity().getIntent().getAction(), getString(R.string.action_new_mail_photo)))
		{
			openCamera();
		}
	}

	private void handleStickerIntent()
	{
		Intent intent = getActivity().getIntent();
		if (TextUtils.equals(intent.getAction(), getString(R.string.action_new_mail_with_sticker)))
		{
			stickerPackName = intent.getStringExtra("sticker-pack-name");
		}
	}

	/**
	 * The key is absent when no date was set, which leaves sendDate null. The views are refreshed
	 * either way.
	 */
	private void restoreSendDate(Bundle savedInstanceState)
	{
		if (savedInstanceState.containsKey("send_date"))
		{
			sendDate = new Date(savedInstanceState.getLong("send_date"));
		}
		updateScheduleViews();
	}

	/**
	 * Replaces the editor built in setupAttachments with one made from the saved state and
	 * attaches attachmentsCallback again, since the listener belongs to the editor object. Upload
	 * types are worked out again before the adapter is filled, and refreshSendLater then applies
	 * the money rule to scheduling once more.
	 */
	protected void restoreEditorState(AttachmentsEditor.State state)
	{
		attachmentsEditor = new AttachmentsEditor(state);
		attachmentsEditor.setOnChangeListener(attachmentsCallback);
		updateUploadTypes();
		final ArrayList<MailAttacheEntry> fileAttaches = attachmentsEditor.getFileAttachments();
		ArrayList<AttachAdapterItem> entries = new ArrayList<AttachAdapterItem>();
		entries.addAll(fileAttaches);
		entries.addAll(getMoneyEntries());
		attachmentsAdapter.setEntries(entries);
		refreshAttachments();
		refreshSendLater();
	}

	/**
	 * Returns an empty list while the editor is null, which is the case during onCreate before
	 * setupAttachments runs.
	 */
	protected Collection<MoneyTransactionEntry> getMoneyEntries() {
		return attachmentsEditor != null ? AttachMoneyConverter.toViewModels(attachmentsEditor.getMoneyAttachments()) : Collections.<MoneyTransactionEntry>emptyList();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		getActivity().overridePendingTransition(R.anim.activity_open_out, R.anim.activity_exit_out);
	}

	/**
	 * Called after an account change. The old signature is replaced only if the body still ends
	 * with it; otherwise signature becomes null and the body is kept. refreshAttachments follows
	 * because the new login's feature flags govern upload types, size checks and scheduling.
	 */
	private void switchSignature()
	{
		if (signature != null)
		{
			String newSignature = getSignature();
			String body = getBodyText();
			body = replaceSignature(body, signature, newSignature);
			if (body == null)
			{
				signature = null;
			} else
			{
				signature = newSignature;
				bodyEdit.setText(body);
			}
		}
		refreshAttachments();
	}

	/**
	 * A change in availability either way discards any chosen date, so a schedule set before money
	 * was attached does not outlive it.
	 */
	private void refreshSendLater()
	{
		final boolean wasSendLater = sendLater;
		sendLater = canEnableSchedule();
		if (wasSendLater != sendLater)
		{
			sendDate = null;
			updateScheduleViews();
		}
	}

	protected String replaceSignature(String body, String oldSignature, String newSignature)
	{
		LOG.d(oldSignature + " > " + newSignature);
		return replaceTail(body, oldSignature, newSignature);
	}

	/**
	 * Swaps tail for newTail only when src ends with tail, and returns null otherwise. Example:
	 * src "Hi\n\n--\nA" (8 chars) and tail "\n\n--\nA" (6 chars) give lastIndexOf 2, which equals
	 * 8 - 6, so newTail "\n\n--\nB" yields "Hi\n\n--\nB". An empty tail matches at src.length(),
	 * so newTail is simply appended.
	 */
	private static String replaceTail(String src, String tail, String newTail)
	{
		final int lastTailIndex = src.lastIndexOf(tail);
		if (lastTailIndex > -1 && lastTailIndex == src.length() - tail.length())
		{
			String withoutTail = src.substring(0, lastTailIndex);
			return withoutTail + newTail;
		} else
		{
			return null;
		}
	}

	/**
	 * Replaces firstLine only when it starts src or starts a line and is followed by the end of
	 * src, a space or a newline; otherwise returns null. Example: src "Hi Bob\nText" and firstLine
	 * "Hi Bob" give offset 0, end index 5 and next char '\n', so the first occurrence is replaced.
	 * firstLine is quoted, so regex characters in it match literally.
	 */
	protected static String replaceFirstLine(String src, String firstLine, String newFirstLine)
	{
		final int firstLineOffset = src.indexOf(firstLine);
		if (firstLineOffset == -1 || (firstLineOffset > 0 && src.charAt(firstLineOffset - 1) != '\n'))
		{
			return null;
		}
		final int firstLineEnd = firstLineOffset + firstLine.length() - 1;
		if (firstLineEnd != src.length() - 1)
		{
			if (firstLineEnd >= src.length())
			{
				return null;
			}
			if (src.charAt(firstLineEnd + 1) != ' ' && src.charAt(firstLineEnd + 1) != '\n')
			{
				return null;
			}
		}
		return src.replaceFirst(Pattern.quote(firstLine), newFirstLine);
	}

	/**
	 * A null token array is ignored. Each token with an email becomes a chip holding the trimmed
	 * address and the token's name.
	 */
	protected void addRecipients(EmailToken[] tokens, CompoundLetterView letterView)
	{
		if (tokens == null)
		{
			return;
		}
		for (EmailToken token : tokens)
		{
			if (token.getEmail() != null)
			{
				letterView.addRecipient(new RecipientChip(token.getEmail().trim(), token.getName()));
			}
		}
	}

	/**
	 * Copy-to-self puts the profile login into both the bcc field and the combined cc/bcc field.
	 * AccountNavigationListener swaps that address when the account changes.
	 */
	private void addOwnLoginRecipients()
	{
		MailboxProfile profile = dataManager.getContentDataManager().getProfile();
		if (profile != null && BaseSettingsActivity.isCopyToSelfEnabled(getActivity()))
		{
			blindCopyField.addRecipient(new RecipientChip(profile.getLogin()));
			copyBlindCopyField.addRecipient(new RecipientChip(profile.getLogin()));
		}
	}

	/**
	 * Upload types are worked out first, so the adapter shows the current CLOUD or DEFAULT
	 * routing. After that the count label switches to its error state when the size check fails,
	 * and scheduling is checked again because money entries disable it.
	 */
	protected void refreshAttachments()
	{
		updateUploadTypes();
		ArrayList<AttachAdapterItem> entries = new ArrayList<AttachAdapterItem>();
		entries.addAll(attachmentsEditor.getAttachments());
		entries.addAll(getMoneyEntries());
		attachmentsAdapter.setEntries(entries);
		refreshAttachmentsVisibility();
		UserDataValidator.Result result = checkAttachmentSize();
		attachmentsCountLabel.setErrorState(result.isError());
		refreshSendLater();
	}

	private boolean hasAttachments()
	{
		return getAttachmentsCount() > 0;
	}

	/**
	 * The 100 in the message is the same limit proceedSend checks. The positive button runs the
	 * listener passed in, and the negative one only cancels.
	 */
	private AlertDialogBuilder createTooManyAttachmentsDialog(DialogInterface.OnClickListener clickListener)
	{
		AlertDialogBuilder.Builder alertDialogBuilder = new AlertDialogBuilder.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.error)
				.setMessage(getString(R.string.new_letter_too_many_attachments, String.valueOf(100)))
				.setCancelable(true)
				.setPositiveButton(R.string.new_letter_send, clickListener)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						dialogInterface.cancel();
					}
				});
		return alertDialogBuilder.create();
	}

	/**
	 * Dismisses and forgets the limit dialog, so a new one never stacks on top of an old one.
	 */
	private void dismissAttachLimitDialog()
	{
		if (attachLimitDialog != null)
		{
			attachLimitDialog.dismiss();
			attachLimitDialog = null;
		}
	}

	/**
	 * With unlimited upload every size passes. Otherwise file and money attachment sizes are
	 * summed and judged by AttachmentsSizeValidator.
	 */
	private UserDataValidator.Result checkAttachmentSize()
	{
		if (hasUnlimitedUpload())
		{
			return new UserDataValidator.OkResult();
		}

		final long allFilesSize = attachmentsEditor.getTotalSize(attachmentsEditor.getFileAttachments());
		final long moneyAttachSize = attachmentsEditor.getTotalSize(attachmentsEditor.getMoneyAttachEntries());

		return new AttachmentsSizeValidator().getValidationResult(allFilesSize + moneyAttachSize);
	}

	/**
	 * firstError takes the first failing result in list order, so a size error is reported before
	 * a recipient or address error.
	 */
	protected List<UserDataValidator.Result> getSendValidationResults()
	{
		List<UserDataValidator.Result> validationResults = new ArrayList<UserDataValidator.Result>();
		validationResults.add(checkAttachmentSize());
		validationResults.add(validateRecipients());
		validationResults.add(validateEmails());
		return validationResults;
	}

	/**
	 * Drafts need no recipients: only address syntax and size are checked, in that order.
	 */
	protected List<UserDataValidator.Result> getDraftValidationResults()
	{
		List<UserDataValidator.Result> validationResults = new ArrayList<UserDataValidator.Result>();
		validationResults.add(validateEmails());
		validationResults.add(checkAttachmentSize());
		return validationResults;
	}

	private UserDataValidator.Result validateEmails()
	{
		return new EmailAddressesValidator().getValidationResult(collectRecipients());
	}

	/**
	 * Reads only the To, Cc and Bcc fields.
	 */
	private RecipientsHolder collectRecipients()
	{
		List<EmailToken> toTokens = toField.getTokens();
		List<EmailToken> ccTokens = copyField.getTokens();
		List<EmailToken> bccTokens = blindCopyField.getTokens();
		return new RecipientsHolder(toTokens, ccTokens, bccTokens);
	}

	protected UserDataValidator.Result validateRecipients()
	{
		return new RecipientsValidator().getValidationResult(collectRecipients());
	}

	/**
	 * A missing date is validated as time 0.
	 */
	private UserDataValidator.Result validateSendDate()
	{
		SendDateValidator sendDateValidation = new SendDateValidator(getContext());
		long sendTime = sendDate == null ? 0 : sendDate.getTime();
		return sendDateValidation.getValidationResult(sendTime);
	}

	/**
	 * Chooses SendLaterEvent when a send date is active and SendMessageEvent otherwise. It then
	 * logs send analytics: attachment, sticker and money counts, the message type, and bucketed
	 * body and signature lengths.
	 */
	@Analytics
	protected void sendMessage()
	{
		if (isSendLater())
		{
			performAccess(new SendLaterEvent(this));
		} else
		{
			performAccess(new SendMessageEvent(this));
		}
		ContextWrapper context;
		if (isAdded())
		{
			context = getActivity();
		} else
		{
			context = new DetachedAnalyticsContext();
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("Action", "Send");
		params.put("AttachCount", String.valueOf(getAttachmentsCount()));
		params.put("StickersCount", String.valueOf(getStickersCount()));
		params.put("MoneyCount", String.valueOf(getMoneyCount()));
		params.put("Mail", String.valueOf(getSendMessageType()));
		BodyLengthFormatter bodyLengthFormatter = new BodyLengthFormatter();
		params.put("BodyLength", String.valueOf(bodyLengthFormatter.format(getBodyLength())));
		boolean skipEvent = bodyLengthFormatter.isTrimmedCount();
		BodyLengthFormatter signatureLengthFormatter = new BodyLengthFormatter();
		params.put("SignatureLength", String.valueOf(signatureLengthFormatter.format(getSubscriptLength())));
		skipEvent = skipEvent || signatureLengthFormatter.isTrimmedCount();
		if (!(context instanceof DetachedAnalyticsContext) && !skipEvent)
		{
			AnalyticsTracker.from(context).trackEvent("EditMessage_Action", params);
		}
	}

	@Keep
	private int getMoneyCount()
	{
		return attachmentsEditor.getMoneyAttachments().size();
	}

	@Keep
	private int getStickersCount()
	{
		// Counts matches of the pattern from StickerPattern.get() in the body. The count is capped
		// at 99 so the analytics value stays within two digits.
		Matcher m = StickerPattern.get().matcher(bodyEdit.getText());
		int count = 0;
		while (m.find())
		{
			count++;
		}
		return Math.min(count, 99);
	}

	/**
	 * Counts body characters left after removing every sticker match, minus the signature length.
	 * For example, a 150-character body with one 10-character sticker match and a 20-character
	 * signature gives 120.
	 */
	@Keep
	private Integer getBodyLength() {
		CharSequence bodyText = bodyEdit.getText();
		Pattern smilesPattern = StickerPattern.get();
		bodyText = smilesPattern.matcher(bodyText).replaceAll("");
		return bodyText.length() - getSubscriptLength();
	}

	@Keep
	private Integer getSubscriptLength() {
		return getSignature().length();
	}

	@Keep
	private int getAttachmentsCount()
	{
		return attachmentsEditor.getAttachments().size();
	}

	/**
	 * Goes through reportError, so every validation failure also logs an EditMessage_Error event.
	 */
	protected void showValidationError(UserDataValidator.Result validationResult)
	{
		String errorMessage = validationResult.getErrorMessage(getActivity());
		reportError(errorMessage);
	}

	@Analytics
	private void reportError(String msg)
	{
		ErrorReporter.from(getContext())
				.error()
				.withMessage(msg)
				.show();

		ContextWrapper context;
		if (isAdded())
		{
			context = getActivity();
		} else
		{
			context = new DetachedAnalyticsContext();
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("Error", String.valueOf(msg));
		if (!(context instanceof DetachedAnalyticsContext))
		{
			AnalyticsTracker.from(context).trackEvent("EditMessage_Error", params);
		}
	}

	/**
	 * Null means every result passed.
	 */
	@Nullable
	protected static UserDataValidator.Result firstError(List<UserDataValidator.Result> validationResults)
	{
		for (UserDataValidator.Result validationResult : validationResults)
		{
			if (validationResult.isError())
			{
				return validationResult;
			}
		}
		return null;
	}

	/**
	 * Runs the draft event, which shares the send path but validates and labels the message as a
	 * draft.
	 */
	@Analytics
	private void saveDraftTracked()
	{
		performAccess(new SendDraftEvent(this));
		ContextWrapper context;
		if (isAdded())
		{
			context = getActivity();
		} else
		{
			context = new DetachedAnalyticsContext();
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("Action", "SaveInDrafts");
		if (!(context instanceof DetachedAnalyticsContext))
		{
			AnalyticsTracker.from(context).trackEvent("EditMessage_Action", params);
		}
	}

	/**
	 * Copies the form into the params, building the HTML body from the plain body just set. The
	 * editor state comes through getEditorState, so upload types are current. The send date is
	 * stored in whole seconds, so 90,500 ms becomes 90, and 0 means send now.
	 */
	protected void fillSendParams(SendMessagePersistParamsImpl sendParams)
	{
		sendParams.setTo(toField.getAddressesText());
		sendParams.setSubject(subjectEdit.getText().toString());
		sendParams.setMessageBodyPlain(getBodyText());

		final String bodyHtml = buildHtmlBody(HtmlBodyFactory.Content.fromPlain(sendParams.getMessageBodyPlain()));
		sendParams.setMessageBodyHtml(bodyHtml);

		sendParams.setCc(copyField.getAddressesText());
		sendParams.setBcc(blindCopyField.getAddressesText());
		sendParams.setLogin(getLogin());
		sendParams.saveAttachmentsEditorState(getEditorState());
		sendParams.setSendMessageType(getSendMessageType());
		sendParams.setSendingModeMessageId(getSendingModeId());
		sendParams.setSendDate(sendDate == null ? 0 : sendDate.getTime() / 1000);
		sendParams.setHtmlBodyFactory(getHtmlBodyFactory().name());
		sendParams.setTransactionCategory(MailItemTransactionCategory.NO_CATEGORIES);
	}

	/**
	 * Renders through the factory from getHtmlBodyFactory, with the login, the locale and empty
	 * attachment metadata.
	 */
	public String buildHtmlBody(HtmlBodyFactory.Content content)
	{
		return getHtmlBodyFactory().getBodyHtml(
				getContext(), content, getLogin(), getLocale(),
				SendMailParamsMapper.create(), HtmlBodyFactory.emptyAttachMetadata(getContext()), true);
	}

	/**
	 * Works out upload types again before taking the snapshot, so saved or sent state carries the
	 * current CLOUD or DEFAULT choice.
	 */
	protected AttachmentsEditor.State getEditorState()
	{
		updateUploadTypes();
		return getAttachmentsEditor().getState();
	}

	/**
	 * Without unlimited upload, every file uses DEFAULT. With it, files under 20 bytes are counted
	 * first and always stay DEFAULT. Larger files then follow in list order, adding to a running
	 * size and count, and switch to CLOUD once the size exceeds the budget or the count exceeds
	 * 100. Both totals only grow, so every later large file is CLOUD as well.
	 */
	private void updateUploadTypes()
	{
		ArrayList<MailAttacheEntry> attacheEntries = getAttachmentsEditor().getFileAttachments();
		if (hasUnlimitedUpload())
		{
			// Files at or above the size limit are counted against this budget. It is MAX_SIZE
			// (25 × 1024 × 1024 bytes) minus the size of any money attachments. For example, a
			// 1048576-byte money entry leaves 25165824 bytes for files.
			long allowedAttachSize = AttachmentsSizeValidator.MAX_SIZE - attachmentsEditor.getTotalSize(attachmentsEditor.getMoneyAttachEntries());
			// Worked example with a 25165824-byte budget and three files of 10485760 bytes: the
			// running totals 10485760, 20971520 and 31457280 give DEFAULT, DEFAULT and CLOUD.
			long allSize = 0;
			long fileCount = 0;
			for (MailAttacheEntry entry : attacheEntries)
			{
				long fileSize = entry.getFileSizeInBytes();
				if (fileSize >= 20L)
				{
					continue;
				}
				fileCount++;
				allSize += fileSize;
				entry.setUploadType(UploadType.DEFAULT);
			}

			for (MailAttacheEntry entry : attacheEntries)
			{
				long fileSize = entry.getFileSizeInBytes();
				if (fileSize < 20L)
				{
					continue;
				}
				allSize += fileSize;
				fileCount++;
				entry.setUploadType(allSize > allowedAttachSize || fileCount > 100L ? UploadType.CLOUD : UploadType.DEFAULT);
			}
		} else
		{
			for (MailAttacheEntry entry : attacheEntries)
			{
				entry.setUploadType(UploadType.DEFAULT);
			}
		}
	}

	public String getBodyText()
	{
		return bodyEdit.getText().toString();
	}

	/**
	 * NEW_MAIL_FRAGMENT here; fillSendParams also stores its name in the send params.
	 */
	protected HtmlBodyFactory getHtmlBodyFactory()
	{
		return HtmlBodyFactory.NEW_MAIL_FRAGMENT;
	}

	public Locale getLocale()
	{
		return getResources().getConfiguration().locale;
	}

	public SendMessageType getSendMessageType()
	{
		return SendMessageType.NEW_MAIL;
	}

	public String getLogin()
	{
		return login;
	}

	public void setLogin(String login)
	{
		this.login = login;
	}

	/**
	 * The host must be a BaseMailActivity; the cast supplies the navigator.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		navigator = ActivityHelper.cast(activity, BaseMailActivity.class).getNavigator();
	}

	/**
	 * Makes the window resize when the soft keyboard opens.
	 */
	private void setSoftInputMode()
	{
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	protected Iterable<AddressBookAdapter> getAddressBookEntries()
	{
		return addressBookEntries;
	}

	/**
	 * Works in independent passes. RESULT_OK dispatches by request code, and a money result of -2
	 * shows a network error. Any other result for SAVE_DRAFT means the user declined to save, so
	 * the form closes without a draft. Last, scaled attachments from the compress dialog replace
	 * the editor's list and resume the send or draft that asked for them.
	 */
	@Override
	public void onActivityResult(RequestCode requestCode, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case SELECT_ADDRESS_FOR_TO_FIELD:
				case SELECT_ADDRESS_FOR_CC_FIELD:
				case SELECT_ADDRESS_FOR_BCC_FIELD:
				case SELECT_ADDRESS_FOR_CC_BCC_FIELD:
					handleAddressResult(requestCode, data);
					break;
				// Paths from the file browser become entries, and the gallery scrolls to the
				// newest.
				case GET_ATTACH_FROM_FILE_BROWSER:
					final ArrayList<String> paths = data.getStringArrayListExtra("EXT_FILE_SET");
					final List<MailAttacheEntry> entries
							= AttachEntriesFactory.fromPaths(paths);
					addAttachments(entries);
					scrollAttachmentsToEnd();
					break;
				case GET_ATTACH_FROM_ANOTHER_APP:
					addSharedAttachments(data);
					break;
				case GET_ATTACH_FROM_GALLERY_BROWSER:
					final HashSet files = (HashSet) data.getSerializableExtra("EXT_FILE_SET");
					final List<MailAttacheEntry> selectedAttaches
							= AttachEntriesFactory.fromFiles(files);
					addAttachments(selectedAttaches);
					scrollAttachmentsToEnd();
					break;
				case SAVE_DRAFT:
					onSaveDraftRequested();
					break;
				case TAKE_PHOTO:
					performAccess(new NewMailFragment.TakePhotoEvent(this));
					break;
				case GET_ATTACH_FROM_CLOUD:
					addCloudAttachments(data);
					break;
				// A new transfer turns scheduling off through refreshSendLater and fixes the
				// spinner to the current account.
				case ATTACH_MONEY:
					addMoney((AttachMoney) data.getParcelableExtra("money_result"));
					refreshSendLater();
					selectCurrentAccount();
					break;
				case CANCEL_TRANSACTION:
					cancelTransaction();
					break;
				default:
					//ignore
			}
		}
		if (resultCode == -2 && requestCode == RequestCode.ATTACH_MONEY)
		{
			ErrorReporter.from(getContext())
					.error()
					.withMessage(getString(R.string.network_error))
					.show();
		}
		if (resultCode != Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case SAVE_DRAFT:
					cancelAndClose();//like back with no draft save
					break;
				default:
					//ignore
			}
		}
		// Checked whatever the resultCode is; the extra's presence alone marks a scale choice.
		if (data != null && data.hasExtra("extra_scaled_attachments"))
		{
			switch (requestCode)
			{
				case SELECT_SCALE:
					final List<MailAttacheEntry> scaledSend = (List<MailAttacheEntry>) data.getSerializableExtra("extra_scaled_attachments");
					attachmentsEditor.replaceAttachments(scaledSend);
					sendMessage();
					break;
				case SELECT_DRAFT_SCALE:
					final List<MailAttacheEntry> scaledDraft = (List<MailAttacheEntry>) data.getSerializableExtra("extra_scaled_attachments");
					attachmentsEditor.replaceAttachments(scaledDraft);
					saveDraftTracked();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Ignores an empty address. Every autocomplete adapter hears of the pick, and the display name
	 * falls back to the address. The request code picks which field receives the chip and which
	 * one takes focus.
	 */
	private void handleAddressResult(RequestCode requestCode, Intent data)
	{
		String address = data.getStringExtra("contact_email");
		String name = data.getStringExtra("contact_display_name");

		if (address != null && !TextUtils.isEmpty(address))
		{
			for (AddressBookAdapter adapter : getAddressBookEntries())
			{
				adapter.onEmailSelected(address);
			}

			String addressName = TextUtils.isEmpty(name) ? address : name;
			RecipientChip recipient = new RecipientChip(address, addressName);
			switch(requestCode)
			{
				case SELECT_ADDRESS_FOR_TO_FIELD:
					toField.addRecipient(recipient);
					toField.requestFocus();
					break;
				case SELECT_ADDRESS_FOR_CC_FIELD:
					copyField.addRecipient(recipient);
					copyField.requestFocus();
					break;
				case SELECT_ADDRESS_FOR_BCC_FIELD:
					blindCopyField.addRecipient(recipient);
					blindCopyField.requestFocus();
					break;
				case SELECT_ADDRESS_FOR_CC_BCC_FIELD:
					copyBlindCopyField.requestFocus();
					copyField.addRecipient(recipient);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Once contacts no longer need a permission request, contacts are synced again, the adapters
	 * are rebuilt, and dropdowns reopen for focused fields that already hold text.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (!Permission.READ_CONTACTS.shouldBeRequested(getActivity()))
		{
			loadContacts();
			refreshAddressBook();
			refreshAutocompleteAll();
		}
	}

	protected AttachmentsEditor getAttachmentsEditor()
	{
		return attachmentsEditor;
	}

	/**
	 * Tracks the pick against scheduledTime before storing a copy of the selected date.
	 */
	@Override
	public void onDateTimePicked(Date currentDate, Date selectedDate, String tab)
	{
		trackSchedule(new Long[]{selectedDate.getTime(), currentDate.getTime(), scheduledTime}, tab);

		sendDate = new Date(selectedDate.getTime());
		updateScheduleViews();
	}

	protected void openDateSettings()
	{
		Intent dateIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
		dateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		dateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		startActivity(dateIntent);
	}

	/**
	 * The array order is selected time, now, default time, as DelayFormatter expects.
	 */
	@Analytics
	private void trackSchedule(Long[] scheduleTime, String tab)
	{
		ContextWrapper context;
		if (isAdded())
		{
			context = getActivity();
		} else
		{
			context = new DetachedAnalyticsContext();
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("Action", "Ok");
		DelayFormatter delayFormatter = new DelayFormatter();
		params.put("delay", String.valueOf(delayFormatter.format(scheduleTime)));
		boolean skipEvent = delayFormatter.isTrimmedDelay();
		params.put("tab", String.valueOf(tab));
		if (!(context instanceof DetachedAnalyticsContext) && !skipEvent)
		{
			AnalyticsTracker.from(context).trackEvent("ScheduleSend_Action", params);
		}
	}

	@Override
	@Analytics
	public void onDateTimeAction(String action)
	{
		ContextWrapper context;
		if (isAdded())
		{
			context = getActivity();
		} else
		{
			context = new DetachedAnalyticsContext();
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("Action", String.valueOf(action));
		if (!(context instanceof DetachedAnalyticsContext))
		{
			AnalyticsTracker.from(context).trackEvent("ScheduleSend_Action", params);
		}
	}

	@Override
	@Analytics
	public void onDateTimeCancelled(String tab)
	{
		ContextWrapper context;
		if (isAdded())
		{
			context = getActivity();
		} else
		{
			context = new DetachedAnalyticsContext();
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("Action", "Cancel");
		params.put("Tab", String.valueOf(tab));
		if (!(context instanceof DetachedAnalyticsContext))
		{
			AnalyticsTracker.from(context).trackEvent("ScheduleSend_Action", params);
		}
	}

	/**
	 * A null parse yields no entries. The gallery scrolls to the end only when the editor was
	 * empty before the add.
	 */
	private void addSharedAttachments(Intent data)
	{
		final NewMailParameters parameters = ShareIntentParser.from(getActivity()).parse(data);
		final ArrayList<MailAttacheEntry> entries;
		if (parameters == null)
		{
			entries = new ArrayList<>();
		} else
		{
			entries = parameters.getAttachments();
		}
		if (entries.size() > 0)
		{
			final boolean noAttaches = attachmentsEditor.isEmpty();
			addAttachments(entries);
			if (noAttaches)
			{
				scrollAttachmentsToEnd();
			}
		}
	}

	private void scrollAttachmentsToEnd()
	{
		attachmentsGallery.scrollToPosition(attachmentsAdapter.getItemCount() - 1);
	}

	/**
	 * Uses the path set through setPhotoFilePath, which after recreation is restored from
	 * "new_photo_file_path".
	 */
	private void addPhotoAttachment()
	{
		addAttachmentFiles(photoFilePath);
	}

	@Analytics
	private void addAttachments(List<MailAttacheEntry> entries)
	{
		attachmentsEditor.addAttachments(entries);
		ContextWrapper context;
		if (isAdded())
		{
			context = getActivity();
		} else
		{
			context = new DetachedAnalyticsContext();
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("Action", "AddAttach");
		params.put("Count", String.valueOf(entries.size()));
		if (!(context instanceof DetachedAnalyticsContext))
		{
			AnalyticsTracker.from(context).trackEvent("EditMessage_Action", params);
		}
	}

	/**
	 * The factory receives the existing file attachments along with the new paths.
	 */
	private void addAttachmentFiles(String... filesPaths)
	{
		final ArrayList<MailAttacheEntry> attached = attachmentsEditor.getFileAttachments();
		final List<MailAttacheEntry> entries = AttachEntriesFactory.fromPaths(Arrays.asList(filesPaths), attached);
		addAttachments(entries);
		scrollAttachmentsToEnd();
	}

	private void addCloudAttachments(Intent data)
	{
		final List<MailAttacheEntry> cloudEntries = AttachEntriesFactory.fromCloud(getContext(), data);
		addAttachments(cloudEntries);
		scrollAttachmentsToEnd();
	}

	private void addMoney(AttachMoney money)
	{
		attachmentsEditor.addMoney(money);
	}

	private void cancelTransaction()
	{
		attachmentsEditor.removeMoneyAttachment();
	}

	private void handleBackAction()
	{
		if (isEmptyDraft())
		{
			cancelAndClose();
		} else
		{
			showSaveDraftDialog();
		}
	}

	public boolean isSending()
	{
		return sending;
	}

	public void setSending(boolean sending)
	{
		this.sending = sending;
	}

	/**
	 * True only when scheduling is allowed and a date is set; clearing either one returns to an
	 * immediate send.
	 */
	public boolean isSendLater()
	{
		return sendLater && sendDate != null;
	}

	@Nullable
	protected Date getSendDate()
	{
		return sendDate;
	}

	/**
	 * Refreshes the schedule views and the send icon straight away.
	 */
	protected void setSendDate(@Nullable Date sendDate)
	{
		this.sendDate = sendDate;
		updateScheduleViews();
	}

	/**
	 * Ignored while a send is in flight or the activity is finishing.
	 */
	protected void sendClicked()
	{
		if (!isSending())
		{
			if (!getActivity().isFinishing())
			{
				proceedSend(true);
			}
		}
	}

	/**
	 * Applies its gates in order: invalid money transactions first, which offers to drop them and
	 * retry, then the 100-attachment limit, then an optional image-scale check before sendMessage.
	 * The send timer starts once these gates pass, even while the scale check is still pending.
	 */
	protected void proceedSend(boolean withScaleImages)
	{
		if (hasInvalidTransactions())
		{
			showInvalidTransactionDialog(new SendAction());
		} else
		{
			int attachsCount = countUploadableAttachments();
			if (attachsCount > 100)
			{
				showTooManyDialog();
			} else
			{
				if (withScaleImages)
				{
					requestScaleCheck(RequestCode.SELECT_SCALE);
				} else
				{
					sendMessage();
				}
				MailboxSyncManager.from(getContext()).getSendTimer().start();
			}
		}
	}

	/**
	 * True when any money attachment's view model reports isInvalid.
	 */
	private boolean hasInvalidTransactions()
	{
		return !CollectionUtils.select(AttachMoneyConverter.toViewModels(attachmentsEditor.getMoneyAttachments()), new Predicate<AttachMoneyViewModel>() {
			@Override
			public boolean evaluate(AttachMoneyViewModel attachMoneyViewModel) {
				return attachMoneyViewModel.isInvalid();
			}
		}).isEmpty();
	}

	/**
	 * The positive choice removes the money attachment and reruns the interrupted action, which
	 * starts its checks again from the top.
	 */
	private void showInvalidTransactionDialog(final ContinueAction continueAction)
	{
		AlertDialogBuilder.Builder alertDialogBuilder = new AlertDialogBuilder.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.error)
				.setMessage(getString(R.string.send_mail_with_invalid_transaction))
				.setCancelable(true)
				.setPositiveButton(R.string.send_mail_without_money, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						attachmentsEditor.removeMoneyAttachment();
						continueAction.proceed();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						dialogInterface.cancel();
					}
				});
		alertDialogBuilder.create().show();
	}

	/**
	 * With unlimited upload only DEFAULT entries count toward the limit; otherwise every
	 * attachment counts.
	 */
	protected int countUploadableAttachments()
	{
		int attachsCount = 0;
		if (hasUnlimitedUpload())
		{
			attachsCount = CollectionUtils.select(attachmentsEditor.getAttachments(), new Predicate<MailAttacheEntry>() {
				@Override
				public boolean evaluate(MailAttacheEntry mailAttacheEntry) {
					return mailAttacheEntry.getUploadType() == UploadType.DEFAULT;
				}
			}).size();
		} else
		{
			attachsCount = getAttachmentsCount();
		}
		return attachsCount;
	}

	/**
	 * Replaces any open limit dialog. Choosing send goes on to the scale check, and any upload
	 * progress dialog is closed.
	 */
	protected void showTooManyDialog()
	{
		dismissAttachLimitDialog();
		attachLimitDialog = createTooManyAttachmentsDialog(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				requestScaleCheck(RequestCode.SELECT_SCALE);
			}
		});
		attachLimitDialog.show();
		dismissProgress();
	}

	/**
	 * The picker is told about money, scheduling and the message type, and replies with
	 * GET_ATTACH_FROM_GALLERY_BROWSER.
	 */
	@Analytics
	protected void pickAttachments()
	{
		BaseToolbarActivity.hideKeyboard(getActivity());
		FilePickerFragment dialog = FilePickerFragment.newInstance(getLogin(), attachmentsEditor.hasMoneyAttachment(), isSendLater(), getSendMessageType().toString());
		dialog.setTarget(this, RequestCode.GET_ATTACH_FROM_GALLERY_BROWSER);
		dialog.show(getFragmentManager(), "PICKER_DIALOG");
		ContextWrapper context;
		if (isAdded())
		{
			context = getActivity();
		} else
		{
			context = new DetachedAnalyticsContext();
		}
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		if (!(context instanceof DetachedAnalyticsContext))
		{
			AnalyticsTracker.from(context).trackEvent("EditMessage_Attach_View", params);
		}
	}

	/**
	 * Preselects the chosen date, or now plus the configured default delay; a 30-minute default
	 * gives now + 30 × 60000 ms. The tag check stops a second picker from opening.
	 */
	protected void showDatePicker()
	{
		final DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog();
		dateTimePickerDialog.setMinDate(new Date());

		Configuration.ScheduleConfig config = Locator.from(getContext())
				.locate(ConfigProvider.class)
				.getConfiguration()
				.getScheduleConfig();
		final boolean isSendLaterSelected = isSendLater();
		scheduledTime = isSendLaterSelected ? sendDate.getTime() : new Date().getTime() + (config.getDefaultDelayMinutes() * TimeUnit.SECONDS.toMillis(60));
		Bundle args = new Bundle();
		args.putInt("startDayOfWeek", Calendar.getInstance().getFirstDayOfWeek());
		args.putInt("themeResource", R.style.CaldroidMailApp);
		args.putBoolean("squareTextViewCell", false);
		args.putString("default_tab_name", config.getDefaultTabName());
		args.putLong("selected_time", scheduledTime);
		dateTimePickerDialog.setArguments(args);

		if (getFragmentManager().findFragmentByTag("DATE_TIME_PICKER_DIALOG") == null)
		{
			dateTimePickerDialog.show(getFragmentManager(), "DATE_TIME_PICKER_DIALOG");
		}
	}

	/**
	 * Labels the recents entry with the subject, or with the compose string when the subject is
	 * empty, in the action bar color.
	 */
	private void updateTaskDescription(Editable title)
	{
		final Resources resources = getActivity().getResources();
		String label = TextUtils.isEmpty(title) ? resources.getString(R.string.compose) : title.toString();
		int colorPrimary = ContextCompat.getColor(getActivity(), R.color.action_bar_bg);

		ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(label, null, colorPrimary);
		getActivity().setTaskDescription(taskDescription);
	}

	/**
	 * Unhooks the emoji panel, focus and text listeners and dismisses the limit dialog, but only
	 * if the view was fully built.
	 */
	@Override
	public void onDestroyView()
	{
		if (viewCreated)
		{
			addressBookEntries.clear();
			emojiManager.setBottomPaddingListener(null);
			emojiManager.setPanelVisibilityListener(null);
			bodyEdit.setOnFocusChangeListener(null);
			emojiManager.release();
			toggleButton = null;
			dismissAttachLimitDialog();

			bodyEdit.removeTextChangedListener(bodyTextWatcher);
		}
		super.onDestroyView();
	}

	/**
	 * Closes the upload progress dialog if it is showing, allowing state loss.
	 */
	private void dismissProgress()
	{
		BaseLoadingDialog progressDialog = findProgressDialog();
		if (progressDialog != null && progressDialog.isVisibleNow())
		{
			progressDialog.dismissAllowingStateLoss();
		}
	}

	/**
	 * Logs the enqueue and then closes the screen.
	 */
	protected void onSendEnqueued(SendMessageParams sendParams)
	{
		Map<String, String> extraInfo = new HashMap<String, String>();
		trackEnqueue(extraInfo, sendParams);
		finishOrGoBack();
	}

	/**
	 * A host that implements FinishListener decides how to close; any other activity is finished.
	 */
	private void finishOrGoBack()
	{
		Activity activity = getActivity();
		if (activity instanceof FinishListener)
		{
			((FinishListener)activity).onFinishRequested();
		} else
		{
			activity.finish();
		}
	}

	/**
	 * Adds the recipient category and the message type to extraInfo before logging them all.
	 */
	@CallSuper
	@Analytics
	protected void trackEnqueue(Map<String, String> extraInfo, SendMessageParams sendParams)
	{
		extraInfo.put("recipients_type", recipientsTypeOf(sendParams));
		extraInfo.put("type", getSendMessageType().getAnalyticsName());
		ContextWrapper context;
		if (isAdded())
		{
			context = getActivity();
		} else
		{
			context = new DetachedAnalyticsContext();
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.putAll(extraInfo);
		if (!(context instanceof DetachedAnalyticsContext))
		{
			AnalyticsTracker.from(context).trackEvent("Message_Send_Enqueue_Event", params);
		}
	}

	/**
	 * Sorts the To addresses by substring match on the login. With login "me@x", "a@y, me@x" gives
	 * current_and_others, "me@x" gives current_only, and no addresses at all gives others_only.
	 */
	private String recipientsTypeOf(SendMessageParams sendParams)
	{
		EmailToken[] tokens = EmailTokenizer.tokenize(sendParams.getTo());
		boolean hasCurrentLogin = false;
		boolean hasOthers = false;
		for (EmailToken token : tokens)
		{
			if (!TextUtils.isEmpty(token.getEmail()))
			{
				if (token.getEmail().contains(sendParams.getLogin()))
				{
					hasCurrentLogin = true;
				} else
				{
					hasOthers = true;
				}
			}
		}
		return hasOthers && hasCurrentLogin ? "current_and_others" : (hasCurrentLogin ? "current_only" : "others_only");
	}

	public void onSendCancelled()
	{
	}

	/**
	 * Discards the form: a started money transaction is cancelled before the activity finishes.
	 */
	@Analytics
	private void cancelAndClose()
	{
		deleteDraft();
		getActivity().finish();
		ContextWrapper context;
		if (isAdded())
		{
			context = getActivity();
		} else
		{
			context = new DetachedAnalyticsContext();
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("Action", "Cancel");
		if (!(context instanceof DetachedAnalyticsContext))
		{
			AnalyticsTracker.from(context).trackEvent("EditMessage_Action", params);
		}
	}

	/**
	 * Only the first money entry is looked at, and only a started one is cancelled, with no
	 * callback.
	 */
	private void deleteDraft()
	{
		final Collection<MoneyTransactionEntry> transactions = getMoneyEntries();
		if (!transactions.isEmpty())
		{
			MoneyTransactionEntry transaction = transactions.iterator().next();
			if (transaction.isStarted())
			{
				CommonDataManager.from(getContext()).cancelTransaction(transaction.getTransactionId(), null);
			}
		}
	}

	/**
	 * Rebuilds the autocomplete for all four fields.
	 */
	private void refreshAddressBook()
	{
		refreshAutocomplete(toField);
		refreshAutocomplete(copyField);
		refreshAutocomplete(blindCopyField);
		refreshAutocomplete(copyBlindCopyField);
		if (firstLaunch)
		{
			firstLaunch = false;
		}
	}

	/**
	 * Drops the view's previous adapter from addressBookEntries, builds one seeded with the text
	 * already typed, and installs the from-field listener again.
	 */
	private void refreshAutocomplete(CompoundLetterView letterView)
	{
		if (letterView != null)
		{
			AutoCompleteTextView autoCompleteView = letterView.getInputView();
			if (autoCompleteView != null)
			{
				addressBookEntries.remove(autoCompleteView.getAdapter());
			}
			AddressBookAdapter entry = createAddressEntry(letterView);
			addressBookEntries.add(entry);
			letterView.setAdapter(entry);
			letterView.setFromFieldListener(new FromFieldListener(this));
		}
	}

	@NonNull
	private AddressBookAdapter createAddressEntry(CompoundLetterView letterView)
	{
		AutoCompleteTextView textView = letterView.getInputView();
		String searchString = textView != null ? textView.getText().toString() : "";
		return AddressBookAdapterFactory.create(
				getActivity(), contactsCache, searchString);
	}

	/**
	 * Skipped when detached. Reopens the dropdown only for To, Cc and Bcc inputs that are focused
	 * and not empty.
	 */
	private void refreshAutocompleteAll()
	{
		if (getActivity() == null || isDetached())
		{
			return;
		}
		AutoCompleteTextView toView = toField.getInputView();
		if (toView.getText().toString().length() != 0 && toView.isFocused())
			toView.showDropDown();

		AutoCompleteTextView copyView = copyField.getInputView();
		if (copyView.getText().toString().length() != 0 && copyView.isFocused())
			copyView.showDropDown();

		AutoCompleteTextView blindView = blindCopyField.getInputView();
		if (blindView.getText().toString().length() != 0 && blindView.isFocused())
			blindView.showDropDown();
	}

	/**
	 * With a sticker pending, the caret goes to the start of the body.
	 */
	private void focusBodyIfNeeded()
	{
		if (hasStickerToApply())
		{
			bodyEdit.requestFocus();
			bodyEdit.setSelection(0);
		}
	}

	/**
	 * The sticker pack from the launching intent is applied once, and stickerPackName is then
	 * cleared. A pack that hasStickerPack() does not know falls back to showStickerPackAt(0).
	 */
	private void applyStickerTab()
	{
		if (hasStickerToApply())
		{
			emojiManager.selectTab(TabType.STICKERS);
			if (emojiManager.hasStickerPack(stickerPackName))
			{
				emojiManager.showStickerPack(stickerPackName);
			} else
			{
				emojiManager.showStickerPackAt(0);
			}
			stickerPackName = null;
			hideEmojiPanel();
		}
	}

	/**
	 * Needs a pack name and at least one loaded pack.
	 */
	private boolean hasStickerToApply()
	{
		return !TextUtils.isEmpty(stickerPackName)
				&& emojiManager.getStickerPacks().size() > 0;
	}

	/**
	 * Toggles the switcher and the panel together so they stay in step; in multi-window mode the
	 * keyboard is hidden first.
	 */
	private void hideEmojiPanel()
	{
		if (isInMultiWindow())
			hideKeyboard(bodyEdit);

		emojiSwitcher.toggle();
		emojiManager.toggle();
	}

	/**
	 * setPhotoFilePath, the FileAttachmentCallback method, stores the path that TakePhotoEvent
	 * attaches once TAKE_PHOTO returns OK.
	 */
	@Analytics
	private void openCamera()
	{
		final GetPhotoFromCamera cameraGetter = createPhotoGetter();
		cameraGetter.getPhoto(this, this);
		ContextWrapper context;
		if (isAdded())
		{
			context = getActivity();
		} else
		{
			context = new DetachedAnalyticsContext();
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("Action", "Camera");
		if (!(context instanceof DetachedAnalyticsContext))
		{
			AnalyticsTracker.from(context).trackEvent("EditMessage_Attach_Action", params);
		}
	}

	private GetPhotoFromCamera createPhotoGetter()
	{
		final boolean isFrontCameraAvailable = AccountAvatarAndNameFragment.isFrontCameraAvailable(getActivity());
		return new GetPhotoFromCamera(isFrontCameraAvailable);
	}

	@Override
	public void setPhotoFilePath(String photoFilePath)
	{
		this.photoFilePath = photoFilePath;
	}

	/**
	 * Shows the current file name, ellipsized to the label's width, under the uploading text, or
	 * clears the message when there is no name. The maximum is set only when the total is known.
	 */
	private void updateProgress(UploadAttachments.Progress progress)
	{
		BaseLoadingDialog progressDialog = findProgressDialog();
		if (progressDialog != null && progressDialog.isVisibleNow())
		{
			TextView label = progressDialog.getMessageView();
			String path = progress.getFileName();
			if (path != null)
			{
				CharSequence text = TextUtils.ellipsize(path, label.getPaint(), label.getWidth(), TextUtils.TruncateAt.END);
				String titleText = getString(R.string.uploading_attachment) + "\n"
						+ text;
				progressDialog.setMessage(titleText);
			} else
			{
				progressDialog.setMessage("");
			}
			progressDialog.setProgress((int) progress.getProgress());
			if (progress.hasTotal())
			{
				progressDialog.setMax((int) progress.getTotal());
			}
		}
	}

	/**
	 * Returns null when the fragment is not added.
	 */
	@Nullable
	private BaseLoadingDialog findProgressDialog() {
		if (isAdded())
		{
			return (BaseLoadingDialog) getFragmentManager().findFragmentByTag("progress_dialog");
		}
		return null;
	}

	/**
	 * The form counts as empty with no attachment changes, empty To, Cc and Bcc, a body exactly
	 * equal to the current signature, and an empty subject.
	 */
	protected boolean isEmptyDraft()
	{
		return !attachmentsEditor.hasChanges()
				&& TextUtils.isEmpty(toField.getAddressesText())
				&& TextUtils.isEmpty(copyField.getAddressesText())
				&& TextUtils.isEmpty(blindCopyField.getAddressesText())
				&& bodyEdit.getText().toString().equals(getSignature())
				&& subjectEdit.getText().length() == 0;
	}

	private boolean isEmojiShown()
	{
		return emojiManager.isShowing();
	}

	private void hideEmoji()
	{
		emojiManager.dismiss();
	}

	protected String getSignature()
	{
		return buildSignature(getActivity(), getLogin());
	}

	/**
	 * Without a login the default signature is used; with one, the saved signature or "". Blank
	 * content yields "", and anything else gets two newlines and a "--" line in front, so
	 * "Regards" becomes "\n\n--\nRegards".
	 */
	public static String buildSignature(Context context, String login)
	{
		String signatureContent = TextUtils.isEmpty(login)
				? BaseSettingsActivity.getDefaultSignature(context)
				: BaseSettingsActivity.getSignature(context, login) != null
				? BaseSettingsActivity.getSignature(context, login) : "";
		return TextUtils.isEmpty(signatureContent.trim()) ? ""
				: "\n\n--\n" + signatureContent;
	}

	/**
	 * Uses the same gates as sending except the attachment limit: invalid money first, then the
	 * scale check with SELECT_DRAFT_SCALE.
	 */
	public void onSaveDraftRequested()
	{
		if (hasInvalidTransactions())
		{
			showInvalidTransactionDialog(new DraftContinueAction());
		} else
		{
			requestScaleCheck(RequestCode.SELECT_DRAFT_SCALE);
		}
	}

	/**
	 * Added with state loss allowed; the answer comes back as SAVE_DRAFT.
	 */
	protected void showSaveDraftDialog()
	{
		TextResultDialog dialog = TextResultDialog.newInstance(R.string.mapp_save_draft_progress,
				R.string.mapp_save_draft, R.string.yes, R.string.no);
		dialog.setTarget(this, RequestCode.SAVE_DRAFT);
		final FragmentManager fm = getFragmentManager();
		fm.beginTransaction().add(dialog, "save_draft").commitAllowingStateLoss();
	}

	protected boolean hasMoneyAttachments()
	{
		return attachmentsEditor != null && attachmentsEditor.hasMoneyAttachment();
	}

	/**
	 * Fixes the spinner adapter at the current login's index; clearAccountSelection passes -1
	 * instead.
	 */
	protected void selectCurrentAccount()
	{
		final int selectedPosition = accountsAdapter.indexOfLogin(getLogin());
		accountsAdapter.setFixedPosition(selectedPosition);
	}

	protected void clearAccountSelection()
	{
		accountsAdapter.setFixedPosition(-1);
	}

	/**
	 * The keys here match restoreState. send_date is written only when set, and current_login is
	 * read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean("cc_bcc_visible", ((NewMailHeaderView) rootView.findViewById(R.id.header)).isCcBccVisible());
		outState.putStringArrayList("to", toStringList(toField.getTokens()));
		outState.putStringArrayList("cc", toStringList(copyField.getTokens()));
		outState.putStringArrayList("bcc", toStringList(blindCopyField.getTokens()));
		outState.putStringArrayList("cc_bcc", toStringList(copyBlindCopyField.getTokens()));
		outState.putString("new_photo_file_path", photoFilePath);
		outState.putSerializable("attachments_editor_state", attachmentsEditor.getState());
		outState.putString("current_login", getLogin());
		if (sendDate != null)
		{
			outState.putLong("send_date", sendDate.getTime());
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * An open emoji panel is closed first; otherwise a form that is not empty asks about saving.
	 * Returning false lets the activity handle back as usual.
	 */
	@Override
	public boolean onBackPressed()
	{
		if (isEmojiShown())
		{
			hideEmoji();
			return true;
		} else if (!isEmptyDraft())
		{
			showSaveDraftDialog();
			return true;
		}
		return false;
	}

	/**
	 * A live scale progress dialog means a calculation is running, so a second request is dropped.
	 */
	private void requestScaleCheck(RequestCode requestCode)
	{
		if (!isScaleDialogShown())
		{
			performAccess(new NewMailFragment.CalcImageAttachSizesEvent(this, requestCode));
		}
	}

	private boolean isScaleDialogShown()
	{
		return scaleProgressDialog != null;
	}

	/**
	 * The dialog holds the running command so it can be cancelled, and targets this fragment with
	 * CANCEL_LOADING.
	 */
	private void showScaleProgress(Cancellable command)
	{
		scaleProgressDialog = ScaleImagesProgress.newInstance(getActivity());
		scaleProgressDialog.setCommand(command);
		scaleProgressDialog.setTargetFragment(this, RequestCode.CANCEL_LOADING.id());
		getFragmentManager().beginTransaction().add(scaleProgressDialog, "scale_progress_dialog").commitAllowingStateLoss();
	}

	private void dismissScaleProgress()
	{
		if (scaleProgressDialog != null)
		{
			scaleProgressDialog.dismissAllowingStateLoss();
			scaleProgressDialog = null;
		}
	}

	/**
	 * With scaling options, the compress dialog replies with the same request code. With none, the
	 * attachments are reported as too big and nothing goes on.
	 */
	private void handleScaledSizes(CalcImageAttachSizes.AttachScalesData attachScalesData, RequestCode requestCode)
	{
		ScaleAttachDialogFactory.Params scaleData = new ScaleAttachDialogFactory.Params(attachScalesData, hasUnlimitedUpload());
		if (scaleData.hasOptions())
		{
			showCompressDialog(scaleData, requestCode);
		} else
		{
			ErrorReporter.from(getContext())
					.error()
					.withMessage(getString(R.string.attachments_too_big))
					.show();
		}
	}

	private void showCompressDialog(ScaleAttachDialogFactory.Params scaleData, RequestCode requestCode)
	{
		ActionListDialog dialog = scaleData.createDialog(R.string.scale_attach_dialog_title);
		dialog.setTarget(this, requestCode);
		final FragmentManager fm = getFragmentManager();
		fm.beginTransaction().add(dialog, "compress_dialog").commitAllowingStateLoss();
	}

	/**
	 * An invalid transfer is dropped at once. A valid one needs confirmation, which comes back as
	 * CANCEL_TRANSACTION.
	 */
	private void cancelOrConfirmTransaction(MoneyTransactionEntry moneyEntry)
	{
		if (moneyEntry.isInvalid())
		{
			cancelTransaction();
		} else
		{
			TextResultDialog dialog = CancelMoneyTransactionDialog.newInstance(moneyEntry.getTransactionId(), getSendMessageType().toString());
			dialog.setTarget(this, RequestCode.CANCEL_TRANSACTION);
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().add(dialog, "transaction_cancel_dlg").commitAllowingStateLoss();
		}
	}

	/**
	 * Always shows the cloud message as a snackbar and reports it as handled.
	 */
	@Override
	public boolean showMessage(CloudMessageBuilder messageBuilder)
	{
		snackbarUpdater.show(messageBuilder);
		return true;
	}

	public MailMessageContainer getMailMessageContainer() {
		return mailMessageContainer;
	}

	/**
	 * Hands the params to the data manager; progress and the result come back through the two
	 * handlers.
	 */
	protected void sendMessageWith(SendMessagePersistParamsImpl sendParams, ProgressHandler progressHandler, DataManager.Callback<DataManager.SendMessageCallback> handler)
	{
		dataManager.sendMessage(sendParams, progressHandler, handler);
	}

	/**
	 * Writes each token to the bundle as its toString; restoreRecipients tokenizes these strings
	 * again.
	 */
	private static ArrayList<String> toStringList(List<EmailToken> list)
	{
		ArrayList<String> tokenStrings = new ArrayList<>();
		for(EmailToken token : list)
		{
			tokenStrings.add(token.toString());
		}
		return tokenStrings;
	}

	protected int getLayoutRes()
	{
		return R.layout.mailedit;
	}

	@Override
	public void attachFilePath(String message)
	{
	}

	@Override
	public void attachUriStream(String path, long size)
	{
	}

	/**
	 * Null here; fillSendParams stores it as the sending-mode message id.
	 */
	protected String getSendingModeId()
	{
		return null;
	}

	/**
	 * Checks access to new mail and completes; no callback work is needed, so it uses a plain
	 * CallHandler.
	 */
	private static final class CheckAccessEvent
			extends FragmentAccessEvent<NewMailFragment, ru.pelraro.logic.content.CallHandler>
	{

		protected CheckAccessEvent(NewMailFragment target)
		{
			super(target);
		}

		@Override
		public void access(ru.pelraro.logic.content.AccessHandler handler) throws AccessibilityException
		{
			getDataManagerOrThrow().checkNewMailAccess();
			onEventComplete();
		}

		@NonNull
		@Override
		protected ru.pelraro.logic.content.CallHandler getCallHandler(
				@NonNull
						NewMailFragment target)
		{
			return new ru.pelraro.logic.content.CallHandler();
		}

	}

	/**
	 * Reuses the whole send path with draft validation and the DRAFT reason, and sends failures
	 * straight to reportError.
	 */
	private static class SendDraftEvent extends SendMessageEvent
	{
		private static final long serialVersionUID = 289206609022394406L;

		protected SendDraftEvent(NewMailFragment owner)
		{
			super(owner);
		}

		@Override
		protected List<UserDataValidator.Result> validateInput(NewMailFragment owner)
		{
			return owner.getDraftValidationResults();
		}

		@Override
		protected void onValidateInputFailed(NewMailFragment owner, UserDataValidator.Result firstValidationError)
		{
			owner.reportError(firstValidationError.getErrorMessage(owner.getActivity()));
		}

		@Override
		protected SendMessageReason getSendMessageReason()
		{
			return SendMessageReason.DRAFT;
		}
	}

	/**
	 * Adds send-date validation and schedule analytics to the normal send and marks the message
	 * SCHEDULE.
	 */
	private static class SendLaterEvent extends SendMessageEvent
	{
		private static final long serialVersionUID = 7181391030531402554L;

		protected SendLaterEvent(NewMailFragment owner)
		{
			super(owner);
		}

		@Override
		protected List<UserDataValidator.Result> validateInput(NewMailFragment owner)
		{
			List<UserDataValidator.Result> validationResults = super.validateInput(owner);
			// superCheckFailed is true when the base checks found an error. The send-date result
			// is always appended. Schedule analytics are logged only when the base checks found no
			// error.
			boolean superCheckFailed = NewMailFragment.firstError(validationResults) != null;
			UserDataValidator.Result result = owner.validateSendDate();
			validationResults.add(result);
			if (!superCheckFailed)
			{
				if (result instanceof UserDataValidator.OkResult)
				{
					// The default slot is 0, so DelayFormatter labels this delay "default" only
					// for a send time in the first minute after epoch 0.
					trackSchedule(new Long[]{owner.getSendDate() == null ? 0L : owner.getSendDate().getTime(), new Date().getTime(), 0L});
				} else
				{
					trackScheduleError();
				}
			}
			return validationResults;
		}

		@Analytics
		private void trackScheduleError()
		{
			Context appContext = getAppContext();
			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			if (!(appContext instanceof DetachedAnalyticsContext))
			{
				AnalyticsTracker.from(appContext).trackEvent("ScheduleSend_Error", params);
			}
		}

		@Analytics
		private void trackSchedule(Long[] timeToSend)
		{
			Context appContext = getAppContext();
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("Action", "Success");
			DelayFormatter delayFormatter = new DelayFormatter();
			params.put("delay", String.valueOf(delayFormatter.format(timeToSend)));
			boolean skipEvent = delayFormatter.isTrimmedDelay();
			if (!(appContext instanceof DetachedAnalyticsContext) && !skipEvent)
			{
				AnalyticsTracker.from(appContext).trackEvent("ScheduleSend_Action", params);
			}
		}

		@Override
		protected SendMessageReason getSendMessageReason()
		{
			return SendMessageReason.SCHEDULE;
		}
	}

	/**
	 * Measures image attachments while a cancellable progress dialog shows. When scaling is
	 * possible the choice goes to handleScaledSizes; otherwise the send or draft goes on at once,
	 * according to the stored request code. Failure only closes the dialog.
	 */
	private static class CalcImageAttachSizesEvent extends FragmentAccessEvent<NewMailFragment, DataManager.CalcImageSizesCallback>
	{
		private final RequestCode mRequestCode;

		protected CalcImageAttachSizesEvent(NewMailFragment target, RequestCode requestCode)
		{
			super(target);
			mRequestCode = requestCode;
		}

		@Override
		public void access(ru.pelraro.logic.content.AccessHandler handler) throws AccessibilityException
		{
			NewMailFragment fragment = getOwnerOrThrow();
			ArrayList<MailAttacheEntry> attaches = fragment.getAttachmentsEditor().getFileAttachments();
			fragment.showScaleProgress(getDataManagerOrThrow().calcImageAttachSizes(attaches, this));
		}

		@NonNull
		@Override
		protected DataManager.CalcImageSizesCallback getCallHandler(
				@NonNull
						final NewMailFragment fragment)
		{
			return new DataManager.CalcImageSizesCallback()
			{
				@Override
				public void onCalculated(CalcImageAttachSizes.AttachScalesData attachScalesData)
				{
					fragment.dismissScaleProgress();
					if (attachScalesData.hasScaledAttachments())
					{
						fragment.handleScaledSizes(attachScalesData, mRequestCode);
					} else
					{
						if (mRequestCode == RequestCode.SELECT_SCALE)
						{
							fragment.sendMessage();
						} else if (mRequestCode == RequestCode.SELECT_DRAFT_SCALE)
						{
							fragment.saveDraftTracked();
						}
					}
				}

				@Override
				public void onFailed()
				{
					fragment.dismissScaleProgress();
				}
			};
		}
	}

	/**
	 * Starts the draft flow again once money has been removed.
	 */
	private class DraftContinueAction implements ContinueAction
	{
		@Override
		public void proceed()
		{
			onSaveDraftRequested();
		}
	}

	/**
	 * Starts the send flow again, isSending guard included, once money has been removed.
	 */
	private class SendAction implements ContinueAction
	{
		@Override
		public void proceed()
		{
			sendClicked();
		}
	}

	/**
	 * Performs one send: access and permission checks, validation, filling the params and handing
	 * them to the data manager. A progress dialog appears only when attachments exist. On success
	 * the fragment is notified and closes, and SendMailService is started with the persisted
	 * params.
	 */
	@LogConfig(logLevel = Level.D, logTag = "SendMessageEvent")
	static class SendMessageEvent extends FragmentAccessEvent<NewMailFragment, DataManager.SendMessageCallback>
	{

		private static final long serialVersionUID = 3099879979562998522L;
		private static final transient Log LOG = Log.getLog(SendMessageEvent.class);
		/**
		 * Passes upload progress on to the fragment; onAttach and onDetach keep it pointed at the
		 * current owner.
		 */
		private final ProgressHandler progressHandler;

		protected SendMessageEvent(NewMailFragment owner)
		{
			super(owner);
			progressHandler = new ProgressHandler(owner);
		}

		@Override
		public void access(ru.pelraro.logic.content.AccessHandler handler) throws AccessibilityException
		{
			NewMailFragment fragment = getOwnerOrThrow();
			CommonDataManager dataManager = getDataManagerOrThrow();

			AccessChecker checks = createChecks(fragment, dataManager);
			checks.performChecks();

			List<UserDataValidator.Result> validationResult = validateInput(fragment);
			UserDataValidator.Result firstValidationError = firstError(validationResult);
			boolean textValid = firstValidationError == null;
			// After validation passes, the access checks run once more without the storage
			// permission, then the form is copied into params and sending is flagged.
			if (textValid)
			{
				new AccessChecker<>(fragment.getActivity(), dataManager).performChecks();
				SendMessagePersistParamsImpl sendParams
						= SendMessagePersistParamsImpl.createInstance();

				fragment.fillSendParams(sendParams);
				sendParams.setSendMessageReason(getSendMessageReason());
				if (!fragment.attachmentsEditor.getAttachments().isEmpty())
				{
					MessageProgressDialog.newInstance(fragment.getString(R.string.uploading_attachment))
							.show(fragment.getFragmentManager(), "progress_dialog");
				}
				fragment.sendMessageWith(sendParams, progressHandler, this);
				fragment.setSending(true);
			} else
			{
				// A failed validation reports the first error, closes any progress dialog and ends
				// the event without sending.
				onValidateInputFailed(fragment, firstValidationError);
				fragment.dismissProgress();
				onEventComplete();
			}
		}

		/**
		 * When storage permission can no longer be requested, the user gets an error built from
		 * the permission's description and the app label.
		 */
		@Override
		public void onPermissionDenied(AccessCallBack onPermissionOkCallBack, List<Permission> deniedPermissions)
		{
			super.onPermissionDenied(onPermissionOkCallBack, deniedPermissions);
			NewMailFragment target = getOwner();
			if (target != null && target.isAdded())
			{
				if (Permission.WRITE_EXTERNAL_STORAGE.cannotBeRequested(target.getActivity()))
				{
					String appLabel = target.getString(R.string.app_label_mail);
					int formatRes = Permission.WRITE_EXTERNAL_STORAGE.getDescription();
					String msg = String.format(target.getString(formatRes), appLabel);
					ErrorReporter.from(target.getContext().getApplicationContext())
							.error()
							.withMessage(msg)
							.show();
				}
			}
		}

		/**
		 * Storage permission is required only when a local-file attachment exists.
		 */
		private AccessChecker createChecks(NewMailFragment fragment, CommonDataManager dataManager) throws AccessibilityException
		{
			AccessChecker checks = new AccessChecker<>(fragment.getActivity(), dataManager);
			if (hasLocalAttachments(fragment))
			{
				checks.withPermissionCheck(Permission.WRITE_EXTERNAL_STORAGE);
			}
			return checks;
		}

		private boolean hasLocalAttachments(NewMailFragment fragment)
		{
			for (MailAttacheEntry entry : fragment.attachmentsEditor.getAttachments())
			{
				if (entry instanceof MailAttacheEntryLocalFile)
				{
					return true;
				}
			}
			return false;
		}

		protected void onValidateInputFailed(NewMailFragment owner, UserDataValidator.Result firstValidationError)
		{
			owner.showValidationError(firstValidationError);
		}

		protected List<UserDataValidator.Result> validateInput(NewMailFragment owner)
		{
			return owner.getSendValidationResults();
		}

		@NonNull
		@Override
		protected DataManager.SendMessageCallback getCallHandler(
				@NonNull
						final NewMailFragment fragment)
		{
			return new DataManager.SendMessageCallback()
			{
				@Override
				public void onSuccess(SendMessagePersistParamsImpl persistParams)
				{
					fragment.dismissProgress();
					fragment.setSending(false);
					fragment.onSendEnqueued(persistParams);
					SendMailService.start(fragment.getContext(), persistParams);
				}

				@Override
				public void onAttachNotFound()
				{
					fragment.dismissProgress();
					fragment.setSending(false);
					fragment.reportError(fragment.getString(R.string.error_attach_not_found));
				}
			};
		}

		/**
		 * Notifies the fragment if it is still present and reports the cancel as handled.
		 */
		@Override
		public boolean onCancelled()
		{
			NewMailFragment target = getOwner();
			if (target != null)
			{
				target.onSendCancelled();
			}
			return true;
		}

		@Override
		public void onAttach(NewMailFragment owner)
		{
			super.onAttach(owner);
			progressHandler.onAttach(owner);
		}

		@Override
		public void onDetach()
		{
			super.onDetach();
			progressHandler.onDetach();
		}

		protected SendMessageReason getSendMessageReason()
		{
			return SendMessageReason.NEW_MAIL;
		}
	}

	/**
	 * Runs the base access checks, then the take-photo check, and then attaches the photo at
	 * photoFilePath.
	 */
	private static class TakePhotoEvent
			extends WriteExternalStoragePermissionCheckEvent<NewMailFragment, ru.pelraro.logic.content.CallHandler>
	{
		private static final long serialVersionUID = 34645734698522L;

		TakePhotoEvent(NewMailFragment owner)
		{
			super(owner);
		}

		@Override
		public void access(ru.pelraro.logic.content.AccessHandler handler) throws AccessibilityException
		{
			super.access(handler);
			getDataManagerOrThrow().checkTakePhotoAccess();
			NewMailFragment owner = getOwnerOrThrow();
			owner.addPhotoAttachment();
			onEventComplete();
		}

		@NonNull
		@Override
		protected ru.pelraro.logic.content.CallHandler getCallHandler(
				@NonNull
						NewMailFragment target)
		{
			return new ru.pelraro.logic.content.CallHandler();
		}
	}

	/**
	 * Action run again after the invalid-transaction dialog has removed the money.
	 */
	interface ContinueAction
	{
		void proceed();
	}

	/**
	 * Mirrors the subject into the action bar title and the task description while the subject has
	 * focus.
	 */
	private class SubjectWatcher implements TextWatcher, OnFocusChangeListener
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			if (subjectEdit.hasFocus())
			{
				((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(s.toString());
				updateTaskDescription(s);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			updateActionBarTitle(hasFocus);
		}
	}

	/**
	 * Copies input focus into the letter view's highlight state.
	 */
	private static class FocusHighlighter implements OnFocusChangeListener
	{
		private CompoundLetterView view;

		public FocusHighlighter(CompoundLetterView view) {
			this.view = view;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			view.setFocusedState(hasFocus);
		}
	}

	/**
	 * Buckets a length for analytics: fixed bands below 1000, bands 1000 wide below 10000 and
	 * bands 5000 wide below 30000. For example, 4321 gives "4000-4999", and 12345 gives start
	 * (12345 / 5000) × 5 = 10, so "10000-14999".
	 */
	public static class BodyLengthFormatter implements AnalyticsFormatter<Integer>
	{

		@Override
		public String format(Integer length)
		{
			if (length < 100)
			{
				return "0-99";
			} else if (length < 500)
			{
				return "100-499";
			} else if (length < 1000)
			{
				return "500-999";
			}
			if (length < 10000)
			{
				return String.format("%1$s000-%1$s999", length / 1000);
			}
			if (length < 30000)
			{
				int start = (length / 5000) * 5;
				return String.format("%s000-%s999", start, start + 4);
			} else
			{
				return "30000+";
			}
		}

		public boolean isTrimmedCount()
		{
			return false;
		}
	}

	/**
	 * Expects [send time, now, default time] in milliseconds and works in whole minutes; a send
	 * minute equal to the default minute gives "default". Otherwise the delay is cut to whole
	 * hours: under 24 gives the hour count, 24–29 gives "24", 30–99 rounds down to tens, and 100
	 * or more gives "100". For example, 210 minutes gives 3 and 45 hours gives "40". Integer
	 * division truncates, so -30 minutes gives 0 and -60 gives "error".
	 */
	public static class DelayFormatter implements AnalyticsFormatter<Long[]>
	{

		@Override
		public String format(Long[] times)
		{
			long timeToFireInMinutes = times[0] / 60000;
			long nowInMinutes = times[1] / 60000;
			long defaultTimeInMinutes = times[2] / 60000;
			if (timeToFireInMinutes == defaultTimeInMinutes)
			{
				return "default";
			}

			long delayInHours = (timeToFireInMinutes - nowInMinutes) / 60;

			if (delayInHours < 0)
			{
				return "error";
			} else if (delayInHours < 24)
			{
				return Long.toString(delayInHours);
			} else if (delayInHours < 30)
			{
				return "24";
			} else if (delayInHours < 100)
			{
				return Long.toString((delayInHours / 10) * 10);
			} else
			{
				return "100";
			}
		}

		public boolean isTrimmedDelay()
		{
			return false;
		}
	}

	public interface FinishListener
	{
		void onFinishRequested();
	}

	/**
	 * Handles account switches from the spinner. The old login is replaced by the new one in the
	 * bcc and combined fields, where copy-to-self put it, and then the login and the signature
	 * switch. previousLogin follows the last applied login, so repeated switches replace the right
	 * address.
	 */
	class AccountNavigationListener implements ActionBar.OnNavigationListener, AdapterView.OnItemSelectedListener
	{
		private String previousLogin;

		public AccountNavigationListener(String login)
		{
			previousLogin = login;
		}

		@Override
		public boolean onNavigationItemSelected(int position, long id)
		{
			String newLogin = ((MailboxProfile) accountsAdapter.getItem(position)).getLogin();
			blindCopyField.replaceAddress(previousLogin, newLogin);
			copyBlindCopyField.replaceAddress(previousLogin, newLogin);
			previousLogin = newLogin;
			setLogin(newLogin);
			accountsAdapter.setSelected(position);
			switchSignature();
			return true;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			onNavigationItemSelected(position, id);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}

	/**
	 * Passes upload progress on to whichever fragment instance is attached.
	 */
	@LogConfig(logLevel = Level.D, logTag = "ProgressHandler")
	public static class ProgressHandler extends ProgressDetachable<NewMailFragment, UploadAttachments.Progress>
	{
		private static final long serialVersionUID = 7454531431192648885L;
		private static final transient Log LOG = Log.getLog(ProgressHandler.class);

		public ProgressHandler(NewMailFragment target)
		{
			super(target);
		}

		@Override
		protected void onProgressUpdate(UploadAttachments.Progress progress)
		{
			getProgressTarget().updateProgress(progress);
		}

	}

	/**
	 * Opens the picker only while the fragment is attached.
	 */
	private class AttachClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (isAdded())
				pickAttachments();
		}
	}

	/**
	 * Tapping the time label reopens the picker with the current date preselected.
	 */
	private class ChangeScheduleClickListener implements View.OnClickListener
	{
		@Override
		@Analytics
		public void onClick(View v)
		{
			if (isAdded())
				showDatePicker();
			ContextWrapper context;
			if (isAdded())
			{
				context = getActivity();
			} else
			{
				context = new DetachedAnalyticsContext();
			}
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("Action", "Change");
			if (!(context instanceof DetachedAnalyticsContext))
			{
				AnalyticsTracker.from(context).trackEvent("ScheduleSend_Action", params);
			}
		}
	}

	/**
	 * Clears the date, which brings back the plain send icon and the clock button.
	 */
	private class DeleteScheduleClickListener implements View.OnClickListener
	{
		@Override
		@Analytics
		public void onClick(View v)
		{
			if (isAdded())
			{
				sendDate = null;
				updateScheduleViews();
			}
			ContextWrapper context;
			if (isAdded())
			{
				context = getActivity();
			} else
			{
				context = new DetachedAnalyticsContext();
			}
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("Action", "Delete");
			if (!(context instanceof DetachedAnalyticsContext))
			{
				AnalyticsTracker.from(context).trackEvent("ScheduleSend_Action", params);
			}
		}
	}

	/**
	 * Opening the keyboard closes the panel and applies any pending sticker tab; closing the
	 * keyboard closes the panel too.
	 */
	private class EmojiPanelListener implements github.ankushsachdeva.emojicon.KeyboardListeners.OnSoftKeyboardOpenCloseListener
	{
		@Override
		public void onKeyboardOpen(int height)
		{
			if (emojiManager.isShowing())
				emojiManager.dismiss();

			applyStickerTab();
		}

		@Override
		public void onKeyboardClose()
		{
			emojiManager.dismiss();
		}
	}

	/**
	 * Sets the decor view's bottom padding to the amount the panel reports and keeps the other
	 * paddings.
	 */
	private class KeyboardPaddingListener implements github.ankushsachdeva.emojicon.KeyboardListeners.BottomPaddingListener
	{
		@Override
		public void onBottomPaddingChanged(int bottomPadding)
		{
			final View decorView = getActivity().getWindow().getDecorView();
			decorView.setPadding(decorView.getPaddingLeft(), decorView.getPaddingTop(), decorView.getPaddingRight(), bottomPadding);
		}
	}

	/**
	 * Child 1 of the switcher matches the shown panel and child 0 the hidden one.
	 */
	private class KeyboardVisibilityListener implements github.ankushsachdeva.emojicon.EmojiPanel.PanelVisibilityListener
	{
		@Override
		public void onPanelShown()
		{
			emojiSwitcher.switchTo(1);
		}

		@Override
		public void onPanelHidden()
		{
			emojiSwitcher.switchTo(0);
		}
	}

	private class ScheduleIconClickListener implements View.OnClickListener
	{
		@Override
		@Analytics
		public void onClick(View v)
		{
			if (isAdded())
				showDatePicker();
			ContextWrapper context;
			if (isAdded())
			{
				context = getActivity();
			} else
			{
				context = new DetachedAnalyticsContext();
			}
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("Action", "Icon");
			if (!(context instanceof DetachedAnalyticsContext))
			{
				AnalyticsTracker.from(context).trackEvent("ScheduleSend_Action", params);
			}
		}
	}
	
	private class FocusChangeHandler implements OnFocusChangeListener
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			updateEmojiSwitcher();
		}
	}

	private class ToggleClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			hideEmojiPanel();
		}
	}

	/**
	 * Logs a sticker insert as "promo" when the launching intent named a sticker pack and packs
	 * are loaded, and as "default" otherwise.
	 */
	private class StickerInsertListener implements github.ankushsachdeva.emojicon.OnStickerInsertedListener
	{
		@Override
		public void onStickerInserted(github.ankushsachdeva.emojicon.Sticker sticker)
		{
			Activity activity = getActivity();
			if (activity == null)
			{
				return;
			}
			Intent intent = activity.getIntent();
			String sourceFrom = "default";
			if (!TextUtils.isEmpty(intent.getStringExtra("sticker-pack-name"))
					&& emojiManager.getStickerPacks().size() > 0)
			{
				sourceFrom = "promo";
			}
			trackInsert(sourceFrom, sticker.getPack());
		}

		@Analytics
		private void trackInsert(String from, String packName)
		{
			ContextWrapper context;
			if (isAdded())
			{
				context = getActivity();
			} else
			{
				context = new DetachedAnalyticsContext();
			}
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("from", String.valueOf(from));
			params.put("PackName", String.valueOf(packName));
			if (!(context instanceof DetachedAnalyticsContext))
			{
				AnalyticsTracker.from(context).trackEvent("StickerInsert_Event", params);
			}
		}
	}

	/**
	 * Logs when inserted text matches the pattern, then returns null, which tells Android to
	 * accept the input unchanged. The shared matcher is reset to an empty string afterwards so it
	 * no longer holds the inserted text.
	 */
	private class SmileInputFilter implements InputFilter
	{
		private final Pattern pattern = Pattern.compile("([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee])");
		private final Matcher matcher = pattern.matcher("");

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			if (end - start > 0)
			{
				if (matcher.reset(source).find())
				{
					trackSmileInsert();
				}
				matcher.reset("");
			}
			return null;
		}

		@Analytics
		private void trackSmileInsert()
		{
			ContextWrapper context;
			if (isAdded())
			{
				context = getActivity();
			} else
			{
				context = new DetachedAnalyticsContext();
			}
			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			if (!(context instanceof DetachedAnalyticsContext))
			{
				AnalyticsTracker.from(context).trackEvent("SmileInsert_Event", params);
			}
		}
	}

	/**
	 * Binds the smiles, stickers and close buttons. tabViews holds smiles at 0 and stickers at 1,
	 * and onTabSelected activates only the matching button. Close toggles the switcher and the
	 * panel together.
	 */
	private class EmojiPanelTabs implements github.ankushsachdeva.emojicon.OnTabSelectedListener
	{
		private final View[] tabViews = new View[2];
		private final ImageButton smilesButton;
		private final ImageButton stickersButton;
		private final ImageButton closeButton;

		private EmojiPanelTabs(ViewGroup emojiButtons)
		{
			smilesButton = (ImageButton) emojiButtons.findViewById(R.id.panel_btn_smiles);
			smilesButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					emojiManager.selectTab(TabType.SMILES);
				}
			});
			tabViews[0] = smilesButton;

			stickersButton = (ImageButton) emojiButtons.findViewById(R.id.panel_btn_stickers);
			stickersButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					emojiManager.selectTab(TabType.STICKERS);
				}
			});
			tabViews[1] = stickersButton;

			closeButton = (ImageButton) emojiButtons.findViewById(R.id.panel_btn_close);
			closeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					emojiSwitcher.toggle();
					emojiManager.toggle();
				}
			});
		}

		@Override
		@Analytics
		public void onTabSelected(TabType tab)
		{
			switch (tab)
			{
				case SMILES:
					setTabActivated(0);
					break;
				case STICKERS:
					setTabActivated(1);
					break;
				default:
					throw new IllegalArgumentException("wrong tab");
			}
			ContextWrapper context;
			if (isAdded())
			{
				context = getActivity();
			} else
			{
				context = new DetachedAnalyticsContext();
			}
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("type", String.valueOf(tab));
			if (!(context instanceof DetachedAnalyticsContext))
			{
				AnalyticsTracker.from(context).trackEvent("EmojiTabSelected_Event", params);
			}
		}

		private void setTabActivated(int tab)
		{
			for (int i = 0; i < tabViews.length; i++)
			{
				tabViews[i].setActivated(i == tab);
			}
		}
	}

	/**
	 * After each edit, scrolls the message container so the caret's line, widened by an extra
	 * margin on both sides, is visible.
	 */
	private class CursorScrollWatcher implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Example: with scroll position 400, container height 800 and caret bottom plus margin
			// at 1300, the caret is below 1200, so the container scrolls to 1300 - 800 = 500.
			int additionalPadding = getResources()
					.getDimensionPixelSize(R.dimen.mail_view_header_cursor_additional_scroll);
			int cursorTop = getCursorTop(bodyEdit) - additionalPadding;
			int cursorBottom = getCursorBottom(bodyEdit)  + additionalPadding;

			if (cursorTop < mailMessageContainer.getScrollContainerY()) {
				mailMessageContainer.scrollTo(mailMessageContainer.getScrollX(), cursorTop);
			} else if (cursorBottom > (mailMessageContainer.getScrollContainerY() + mailMessageContainer.getHeight())) {
				mailMessageContainer.scrollTo(mailMessageContainer.getScrollX(),
						Math.max(0, cursorBottom - mailMessageContainer.getHeight()));
			}

			bodyEdit.requestLayout();
		}

		/**
		 * Baseline plus ascent gives the line's top, since ascent is negative, and adding the
		 * EditText's top places it in the parent. Returns 0 before layout.
		 */
		private int getCursorTop(EditText editText) {
			int selectionStart = editText.getSelectionStart();
			Layout layout = editText.getLayout();
			if (layout != null) {
				int line = layout.getLineForOffset(selectionStart);
				int lineTop = layout.getLineBaseline(line) + layout.getLineAscent(line);
				return editText.getTop() + lineTop;
			} else {
				return 0;
			}
		}

		/**
		 * Taking the ascent back off the top gives the baseline, and adding the descent gives the
		 * line's bottom. Returns 0 before layout.
		 */
		private int getCursorBottom(EditText editText) {
			int selectionStart = editText.getSelectionStart();
			Layout layout = editText.getLayout();
			if (layout != null) {
				int line = layout.getLineForOffset(selectionStart);
				return getCursorTop(editText) - layout.getLineAscent(line) + layout.getLineDescent(line);
			} else {
				return 0;
			}
		}
	}
}
