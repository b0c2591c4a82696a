/*
 * Shows a non-cancelable confirmation dialog for an EditOperation, with an optional checkbox to
 * also remove matching messages, and hands the decision back as a result. The operation and two
 * flags travel in the arguments bundle. onCreate builds a presenter from them and registers it
 * with a MailboxLifecycleHelper, which is then driven from onAttach, onDetach, onDestroy and
 * onSaveInstanceState. The presenter calls back through the view interface to fill the
 * confirmation and remove texts, hide the progress, and confirm or cancel. Texts it sets are kept
 * in fields so they survive recreation, and displays, button taps and checkbox changes are tracked
 * as events named after the operation.
 */
package ru.pelraro.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.LinkedHashMap;

import park.exchange.client.app.R;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.content.impl.EditOperation;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.dialogs.BaseDialogFragment;
import ru.pelraro.ui.fragments.mailbox.MailboxLifecycleHelper;
import ru.pelraro.ui.presentation.OperationConfirmPresenter;
import ru.pelraro.ui.presentation.OperationConfirmPresenterImpl;
import ru.pelraro.util.reporter.ErrorReporter;
import ru.pelraro.utils.ActivityHelper;

public class OperationConfirmDialogFragment extends BaseDialogFragment
        implements OperationConfirmPresenter.OperationConfirmView {

    /**
     * The first three keys hold arguments set by newInstance; the last two are saved-state keys
     * for the presenter-supplied texts.
     */
    private static final String PARAM_EDIT_OPERATION = "edit_operation";
    private static final String PARAM_NEWSLETTERS_ONLY = "newsletters_only";
    private static final String PARAM_REMOVE_BY_DEFAULT = "remove_by_default";
    private static final String PARAM_CONFIRMATION_TEXT = "confirmation_text";
    private static final String PARAM_REMOVE_TEXT = "remove_text";

    private OperationConfirmPresenter presenter;
    /**
     * These hold the last non-empty texts shown, are written to the saved state and are replayed
     * in onCreateView after recreation. Each stays null until first set.
     */
    private String confirmationTextValue;
    private String removeTextValue;

    private CheckBox removeCheckBox;
    private TextView removeTextView;
    private View removeLayout;
    private TextView confirmationTextView;
    private ProgressBar removeProgress;

    /**
     * Created with the fragment so it already exists in onAttach, which runs before onCreate and
     * forwards to it.
     */
    private final MailboxLifecycleHelper lifecycleHelper = new MailboxLifecycleHelper();

    /**
     * The operation is stored with putSerializable, and each getter below reads its value back
     * from these arguments on every call.
     */
    public static OperationConfirmDialogFragment newInstance(EditOperation editOperation,
                                                             boolean newslettersOnly,
                                                             boolean removeByDefault) {
        OperationConfirmDialogFragment fragment = new OperationConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_EDIT_OPERATION, editOperation);
        args.putBoolean(PARAM_NEWSLETTERS_ONLY, newslettersOnly);
        args.putBoolean(PARAM_REMOVE_BY_DEFAULT, removeByDefault);
        fragment.setArguments(args);
        return fragment;
    }

    private EditOperation getEditOperation() {
        return (EditOperation) getArguments().getSerializable(PARAM_EDIT_OPERATION);
    }

    private boolean isNewslettersOnly() {
        return getArguments().getBoolean(PARAM_NEWSLETTERS_ONLY);
    }

    private boolean isRemoveByDefault() {
        return getArguments().getBoolean(PARAM_REMOVE_BY_DEFAULT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, and back presses or outside taps cannot dismiss the dialog, so its own
        // ways out are the confirm, cancel and error paths.
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);

        // Built in onCreate, which runs after onAttach, so the context and host accessor are
        // available. The saved state goes to the helper, which also writes into it in
        // onSaveInstanceState.
        presenter = new OperationConfirmPresenterImpl(CommonDataManager.from(getContext()), this,
                getEditOperation(), lifecycleHelper, getHostAccessor(), isNewslettersOnly());
        lifecycleHelper.init(presenter, savedInstanceState);
    }

    @Nullable
    @Analytics
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.operation_confirm_dialog, container, true);
        removeProgress = (ProgressBar) view.findViewById(R.id.remove_progress);
        removeTextView = (TextView) view.findViewById(R.id.remove_text);
        removeCheckBox = (CheckBox) view.findViewById(R.id.remove_checkbox);
        // Fires only when the checked state changes, whether by a tap, by the row's toggle or by
        // setChecked in the fresh-start branch. isChecked already holds the new state, so
        // unchecking tracks the "Unchecked" name.
        removeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Analytics
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ContextWrapper context;
                if (isAdded()) {
                    context = getActivity();
                } else {
                    context = new DetachedAnalyticsContext();
                }
                String event = getCheckedAnalyticsName() + "_Action";
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                if (!(context instanceof DetachedAnalyticsContext)) {
                    AnalyticsTracker.from(context).trackEvent(event, params);
                }
            }
        });
        removeLayout = view.findViewById(R.id.remove_layout);
        // The whole row toggles the checkbox, which in turn triggers the listener above.
        removeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCheckBox.toggle();
            }
        });
        ((TextView) view.findViewById(R.id.remove_newsletters_text)).setVisibility(
                isNewslettersOnly() ? View.VISIBLE : View.GONE);
        ((Button) view.findViewById(R.id.btn_confirm)).setOnClickListener(
                new View.OnClickListener() {
                    @Analytics
                    @Override
                    public void onClick(View v) {
                        // The delete choice reaches the presenter before tracking. isDeleteChecked
                        // counts the box only while the remove row is visible.
                        presenter.onConfirm(isDeleteChecked());
                        ContextWrapper context;
                        if (isAdded()) {
                            context = getActivity();
                        } else {
                            context = new DetachedAnalyticsContext();
                        }
                        String event = getConfirmAnalyticsName() + "_Action";
                        LinkedHashMap<String, String> params = new LinkedHashMap<>();
                        if (!(context instanceof DetachedAnalyticsContext)) {
                            AnalyticsTracker.from(context).trackEvent(event, params);
                        }
                    }
                });
        ((Button) view.findViewById(R.id.btn_cancel)).setOnClickListener(
                new View.OnClickListener() {
                    @Analytics
                    @Override
                    public void onClick(View v) {
                        presenter.onCancel();
                        ContextWrapper context;
                        if (isAdded()) {
                            context = getActivity();
                        } else {
                            context = new DetachedAnalyticsContext();
                        }
                        String event = getCancelAnalyticsName() + "_Action";
                        LinkedHashMap<String, String> params = new LinkedHashMap<>();
                        if (!(context instanceof DetachedAnalyticsContext)) {
                            AnalyticsTracker.from(context).trackEvent(event, params);
                        }
                    }
                });
        confirmationTextView = (TextView) view.findViewById(R.id.confirmation_text);

        ImageView imageView = (ImageView) view.findViewById(R.id.dialog_icon);
        Drawable drawable = null;
        if (getContext() != null) {
            // mutate gives this view its own drawable state, so later changes to it do not spread
            // to other users of the same resource. With no context or no drawable, the icon is
            // hidden.
            drawable = getContext().getDrawable(R.drawable.ic_unsubscribe_mailing);
        }
        if (drawable != null) {
            imageView.setImageDrawable(drawable.mutate());
        } else {
            imageView.setVisibility(View.GONE);
        }


        // On a fresh start, the presenter is started, the checkbox gets its default, and a
        // placeholder text for zero counts is shown without being stored. After recreation, the
        // presenter is not started again and the saved texts are replayed instead. A text that was
        // never set was saved as null, comes back as the "" default, and is skipped by the empty
        // checks.
        if (savedInstanceState == null) {
            presenter.start();
            // Set after the listener is attached, so if this changes the state it also tracks a
            // checkbox event.
            removeCheckBox.setChecked(isRemoveByDefault());
            removeTextView.setText(buildRemoveText(0, 0));
        } else {
            setConfirmationText(savedInstanceState.getString(PARAM_CONFIRMATION_TEXT, ""));
            setRemoveText(savedInstanceState.getString(PARAM_REMOVE_TEXT, ""));
        }

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        // Tracked on every view creation, including after recreation; an operation named "Spam"
        // would give "SpamDeleteAll_Show_View".
        String event = getShowAnalyticsName() + "_View";
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent(event, params);
        }
        return view;
    }

    /**
     * The request code is taken from the target fragment's code only while it is still UNKNOWN,
     * and before super.onAttach. The activity is cast to BaseMailActivity, and its access fragment
     * is handed to the helper.
     */
    @Override
    public void onAttach(Activity activity) {
        if (getRequestCode() == RequestCode.UNKNOWN) {
            setRequestCode(RequestCode.from(getTargetRequestCode()));
        }

        super.onAttach(activity);
        lifecycleHelper.onAttach(ActivityHelper.cast(activity, BaseMailActivity.class).getAccessFragment());
    }

    /**
     * The helper is released before the base class runs, the same order as in onDestroy.
     */
    @Override
    public void onDetach() {
        lifecycleHelper.onDetach();
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        lifecycleHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Helper state is saved first, then the two texts, either of which may be null.
        lifecycleHelper.onSaveInstanceState(outState);
        outState.putString(PARAM_CONFIRMATION_TEXT, confirmationTextValue);
        outState.putString(PARAM_REMOVE_TEXT, removeTextValue);
        super.onSaveInstanceState(outState);
    }

    private boolean isDeleteChecked() {
        // A hidden remove row means the checkbox does not count, whatever its state.
        return removeLayout.getVisibility() == View.VISIBLE && removeCheckBox.isChecked();
    }

    /**
     * Sender names are joined with ", " and wrapped in bold tags, so senders "a" and "b" become
     * "<b>a, b</b>", which setConfirmationText renders as HTML.
     */
    @Override
    public void showMessagesWillMoveToSpam(String[] senders) {
        setConfirmationText(getString(R.string.messages_will_move_to_spam,
                "<b>" + TextUtils.join(", ", senders) + "</b>"));
    }

    /**
     * Null or empty text is ignored, keeping the previous value and the text on screen. From API
     * 24 the compact HTML mode is used; older versions use the one-argument form.
     */
    public void setConfirmationText(String confirmationText) {
        if (TextUtils.isEmpty(confirmationText)) {
            return;
        }
        confirmationTextValue = confirmationText;
        Spanned text = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(confirmationText, Html.FROM_HTML_MODE_COMPACT) :
                Html.fromHtml(confirmationText);
        confirmationTextView.setText(text);
    }

    @Override
    public void showRemoveCounts(int messagesCount, int sendersCount) {
        setRemoveText(buildRemoveText(messagesCount, sendersCount));
    }

    /**
     * Each count selects its own plural form. messagesCount is also the first format argument,
     * while sendersCount only selects the sender wording.
     */
    private String buildRemoveText(int messagesCount, int sendersCount) {
        String messages = getResources()
                .getQuantityString(R.plurals.message, messagesCount);
        String recipients = getResources()
                .getQuantityString(R.plurals.from_sender, sendersCount);
        return getString(R.string.remove_messages_from_recipients,
                messagesCount, messages, recipients);
    }

    /**
     * Stores and shows the text, fades out the progress, and only when that fade ends fades in the
     * remove row. Empty text does nothing, so the row keeps its current visibility.
     */
    private void setRemoveText(String removeText) {
        if (TextUtils.isEmpty(removeText)) {
            return;
        }
        removeTextValue = removeText;
        removeTextView.setText(removeText);
        fadeOutProgress(new Runnable() {
            @Override
            public void run() {
                showRemoveLayout();
            }
        });
    }

    /**
     * Fades the progress to transparent over the configured duration, then marks it INVISIBLE,
     * which keeps its layout space, and runs withEnd when one is given.
     */
    private void fadeOutProgress(@Nullable final Runnable withEnd) {
        removeProgress.animate()
                .alpha(0)
                .setDuration(getAnimationDuration())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        removeProgress.setVisibility(View.INVISIBLE);
                        if (withEnd != null) {
                            withEnd.run();
                        }
                    }
                });
    }

    /**
     * Alpha is reset to 0 after making the row visible, so it fades in from transparent instead of
     * appearing at once.
     */
    private void showRemoveLayout() {
        removeLayout.setVisibility(View.VISIBLE);
        removeLayout.setAlpha(0f);
        removeLayout.animate()
                .alpha(1f)
                .setDuration(getAnimationDuration());
    }

    private int getAnimationDuration() {
        // The same duration serves both the progress fade and the row fade, and it is read from
        // resources on each call.
        return getResources().getInteger(R.integer.config_dialog_anim_duration);
    }

    /**
     * The result is sent before dismissal, and dismissAllowingStateLoss lets this run even after
     * the state has been saved.
     */
    @Override
    public void dismissWithCancel() {
        sendResult(Activity.RESULT_CANCELED);
        dismissAllowingStateLoss();
    }

    @Override
    public void confirmAndDismiss() {
        Intent result = new Intent();
        // The caller gets the operation's editor factory under "editor_factory" together with
        // RESULT_OK.
        result.putExtra("editor_factory", getEditOperation().getEditorFactory());
        sendResult(Activity.RESULT_OK, result);
        dismissAllowingStateLoss();
    }

    @Override
    public void showOperationError() {
        // An error shows a message and then closes as a cancel, so the caller receives
        // RESULT_CANCELED.
        ErrorReporter.from(getContext()).error()
                .withMessage(getString(R.string.operation_unsuccess))
                .show();
        dismissWithCancel();
    }

    @Override
    public void hideProgress() {
        // Only hides the progress; unlike setRemoveText, it does not reveal the remove row.
        fadeOutProgress(null);
    }

    public String getShowAnalyticsName() {
        return buildAnalyticsName("Show");
    }

    public String getCancelAnalyticsName() {
        return buildAnalyticsName("Cancel");
    }

    public String getConfirmAnalyticsName() {
        // Reads the checkbox alone, not the row's visibility, so the name can say "Delete" while
        // isDeleteChecked is false.
        return buildAnalyticsName(removeCheckBox.isChecked() ? "Delete" : "OriginOperationOnly");
    }

    public String getCheckedAnalyticsName() {
        return buildAnalyticsName(removeCheckBox.isChecked() ? "Checked" : "Unchecked");
    }

    /**
     * With an operation named "Spam" and action "Cancel", this returns "SpamDeleteAll_Cancel";
     * callers then append "_Action" or "_View".
     */
    public String buildAnalyticsName(String action) {
        return String.format("%sDeleteAll_%s", getEditOperation().getName(), action);
    }
}
