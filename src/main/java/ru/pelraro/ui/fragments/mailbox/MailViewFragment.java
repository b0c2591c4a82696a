/*
 * Shows a message from the header passed in its arguments, then asks the data manager for the full
 * content through a serializable access event. When the content arrives, the fields are refilled
 * and one tappable row is built per attachment. Reply, reply-all and forward all go through
 * compose, which uses the loaded content when present and falls back to the header before it
 * arrives.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.cmd.sendmessage.SendMessageType;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.ui.MailViewHost;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.attachmentsgallery.AttachmentGalleryActivity;
import ru.pelraro.utils.FileSizeFormatter;
import ru.pelraro.ui.fragments.mailbox.newmail.FilledWithWebViewMailFragment;
import ru.pelraro.ui.fragments.mailbox.newmail.MailBodyProvider;
import ru.pelraro.ui.writemail.NewMailActivity;
import ru.pelraro.util.reporter.ErrorReporter;

/**
 * One message: its header at once, its body once loaded from the server, which marks it read.
 * Its attachments are listed under the body; a tap opens them in the gallery. Reply, reply-all
 * and forward open the compose screen filled in, the message quoted.
 */
public class MailViewFragment extends BaseMailFragment {
    private static final String ARG_HEADER = "header";

    private ScrollView scroll;
    private TextView subject;
    private TextView from;
    private TextView body;
    private LinearLayout attaches;
    /**
     * Stays null until the content loads; replyAll, compose and the attachment taps check or
     * depend on this.
     */
    private MailMessageContent content;

