package ru.pelraro.ui.fragments.mailbox.newmail;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import park.exchange.client.app.R;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;
import ru.pelraro.logic.cmd.sendmessage.SendMessageType;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.ui.fragments.mailbox.MailboxWebViewHandler;
import ru.pelraro.ui.fragments.mailbox.WebViewCallbacks;
import ru.pelraro.utils.recipients.EmailToken;
import ru.pelraro.utils.recipients.EmailTokenizer;

/**
 * The new mail form filled in beforehand: a reply or forward of an open message (recipients,
 * "Re:"/"Fwd:" subject, the original quoted in a web view below the editable body, sent with the
 * original's id), or, in a subclass, a mail loaded back from the send queue. Tapping the quote
 * moves it into the editable body.
 */
public class FilledWithWebViewMailFragment extends NewMailFragment {
    private static final String ARG_ACCOUNT = "account";
    private static final String ARG_TO = "to";
    private static final String ARG_CC = "cc";
    private static final String ARG_SUBJECT = "subject";
    private static final String ARG_TYPE = "send_message_type";
    private static final String ARG_ORIGINAL_ID = "sending_mode_message_id";
    private static final String ARG_ORIGINAL = "quoted_mail";

    protected EmailToken[] toRecipients;
    protected EmailToken[] ccRecipients;
    protected EmailToken[] bccRecipients;
    protected String messageBodyPlain;
    protected String messageSubject;
    private boolean filled;
    private WebViewState currentWebViewState;

    /**
     * Where the quoted original is: not loaded yet, shown below the body (closed to editing), or
     * gone (none, or moved into the body).
     */
    protected enum WebViewState {
        EMPTY_CONTENT, CLOSED, DELETED
    }

    /**
     * A reply (REPLY) or forward (FORWARD) of the original with this id, from the account.
     */
    public static Bundle createArguments(String account, String to, String cc, String subject, SendMessageType type,
                                         String originalId, MailBodyProvider original) {
        Bundle args = new Bundle();
        args.putString(ARG_ACCOUNT, account);
        args.putString(ARG_TO, to);
        args.putString(ARG_CC, cc);
        args.putString(ARG_SUBJECT, subject);
        args.putSerializable(ARG_TYPE, type);
        args.putString(ARG_ORIGINAL_ID, originalId);
        args.putSerializable(ARG_ORIGINAL, original);
        return args;
    }

    public static FilledWithWebViewMailFragment newInstance(Bundle args) {
        FilledWithWebViewMailFragment fragment = new FilledWithWebViewMailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentWebViewState = savedInstanceState == null ? getWebViewState()
                : (WebViewState) savedInstanceState.getSerializable("web_view_state");
        filled = savedInstanceState != null && savedInstanceState.getBoolean("filled");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("web_view_state", currentWebViewState);
        outState.putBoolean("filled", filled);
    }

    /**
     * The account the mail is written from; the active one when none is named.
     */
    @Nullable
    protected String getAccount() {
        return getArguments().getString(ARG_ACCOUNT);
    }

    @Nullable
    @Override
    protected String getDefaultLogin() {
        return getAccount() != null ? getAccount() : super.getDefaultLogin();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateContentView(inflater, container, savedInstanceState);
        WebView webView = getMailMessageContainer().getWebView();
        webView.setWebViewClient(createWebViewClient());
        webView.setOnClickListener(v -> {
            showEditableBody();
            setCurrentWebViewState(WebViewState.DELETED);
        });
        loadPersistParams(savedInstanceState);
        return view;
    }

    /**
     * A reply or forward has all it needs in its arguments: the form is filled, the quote shown.
     */
    protected void loadPersistParams(Bundle savedInstanceState) {
        onDataLoaded();
        loadWebViewBody(getHtmlBodyFactory(), HtmlBodyFactory.BodyOptions.create(),
                HtmlBodyFactory.AttachMetadata.parse(getLinkedAttachMetadata()), getBodyProvider());
    }

    protected boolean isFilled() {
        return filled;
    }

    /**
     * The quote's state on a fresh start.
     */
    protected WebViewState getWebViewState() {
        return getBodyProvider() == null ? WebViewState.DELETED : WebViewState.CLOSED;
    }

    protected WebViewState getCurrentWebViewState() {
        return currentWebViewState;
    }

