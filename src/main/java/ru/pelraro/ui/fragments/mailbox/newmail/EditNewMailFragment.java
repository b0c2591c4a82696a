/*
 * Edits a send-message record saved earlier, whose id comes from the "send_mail_persist_params_id"
 * argument. loadPersistParams sends a GetSendMailPersistParams event. Its callback calls
 * onPersistParamsLoaded, which stores the record, resets attachment scaling, derives the HTML body
 * factory and body provider, and then runs onDataLoaded. onDataLoaded restores the web view and
 * switches state to FILLED. State is written to the saved-instance bundle, so
 * fillFieldsFromPersistParams copies persisted values only while state is still EMPTY. Sending
 * passes the same record id to dataManager.sendEditedMessage together with the new parameters.
 */
package ru.pelraro.ui.fragments.mailbox.newmail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Date;

import park.exchange.client.app.R;

import ru.pelraro.data.cmd.server.MailCommandStatus;
import ru.pelraro.data.entities.AttachPersistInfo;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;
import ru.pelraro.logic.cmd.sendmessage.SendMessageType;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.SendMailParamsMapper;
import ru.pelraro.ui.fragments.mailbox.MailboxWebViewHandler;
import ru.pelraro.ui.fragments.mailbox.WebViewCallbacks;
import ru.pelraro.util.reporter.ErrorReporter;
import ru.pelraro.utils.recipients.EmailTokenizer;

public class EditNewMailFragment extends FilledWithWebViewMailFragment {

    /**
     * Null until the load callback arrives, and set back to null by onSendSucceeded.
     * showEditableBody, onDataLoaded, getLinkedAttachMetadata and hasInlineAttaches dereference it
     * without a check, so they must run only after a load.
     */
    private SendMessagePersistParamsImpl persistParams;
    private HtmlBodyFactory htmlBodyFactory;
    private MailBodyProvider bodyProvider;
    /**
     * Starts EMPTY, becomes FILLED at the end of onDataLoaded, and is carried across recreation by
     * onCreate and onSaveInstanceState.
     */
    private State state = State.EMPTY;