    public static MailViewFragment newInstance(HeaderInfo header) {
        MailViewFragment fragment = new MailViewFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_HEADER, header);
        fragment.setArguments(args);
        return fragment;
    }

    public HeaderInfo getHeader() {
        return (HeaderInfo) getArguments().getSerializable(ARG_HEADER);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        scroll = (ScrollView) inflater.inflate(R.layout.fragment_mail_view, container, false);
        subject = (TextView) scroll.findViewById(R.id.mail_view_subject);
        from = (TextView) scroll.findViewById(R.id.mail_view_from);
        body = (TextView) scroll.findViewById(R.id.mail_view_body);
        attaches = (LinearLayout) scroll.findViewById(R.id.mail_view_attaches);
        // The header's subject and sender show at once, before any network result.
        HeaderInfo header = getHeader();
        subject.setText(header.getSubject());
        from.setText(getString(R.string.mail_from, header.getFrom()));
        return scroll;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A load is requested every time the view is created, including after recreation, since
        // content is not saved in state.
        performAccess(new LoadContentEvent(this, getHeader().getMailMessageId()));
    }

    private void showContent(MailMessageContent content) {
        this.content = content;
        // The loaded content overrides the header's subject and sender.
        subject.setText(content.getSubject());
        from.setText(getString(R.string.mail_from, content.getFrom()));
        body.setText(content.getLetBodyPlain());
        // Clearing first keeps a repeated load from listing attachments twice.
        attaches.removeAllViews();
        List<Attach> list = content.getAttachList(Attach.Disposition.ATTACHMENT);
        for (int i = 0; i < list.size(); i++) {
            // Each row captures its own index, which the gallery uses to open that attachment
            // among the message's.
            final int position = i;
            TextView item = (TextView) getLayoutInflater().inflate(R.layout.mail_view_attach_item, attaches, false);
            item.setText(getString(R.string.mail_view_attach, list.get(i).getFullName(),
                    FileSizeFormatter.formatSize(list.get(i).getFileSizeInBytes())));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click reads the fragment's current content, not a copy taken when the
                    // row was built.
                    startActivityForResult(AttachmentGalleryActivity.createIntent(getContext(), MailViewFragment.this.content,
                            position, "mail_view"), RequestCode.ATTACHMENTS_GALLERY.id());
                }
            });
            attaches.addView(item);
        }
    }

    /**
     * The gallery closed as the message is deleted on the server: so does the message.
     */
    @Override
    public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        // Any result carrying the mail_deleted flag closes the view, whatever the result code.
        if (data != null && data.getBooleanExtra("mail_deleted", false)) {
            ((MailViewHost) getActivity()).closeMailView();
        }
    }

    /**
     * The view is shown anew: from the top of the message.
     */
    public void onMailViewShown() {
        // Assumes the view exists; scroll is only set in onCreateView.
        scroll.scrollTo(0, 0);
    }

    /**
     * Text selection began or ended: the activity's menu follows it.
     */
    public void onActionModeChanged() {
        getActivity().invalidateOptionsMenu();
    }

    public void reply() {
        // The reply goes only to the sender, with no copy.
        compose(getHeader().getFrom(), null, getString(R.string.reply_subject, getHeader().getSubject()), SendMessageType.REPLY);
    }

    /**
     * To the sender, and in copy the other recipients, the account itself left out.
     */
    public void replyAll() {
        // For account a@x, sender b@y and To "a@x, c@z,c@z", splitting and trimming gives a@x
        // (skipped as the account), then c@z (added) and c@z again (skipped as a duplicate), so cc
        // is "c@z".
        List<String> cc = new ArrayList<>();
        // Before the content loads there is no To list, so cc is empty.
        if (content != null && !TextUtils.isEmpty(content.getTo())) {
            for (String address : content.getTo().split(",")) {
                String trimmed = address.trim();
                // Comparisons are exact, case-sensitive string matches.
                if (!trimmed.equals(getHeader().getAccountName()) && !trimmed.equals(getHeader().getFrom()) && !cc.contains(trimmed)) {
                    cc.add(trimmed);
                }
            }
        }
        // An empty cc list joins to an empty string, not null.
        compose(getHeader().getFrom(), TextUtils.join(", ", cc), getString(R.string.reply_subject, getHeader().getSubject()),
                SendMessageType.REPLY);
    }

    public void forward() {
        // A forward has no recipients; the user fills them in.
        compose(null, null, getString(R.string.forward_subject, getHeader().getSubject()), SendMessageType.FORWARD);
    }

    /**
     * The compose screen, filled in: the recipients, the subject, and the original quoted.
     */
    private void compose(String to, String cc, String subject, SendMessageType type) {
        HeaderInfo header = getHeader();
        // Without loaded content the quoted original uses the account as recipient, 0 as date and
        // the header's snippet as body.
        MailBodyProvider original = new MailBodyProvider(header.getFrom(), content == null ? header.getAccountName() : content.getTo(),
                header.getSubject(), content == null ? 0 : content.getDateFull(),
                content == null ? header.getSnippet() : content.getLetBodyPlain());
        startActivity(new Intent(getActivity(), NewMailActivity.class).putExtras(FilledWithWebViewMailFragment.createArguments(
                header.getAccountName(), to, cc, subject, type, header.getMailMessageId(), original)));
    }

    /**
     * Holds only the message id and reaches the fragment through the owner-aware base class, which
     * supplies the callback.
     */
    private static class LoadContentEvent extends FragmentAccessEvent<MailViewFragment, DataManager.MessageContentCallback> {
        private static final long serialVersionUID = 6017245375093374466L;
        private final String messageId;

        LoadContentEvent(MailViewFragment owner, String messageId) {
            super(owner);
            this.messageId = messageId;
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            // Fails with AccessibilityException when no data manager is available.
            getDataManagerOrThrow().loadMessageContent(handler, messageId, this);
        }

        @NonNull
        @Override
        protected DataManager.MessageContentCallback getCallHandler(@NonNull final MailViewFragment owner) {
            return new DataManager.MessageContentCallback() {
                @Override
                public void onContentLoaded(MailMessageContent content) {
                    // Content is shown on the owner handed in here, not on a fragment captured
                    // when the event was made.
                    owner.showContent(content);
                }

                @Override
                public void onError() {
                    // On failure the fields keep showing the header, and the user sees an error
                    // message.
                    ErrorReporter.from(owner.getContext()).error()
                            .withMessage(owner.getString(R.string.error_loading_message)).show();
                }
            };
        }
    }
}