    protected void setCurrentWebViewState(WebViewState state) {
        currentWebViewState = state;
        getMailMessageContainer().getWebView().setVisibility(state == WebViewState.DELETED ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the original quoted below the body, unless the quote is gone.
     */
    protected void loadWebViewBody(HtmlBodyFactory factory, HtmlBodyFactory.BodyOptions options,
                                   HtmlBodyFactory.AttachMetadata attachMetadata, MailBodyProvider original) {
        if (currentWebViewState == WebViewState.DELETED || original == null) {
            setCurrentWebViewState(WebViewState.DELETED);
            return;
        }
        getMailMessageContainer().getWebView().loadDataWithBaseURL(null,
                factory.getQuoteHtml(getContext(), original, attachMetadata), "text/html", "utf-8", null);
        setCurrentWebViewState(currentWebViewState);
    }

    /**
     * The quote becomes part of the editable body.
     */
    protected void showEditableBody() {
        setBodyText(getHtmlBodyFactory().toEditableBody(getContext(), getBodyProvider(), getBodyText(),
                HtmlBodyFactory.AttachMetadata.parse(getLinkedAttachMetadata())));
    }

    /**
     * The fields from the arguments, on the first start only; after recreation the form keeps
     * what it shows.
     */
    protected void fillFieldsFromPersistParams() {
        if (!isFilled()) {
            toRecipients = EmailTokenizer.tokenize(getArguments().getString(ARG_TO));
            ccRecipients = EmailTokenizer.tokenize(getArguments().getString(ARG_CC));
            messageSubject = getArguments().getString(ARG_SUBJECT);
        }
    }

    /**
     * Puts the filled fields into the form.
     */
    protected void onDataLoaded() {
        fillFieldsFromPersistParams();
        addRecipients(toRecipients, toField);
        addRecipients(ccRecipients, copyField);
        addRecipients(bccRecipients, blindCopyField);
        if (ccRecipients != null && ccRecipients.length > 0 || bccRecipients != null && bccRecipients.length > 0) {
            ((NewMailHeaderView) toField.getParent()).setCcBccVisible(true);
        }
        if (messageSubject != null) {
            subjectEdit.setText(messageSubject);
        }
        if (messageBodyPlain != null) {
            setBodyText(messageBodyPlain);
        }
        toRecipients = ccRecipients = bccRecipients = null;
        messageSubject = messageBodyPlain = null;
        filled = true;
    }

    /**
     * The server refused the mail's send date, now past: the form says so.
     */
    protected void handleInvalidSendDate() {
        showValidationError(new UserDataValidator.ResStrResult(R.string.new_letter_invalid_send_date));
    }

    protected String getLinkedAttachMetadata() {
        return "";
    }

    protected boolean hasInlineAttaches() {
        return false;
    }

    /**
     * The original the mail quotes; null when it quotes none.
     */
    protected MailBodyProvider getBodyProvider() {
        return (MailBodyProvider) getArguments().getSerializable(ARG_ORIGINAL);
    }

    @Override
    protected HtmlBodyFactory getHtmlBodyFactory() {
        SendMessageType type = (SendMessageType) getArguments().getSerializable(ARG_TYPE);
        return type == SendMessageType.REPLY ? HtmlBodyFactory.FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_REPLY
                : type == SendMessageType.FORWARD ? HtmlBodyFactory.FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_FORWARD
                : HtmlBodyFactory.NEW_MAIL_FRAGMENT;
    }

    /**
     * The factory the body is sent with: a quote moved into the body goes as a new mail's body.
     */
    protected HtmlBodyFactory getCurrentHtmlBodyFactory() {
        return currentWebViewState == WebViewState.DELETED ? HtmlBodyFactory.NEW_MAIL_FRAGMENT : getHtmlBodyFactory();
    }

    protected WebViewCallbacks.WebViewHandler createWebViewClient() {
        return new MailboxWebViewHandler(getAttachmentsEditor());
    }

    @Override
    public String buildHtmlBody(HtmlBodyFactory.Content content) {
        return buildBodyHtml(HtmlBodyFactory.BodyOptions.create());
    }

    /**
     * The body with the quoted original below it.
     */
    public String buildBodyHtml(HtmlBodyFactory.BodyOptions options) {
        return getCurrentHtmlBodyFactory().getBodyHtml(getContext(), options, getLogin(), getBodyForHtml(),
                getBodyProvider(), HtmlBodyFactory.AttachMetadata.parse(getLinkedAttachMetadata()), true);
    }

    protected String getBodyForHtml() {
        return getBodyText();
    }

    protected void setBodyText(String bodyText) {
        bodyEdit.setText(bodyText);
    }

    /**
     * The queued mail keeps the quote, to be shown again when it is edited.
     */
    @Override
    protected void fillSendParams(SendMessagePersistParamsImpl sendParams) {
        super.fillSendParams(sendParams);
        sendParams.setHtmlBodyFactory(getCurrentHtmlBodyFactory().name());
        sendParams.setQuotedMail(getBodyProvider());
        sendParams.setLinkedAttachMetadata(getLinkedAttachMetadata());
        sendParams.setHasInlineAttaches(hasInlineAttaches());
    }

    @Override
    public SendMessageType getSendMessageType() {
        SendMessageType type = (SendMessageType) getArguments().getSerializable(ARG_TYPE);
        return type != null ? type : super.getSendMessageType();
    }

    @Override
    protected String getSendingModeId() {
        return getArguments().getString(ARG_ORIGINAL_ID);
    }
}