    public static EditNewMailFragment newInstance(Bundle args) {
        EditNewMailFragment fragment = new EditNewMailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            state = (State) savedInstanceState.getSerializable("current_state");
        }
    }

    @Override
    @Nullable
    protected String getAccount() {
        return getArguments().getString("account");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("current_state", state);
    }

    @Override
    protected void loadPersistParams(Bundle savedInstanceState) {
        // The request is issued only when the argument carries a record id and no record is held
        // yet, so later calls after a load send no second request.
        if (getArguments().containsKey("send_mail_persist_params_id") && persistParams == null) {
            performAccess(new GetSendMailPersistParams(this, getPersistParamsId()));
        }
    }

    private long getPersistParamsId() {
        return getArguments().getLong("send_mail_persist_params_id");
    }

    @Override
    protected boolean isFilled() {
        return state == State.FILLED;
    }

    @Override
    protected WebViewState getWebViewState() {
        return WebViewState.EMPTY_CONTENT;
    }

    @Override
    protected void showEditableBody() {
        // Precondition: an editable body cannot be built without linked attachment metadata.
        if (persistParams.getLinkedAttachMetadata() == null) {
            throw new IllegalStateException("Attempt to edit mail with null attach data");
        }
        // Here "<br>" is turned into newlines before parsing. restoreWebViewState parses the raw
        // metadata without this replacement.
        String attachMetadata = persistParams.getLinkedAttachMetadata().replace("<br>", "\n");
        bodyEdit.setText(htmlBodyFactory.toEditableBody(getContext(), getBodyProvider(), getBodyText(), HtmlBodyFactory.AttachMetadata.parse(attachMetadata)));
    }

    @Override
    protected void fillFieldsFromPersistParams() {
        // Fields are copied only while EMPTY. Once state is FILLED, including a FILLED state
        // restored from a bundle, the current field contents are kept and not overwritten by
        // persisted values.
        if (state == State.EMPTY && persistParams != null) {
            toRecipients = EmailTokenizer.tokenize(persistParams.getTo());
            ccRecipients = EmailTokenizer.tokenize(persistParams.getCc());
            bccRecipients = EmailTokenizer.tokenize(persistParams.getBcc());
            messageBodyPlain = persistParams.getMessageBodyPlain();
            messageSubject = persistParams.getSubject();
            setSendDate(getPersistedSendDate());
            restoreEditorState(persistParams.createAttachmentsEditor().getState());
        }
    }

    @Nullable
    private Date getPersistedSendDate() {
        // the send date is stored in seconds
        long sendDateSeconds = persistParams.getSendDate();
        // Seconds are converted to milliseconds. For example, 1500000000 becomes new
        // Date(1500000000000). Zero or a negative value yields null, meaning no send date.
        return sendDateSeconds > 0 ? new Date(sendDateSeconds * 1000L) : null;
    }

    @Override
    public boolean isEmptyDraft() {
        // The draft counts as empty only if there are no attachments, all three address fields are
        // empty, the subject is empty and the body equals the signature exactly. Any extra
        // character, even whitespace, makes it non-empty.
        return !getAttachmentsEditor().hasAttachments() && TextUtils.isEmpty(toField.getAddressesText()) &&
                TextUtils.isEmpty(copyField.getAddressesText()) && TextUtils.isEmpty(blindCopyField.getAddressesText()) &&
                bodyEdit.getText().toString().equals(getSignature()) &&
                subjectEdit.getText().length() == 0;
    }

    @Override
    protected void onDataLoaded() {
        super.onDataLoaded();
        // The invalid-send-date handling runs only when an error message was stored and it maps to
        // INVALID_SEND_DATE.
        if (persistParams.getErrorMessage() != null
                && getErrorStatus() == MailCommandStatus.SimpleErrorStatusFactory.INVALID_SEND_DATE) {
            handleInvalidSendDate();
        }
        // The web view is restored before state becomes FILLED. The menu is then invalidated so
        // that items depending on isFilled are rebuilt.
        restoreWebViewState();
        state = State.FILLED;
        getActivity().invalidateOptionsMenu();
    }

    private void restoreWebViewState() {
        // Only the existing-forward and existing-reply factories keep a web view with loaded
        // content. For every other factory the web view state becomes DELETED.
        if (htmlBodyFactory != HtmlBodyFactory.FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_FORWARD
                && htmlBodyFactory != HtmlBodyFactory.FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_REPLY) {
            setCurrentWebViewState(WebViewState.DELETED);
        } else {
            // EMPTY_CONTENT, which getWebViewState reports, is moved to CLOSED before the body is
            // loaded. Other current states are left as they are.
            if (getCurrentWebViewState() == WebViewState.EMPTY_CONTENT) {
                setCurrentWebViewState(WebViewState.CLOSED);
            }
            HtmlBodyFactory.AttachMetadata linkedAttachData = HtmlBodyFactory.AttachMetadata.parse(persistParams.getLinkedAttachMetadata());
            loadWebViewBody(htmlBodyFactory, HtmlBodyFactory.BodyOptions.create(), linkedAttachData, getBodyProvider());
        }
    }

    @Override
    protected String getLinkedAttachMetadata() {
        return persistParams.getLinkedAttachMetadata();
    }

    @Override
    protected boolean hasInlineAttaches() {
        return persistParams.isHasInlineAttaches();
    }

    @Override
    protected MailBodyProvider getBodyProvider() {
        return bodyProvider;
    }

    private void initHtmlBodyFactory() {
        // Must run after persistParams is assigned. restoreWebViewState compares against this
        // cached factory.
        htmlBodyFactory = HtmlBodyFactory.get(persistParams.getHtmlBodyFactory());
    }

    private void initBodyProvider() {
        bodyProvider = SendMailParamsMapper.toBodyProvider(persistParams);
    }

    @NonNull
    @Override
    protected HtmlBodyFactory getHtmlBodyFactory() {
        // Looks the factory up again from persistParams on each call instead of returning the
        // cached field.
        return HtmlBodyFactory.get(persistParams.getHtmlBodyFactory());
    }

    @Override
    protected WebViewCallbacks.WebViewHandler createWebViewClient() {
        return new MailboxWebViewHandler(getAttachmentsEditor());
    }

    private MailCommandStatus.SimpleErrorStatusFactory getErrorStatus() {
        return MailCommandStatus.SimpleErrorStatusFactory.get(persistParams.getErrorMessage());
    }

    @Override
    public String buildBodyHtml(HtmlBodyFactory.BodyOptions options) {
        Context context = getContext().getApplicationContext();
        // Renders with the application context, the current factory and the parsed linked
        // metadata. The final true is passed through to getBodyHtml.
        return getCurrentHtmlBodyFactory().getBodyHtml(context, options, getLogin(), getBodyForHtml(), getBodyProvider(), HtmlBodyFactory.AttachMetadata.parse(getLinkedAttachMetadata()), true);
    }

    @Override
    protected void setBodyText(String bodyText) {
        bodyEdit.setText(bodyText);
    }

    @Override
    protected void sendMessageWith(SendMessagePersistParamsImpl sendParams, ProgressHandler progressHandler, DataManager.Callback<DataManager.SendMessageCallback> callback) {
        // Passes the id of the record being edited along with the newly filled parameters and
        // callbacks.
        dataManager.sendEditedMessage(getPersistParamsId(), sendParams, progressHandler, callback);
    }

    private void onSendSucceeded() {
        // Cleared first, so getSendMessageType and getSendingModeId fall back to the superclass
        // from here on.
        persistParams = null;
        String account = getArguments().getString("account");
        // Navigation happens only with a non-empty account argument. Without one the toast is not
        // shown and the activity stays open.
        if (!TextUtils.isEmpty(account)) {
            showToast(R.string.message_sent);
            Intent intent = new Intent();
            intent.setAction(getString(R.string.action_open_messages_folder));
            intent.putExtra("account", account);
            intent.putExtra("folder_id", MailBoxFolder.SENT);
            // Opens the Sent folder of that account with NEW_TASK and CLEAR_TOP, then finishes the
            // current activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Order matters: the factory and body provider must be set before onDataLoaded, because
     * restoreWebViewState and showEditableBody use them. The toast appears only while state is
     * EMPTY, so it is skipped when the fragment is recreated already FILLED.
     */
    private void onPersistParamsLoaded(final SendMessagePersistParamsImpl persistParams) {
        this.persistParams = persistParams;
        resetAttachInfos();
        initHtmlBodyFactory();
        initBodyProvider();
        if (state == State.EMPTY) {
            showToast(R.string.send_message_was_cancelled);
        }
        onDataLoaded();
    }

    private void showToast(int resId) {
        // The message resource is shown through the error reporter.
        ErrorReporter.from(getContext()).error().withMessage(getString(resId)).show();
    }

    private void resetAttachInfos() {
        for (AttachPersistInfo persistInfo : persistParams.getAttachInfos()) {
            // Every attachment is reset to scale factor 1 and scaled size 0 before the record is
            // used again.
            persistInfo.setScaleFactor(1);
            persistInfo.setScaledSize(0L);
        }
    }

    @Override
    public SendMessageType getSendMessageType() {
        // Falls back to the superclass value when no record is loaded or after onSendSucceeded has
        // cleared it.
        if (persistParams != null) {
            return persistParams.getSendMessageType();
        }
        return super.getSendMessageType();
    }

    @Override
    protected String getSendingModeId() {
        if (persistParams != null) {
            return persistParams.getSendingModeMessageId();
        }
        return super.getSendingModeId();
    }

    private enum State {
        FILLED, EMPTY
    }

    /**
     * Holds the record id and asks the data manager to load it. getCallHandler routes onLoaded to
     * onPersistParamsLoaded and onFailed to onSendSucceeded.
     */
    private static class GetSendMailPersistParams extends FragmentAccessEvent<EditNewMailFragment, DataManager.PersistParamsCallback> {

        private long mPersistParamsId;

        GetSendMailPersistParams(EditNewMailFragment fragment, long persistParamsId) {
            super(fragment);
            this.mPersistParamsId = persistParamsId;
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            getDataManagerOrThrow().loadSendMessagePersistParams(mPersistParamsId, this);
        }

        @NonNull
        @Override
        protected DataManager.PersistParamsCallback getCallHandler(final @NonNull EditNewMailFragment fragment) {
            return new DataManager.PersistParamsCallback() {
                @Override
                public void onLoaded(SendMessagePersistParamsImpl persistParams) {
                    fragment.onPersistParamsLoaded(persistParams);
                }

                @Override
                public void onFailed() {
                    fragment.onSendSucceeded();
                }
            };
        }
    }
}
