/*
 * Adapts the new-mail screen into a feedback form. It hides the recipient and subject widgets,
 * prefills the body with diagnostic text, and sends to a feedback address under a composed
 * subject. If the debug-info checkbox is checked, sendMessage starts CollectDebugInfoEvent and
 * shows a cancelable progress dialog. Only when collection succeeds does sendWithDebugInfoFile
 * store the file and call the superclass send. The stored file is then attached by
 * getAttachmentsEditor and handed to dataManager.handleDebugInfoFile once the send is enqueued.
 * Only the body is validated.
 */
package ru.pelraro.ui.fragments.mailbox.newmail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.TimeZone;

import park.exchange.client.app.R;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.SendMessageParams;
import ru.pelraro.mailbox.cmd.Cancellable;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.dialogs.FinishActivityDialog;
import ru.pelraro.ui.dialogs.SendingDebugInfoDialog;
import ru.pelraro.ui.fragments.adapter.AttachmentsEditor;
import ru.pelraro.ui.fragments.utils.MainThreadRunner;

public class FeedbackFragment extends NewMailFragment {

    /**
     * Null when no debug info is sent. Once set by sendWithDebugInfoFile, getAttachmentsEditor
     * attaches it and onSendEnqueued hands it to the data manager.
     */
    private File debugInfoFile;
    /**
     * The diagnostic text placed in the body. FeedbackBodyValidator uses it to reject a body the
     * user left unchanged.
     */
    private String initialBody;
    private CheckBox debugInfoCheckBox;

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With adjust-resize the layout shrinks when the soft keyboard opens, which keeps the body
        // editable.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateContentView(inflater, container, savedInstanceState);
        rootView.findViewById(R.id.to).setVisibility(View.GONE);
        rootView.findViewById(R.id.copy).setVisibility(View.GONE);
        rootView.findViewById(R.id.blind_copy).setVisibility(View.GONE);
        rootView.findViewById(R.id.copy_blind_copy).setVisibility(View.GONE);
        rootView.findViewById(R.id.gray_line_divider_1).setVisibility(View.GONE);
        rootView.findViewById(R.id.gray_line_divider3).setVisibility(View.GONE);
        rootView.findViewById(R.id.gray_line_divider_4).setVisibility(View.GONE);
        rootView.findViewById(R.id.gray_line_divider_5).setVisibility(View.GONE);
        rootView.findViewById(R.id.theme_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.subject).setVisibility(View.GONE);
        rootView.findViewById(R.id.subject_label).setVisibility(View.GONE);
        debugInfoCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_attach_debug_information);
        debugInfoCheckBox.setVisibility(View.VISIBLE);
        EditText bodyText = (EditText) rootView.findViewById(R.id.mailbox_create_new_body);
        // Rebuilt each time the content view is created, so the network status and account count
        // reflect that moment.
        initialBody = buildDebugInfoBody();
        bodyText.setText(initialBody);
        return rootView;
    }

    private UserDataValidator.Result getBodyValidationResult() {
        return new FeedbackBodyValidator(initialBody).getValidationResult(bodyEdit.getText().toString());
    }

    @Override
    protected List<UserDataValidator.Result> getSendValidationResults() {
        List<UserDataValidator.Result> results = new ArrayList<UserDataValidator.Result>();
        results.add(getBodyValidationResult());
        return results;
    }

    @Override
    protected void fillSendParams(SendMessagePersistParamsImpl sendParams) {
        sendParams.setTo(getSendTo());
        sendParams.setSubject(getSubject());
        sendParams.setMessageBodyPlain(getBodyText());
        // Cc and Bcc are always empty for feedback, and the body is sent as plain text.
        sendParams.setCc("");
        sendParams.setBcc("");
        sendParams.setLogin(getLogin());
        sendParams.saveAttachmentsEditorState(getAttachmentsEditor().getState());
        sendParams.setSendMessageType(getSendMessageType());
    }

    @Override
    protected AttachmentsEditor getAttachmentsEditor() {
        AttachmentsEditor editor = super.getAttachmentsEditor();
        if (debugInfoFile != null) {
            // When a debug file is set, it is added to a new editor built from the base one, not
            // by calling addAttach on the base editor. This happens on every call.
            editor = new AttachmentsEditor(editor);
            editor.addAttach(debugInfoFile);
        }
        return editor;
    }

    private String getSendTo() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sendToOverride = preferences.getString("preference_feedback_account_override", "");
        // A non-empty override in the default preferences wins. Otherwise the
        // R.string.feedback_email address is used.
        return TextUtils.isEmpty(sendToOverride) ? getString(R.string.feedback_email) : sendToOverride;
    }

    private String getSubject() {
        // The subject has the form "App|Android <release>|<model>|<app name> <version>,
        // google|<typed subject>".
        return "App|Android " + Build.VERSION.RELEASE + "|" + Build.MODEL + "|" +
                getActivity().getResources().getString(R.string.about_dialog_app_name) + " " +
                getActivity().getResources().getString(R.string.app_version) + ", google|" + subjectEdit.getText().toString();
    }

    private String buildDebugInfoBody() {
        String please = "=====\n";
        // Each label string is followed by its value and a newline. The label texts come from
        // resources.
        please += getString(R.string.feedback_please_text) + "=====\n";

        String os = getString(R.string.feedback_os);
        os += Build.VERSION.RELEASE + ", " + Build.DISPLAY + "\n";

        String gPlay = getString(R.string.google_play_services) + ": ";
        gPlay += String.valueOf(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE) + "\n";

        String device = getString(R.string.feedback_device);
        device += getDeviceName() + "\n";

        String app = getString(R.string.feedback_app);
        app += getActivity().getResources().getString(R.string.app_version) + ", google\n";

        String user = getString(R.string.feedback_user);
        user += getUserLogins() + "\n";

        String accountsCount = getString(R.string.feedback_accounts_count);
        accountsCount += String.valueOf(dataManager.getMailboxProfiles().size()) + "\n";

        String netStatus = getString(R.string.feedback_net_status);
        netStatus += getNetworkStatus(getActivity().getApplicationContext()) + "\n";

        String language = getString(R.string.feedback_language);
        String countryLabel = getString(R.string.feedback_country);
        String country;
        // getISO3Language and getISO3Country throw MissingResourceException when no three-letter
        // code exists. In that case both lines fall back to the locale's toString.
        try {
            language += getResources().getConfiguration().locale.getISO3Language() + "\n";
            country = countryLabel + getResources().getConfiguration().locale.getISO3Country() + "\n";
        } catch (MissingResourceException e) {
            language += getResources().getConfiguration().locale + "\n";
            country = countryLabel + getResources().getConfiguration().locale + "\n";
        }

        TimeZone tz = TimeZone.getDefault();
        String timeZone = getString(R.string.time_zone);
        timeZone += tz.getDisplayName(false, TimeZone.SHORT) + " " + tz.getID() + "\n";

        // The three leading newlines leave room above the diagnostic block. isEmptyDraft checks
        // for this prefix.
        String result = "\n\n\n";
        result += please + os + gPlay + device + app + user + accountsCount + netStatus + language + country + timeZone;
        return result;
    }

    private String getUserLogins() {
        StringBuilder builder = new StringBuilder();
        for (MailboxProfile profile : getMailboxProfiles()) {
            builder.append(profile.getLogin());
            builder.append(", ");
        }

        // For logins "a" and "b" the builder holds "a, b, ", and trimming yields "a, b". With no
        // logins it stays empty.
        return removeTrailingSeparator(builder).toString();
    }

    private static StringBuilder removeTrailingSeparator(StringBuilder builder) {
        int lastIndex = builder.lastIndexOf(", ");
        // nothing to remove when there are no logins
        if (lastIndex < 0) {
            return builder;
        }
        // Deletes everything from the last ", " to the end, which is only that trailing separator.
        return builder.replace(lastIndex, builder.length(), "");
    }

    private List<MailboxProfile> getMailboxProfiles() {
        return dataManager.getMailboxProfiles();
    }

    public static String getNetworkStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return context.getString(R.string.feedback_wifi_connection);
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return networkInfo.getSubtypeName();
            } else {
                return context.getString(R.string.feedback_unknown_connection);
            }
        } else {
            return context.getString(R.string.feedback_no_connection);
        }
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // This avoids repeating the manufacturer. Manufacturer "Maker" with model "Maker Z1" gives
        // "Maker Z1", and with model "Z1" it gives "Maker Z1".
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    @Override
    public boolean isEmptyDraft() {
        // The draft is empty when there are no attachments (the debug file counts once set), the
        // body still starts with the three prefilled newlines, and the subject is empty.
        return !getAttachmentsEditor().hasAttachments() && bodyEdit.getText().toString().startsWith("\n\n\n") &&
                (subjectEdit.getText().toString().length() == 0);
    }

    @Override
    public void showSaveDraftDialog() {
        // The closing dialog is shown through MainThreadRunner, so its display runs on the main
        // thread.
        MainThreadRunner.from(getActivity())
                .withAction(new Runnable() {
                    @Override
                    public void run() {
                        new FinishActivityDialog().show(getFragmentManager(), "feedback_closing_dialog");
                    }
                })
                .run();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The attach item is added before the superclass inflates its own items.
        addAttachMenuItem(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void addAttachMenuItem(Menu menu) {
        MenuItem attachItem = menu.add(Menu.NONE, R.id.action_add_attach, Menu.NONE, R.string.action_attach_add);
        attachItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        attachItem.setIcon(R.drawable.ic_action_attach);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_attach:
                pickAttachments();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    @Analytics
    protected void sendMessage() {
        // With debug info checked, sending is deferred. super.sendMessage is reached only through
        // sendWithDebugInfoFile, which the collected callback calls. onDebugInfoFailed only
        // dismisses the dialog.
        if (debugInfoCheckBox != null && debugInfoCheckBox.isChecked()) {
            performAccess(new CollectDebugInfoEvent(this));
        } else {
            sendWithDebugInfoFile(null);
        }
        // The detached context is built only to mark the unattached case. Tracking is skipped when
        // the fragment is not added.
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("Action", "Send");
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("Feedback_Action", data);
        }
    }

    /**
     * The dialog gets the cancel command returned by collection and targets this fragment.
     * commitAllowingStateLoss keeps the add from throwing if the activity state has already been
     * saved.
     */
    void showDebugInfoDialog(Cancellable cancelCommand) {
        SendingDebugInfoDialog dialog = SendingDebugInfoDialog.newInstance(getActivity());
        dialog.setCancelCommand(cancelCommand);
        dialog.setTargetFragment(this, RequestCode.COLLECT_DEBUG_INFO.id());
        getFragmentManager()
                .beginTransaction()
                .add(dialog, "collecting_debug_info")
                .commitAllowingStateLoss();
    }

    void dismissDebugInfoDialog() {
        // Looked up by the same tag used when adding. It is null if the dialog was never shown or
        // has already been removed.
        Fragment fragment = getFragmentManager().findFragmentByTag("collecting_debug_info");
        if (fragment != null) {
            SendingDebugInfoDialog dialog = (SendingDebugInfoDialog) fragment;
            dialog.dismissAllowingStateLoss();
        }
    }

    private void sendWithDebugInfoFile(File file) {
        // Stored before sending, because the superclass send reaches getAttachmentsEditor and
        // onSendEnqueued, which read it.
        debugInfoFile = file;
        // Calls the superclass send directly, bypassing this class's override, so debug collection
        // is not triggered again.
        super.sendMessage();
    }

    @Override
    protected void onSendEnqueued(SendMessageParams sendResult) {
        super.onSendEnqueued(sendResult);
        // Only reached with a collected file. A send without debug info skips this step.
        if (debugInfoFile != null) {
            dataManager.handleDebugInfoFile(debugInfoFile);
        }
    }

    /**
     * access starts debug-info collection and shows the progress dialog with the returned cancel
     * command. getCallHandler routes the outcome back to the fragment.
     */
    public static class CollectDebugInfoEvent extends FragmentAccessEvent<FeedbackFragment, DataManager.DebugInfoCallback> {

        private static final long serialVersionUID = -5773375673802394317L;

        protected CollectDebugInfoEvent(FeedbackFragment owner) {
            super(owner);
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            Cancellable cancelCommand = getDataManagerOrThrow().collectDebugInfo(this);
            getOwnerOrThrow().showDebugInfoDialog(cancelCommand);
        }

        @NonNull
        @Override
        protected DataManager.DebugInfoCallback getCallHandler(final @NonNull FeedbackFragment fragment) {
            return new DataManager.DebugInfoCallback() {

                @Override
                public void onDebugInfoCollected(File file) {
                    // The send is started before the progress dialog is dismissed.
                    fragment.sendWithDebugInfoFile(file);
                    fragment.dismissDebugInfoDialog();
                }

                @Override
                public void onDebugInfoFailed() {
                    // On failure only the dialog is dismissed, and no message is sent.
                    fragment.dismissDebugInfoDialog();
                }
            };
        }
    }
}
