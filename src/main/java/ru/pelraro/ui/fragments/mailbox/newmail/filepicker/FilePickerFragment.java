/*
 * Shows a full-screen attach dialog with a list of attach actions, a horizontal strip of
 * selectable thumbnails, and attach and cancel buttons. A presenter obtained from a
 * FilePickerFactory does the work. The fragment passes itself as state provider, permission
 * requester, thumbnail callbacks and view, so the presenter reads the launch arguments and drives
 * the UI back through methods such as showThumbnails, updateSelectionInfo and finishWithResult.
 * The presenter is created, initialised and restored in onCreateView before the action and
 * thumbnail adapters that use it are built, saved in onSaveInstanceState and released in
 * onDestroyView. Closing runs a slide-down animation before the dialog really goes, and only then
 * is the stored dismiss listener told.
 */
package ru.pelraro.ui.fragments.mailbox.newmail.filepicker;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

import park.exchange.client.app.R;

import ru.pelraro.logic.content.Permission;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.dialogs.BaseDialogFragment;
import ru.pelraro.ui.fragments.mailbox.BaseMailFragment;
import ru.pelraro.ui.fragments.mailbox.FilePickerFactory;
import ru.pelraro.utils.FileSizeFormatter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

/**
 * Logs at debug level under the FilePickerFragment tag.
 */
@LogConfig(logLevel = Level.D, logTag = "FilePickerFragment")
public class FilePickerFragment extends BaseDialogFragment
        implements FilePickerPresenter.StateInfoProvider, FilePickerPresenter.PermissionRequester,
        FilePickerPresenter.ThumbnailCallbacks, FilePickerView {

    private final static Log LOG = Log.getLog(FilePickerFragment.class);

    /**
     * Argument keys written by newInstance and read back by the StateInfoProvider getters, so the
     * values survive fragment recreation.
     */
    private static final String EXTRA_LOGIN = "extra_login";

    private static final String EXTRA_HAS_MONEY_ATTACHES = "extra_has_money_attaches";

    private static final String EXTRA_SCHEDULED_MESSAGE = "extra_scheduled_message";

    private static final String EXTRA_MAIL_TYPE = "extra_mail_type";

    /**
     * Child 0 and child 1 are swapped by updateSelectionInfo and hideSelectionInfo;
     * animateWhenDrawn gives child 1 the button slide-in and child 0 the gradient animation.
     */
    private AnimatedViewSwitcher attachSwitcher;

    private View windowView;

    private ViewGroup buttonsContainer;

    private View gradientView;

    private View pickerContainer;

    private TextView selectionInfoView;

    private Button attachButton;

    private Button cancelButton;

    private RecyclerView thumbnailsList;

    private ThumbnailAdapter thumbnailAdapter;

    private LinearLayoutManager layoutManager;

    /**
     * Window background shade shared by the slide-in and dismiss animations, which animate its
     * alpha.
     */
    private ColorDrawable background;

    private FilePickerPresenter presenter;

    /**
     * Both spacing values are read in setupThumbnails and used by PickerSmoothScroller to leave
     * room beside a thumbnail scrolled into view.
     */
    private int thumbnailSpacing;

    private int halfThumbnailWidth;

    /**
     * Set by finishWithResult and fired at most once, after the dialog actually closes.
     */
    private @Nullable FilePickerView.OnDismissListener resultListener;

    {
        // Created in an instance initializer so the drawable exists before onCreateView assigns it
        // to the window view.
        background = new ColorDrawable(0xb4000000);
    }

    /**
     * Every value travels in the arguments bundle, because the fragment reads them on demand
     * through getArguments.
     */
    public static FilePickerFragment newInstance(
            String login, boolean hasMoneyAttaches, boolean isScheduledMessage, String mailType) {
        final FilePickerFragment f = new FilePickerFragment();
        final Bundle arg = new Bundle();
        arg.putString(EXTRA_LOGIN, login);
        arg.putBoolean(EXTRA_HAS_MONEY_ATTACHES, hasMoneyAttaches);
        arg.putBoolean(EXTRA_SCHEDULED_MESSAGE, isScheduledMessage);
        arg.putString(EXTRA_MAIL_TYPE, mailType);
        f.setArguments(arg);
        return f;
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        // The custom dialog sets up the full-screen window, the touch handling above the picker
        // and the animated dismiss.
        return new PickerDialog(getActivity(), R.style.PickerDialogWindow);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Relies on onCreateView having created the presenter.
        presenter.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Keep
    FilePickerPresenter.StateInfoProvider getStateInfoProvider() {
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.file_picker, container, false);
        windowView = root.findViewById(R.id.file_picker_window_view);
        // Content is laid out behind the system bars, and fitsSystemWindows then pads the window
        // view back inside them.
        windowView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        windowView.setFitsSystemWindows(true);

        attachSwitcher = (AnimatedViewSwitcher) root.findViewById(R.id.attach_dialog);
        buttonsContainer = (ViewGroup) root.findViewById(R.id.buttons_container);
        gradientView = root.findViewById(R.id.transparent_gradient);
        pickerContainer = root.findViewById(R.id.file_picker_container);
        selectionInfoView = (TextView) root.findViewById(R.id.selection_info);
        attachButton = (Button) root.findViewById(R.id.attach_btn);
        cancelButton = (Button) root.findViewById(R.id.cancel_btn);
        thumbnailsList = (RecyclerView) root.findViewById(R.id.thumbnails_list);

        // Init and restore run before setupActions and setupThumbnails, which hand this same
        // presenter to their adapters.
        presenter = createPresenter();
        presenter.init();
        presenter.restoreState(savedInstanceState);
        windowView.setBackgroundDrawable(background);
        // The slide-in plays only on a fresh start, not when the dialog is restored from saved
        // state.
        animateWhenDrawn(pickerContainer, savedInstanceState == null);

        setupActions(root);
        setupThumbnails();
        setupButtons();
        return root;
    }

    private FilePickerPresenter createPresenter() {
        final FilePickerFactory filePickerFactory = Locator.from(getContext())
                .locate(FilePickerFactory.class);
        // The target fragment must be a BaseMailFragment or the cast fails. This fragment fills
        // three presenter roles besides the navigator.
        return filePickerFactory.create(
                new NavigatorImpl((BaseMailFragment) getTargetFragment(), this),
                this, this, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    public void onDestroyView() {
        // Released before super so the presenter stops before the views are torn down.
        presenter.release();
        super.onDestroyView();
    }

    private void setupButtons() {
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onAttachClicked();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onCancelClicked();
            }
        });
    }

    private void animateWhenDrawn(final View view, final boolean animate) {
        // Waiting for the first pre-draw means measured heights are known, which the animators
        // need for their offsets. The listener removes itself so this runs once, and it returns
        // true so the frame still draws.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                attachSwitcher.setAnimator(1, createContainerAnimator());
                attachSwitcher.setAnimator(0, createGradientAnimator());
                if (animate) {
                    animateSlideIn(view);
                }
                return true;
            }
        });
    }

    private Animator createContainerAnimator() {
        final AnimatorSet animatorSet = new AnimatorSet();
        // Buttons rise from one container height below to their resting place in 100 ms, while
        // fading in over 150 ms.
        final Animator translation = ObjectAnimator.ofFloat(
                buttonsContainer, View.TRANSLATION_Y, buttonsContainer.getMeasuredHeight(), 0);
        translation.setDuration(100);
        translation.setInterpolator(new DecelerateInterpolator());
        final Animator alpha = ObjectAnimator.ofFloat(
                buttonsContainer, View.ALPHA, 0, 1);
        alpha.setDuration(150);
        animatorSet.playTogether(translation, alpha);
        return animatorSet;
    }

    private Animator createGradientAnimator() {
        // The gradient slides down by its own height over 300 ms. It is visible only while the
        // animation runs and hidden when it ends or is cancelled.
        final Animator translationAnimator = ObjectAnimator.ofFloat(gradientView, View.TRANSLATION_Y,
                gradientView.getMeasuredHeight());
        translationAnimator.setDuration(300);
        translationAnimator.setInterpolator(new DecelerateInterpolator(1.2f));
        translationAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                gradientView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                gradientView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                gradientView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        return translationAnimator;
    }

    private void animateSlideIn(View view) {
        // Starts one full height below its place with a transparent shade, then slides up while
        // the shade fades in to alpha 180 over 200 ms.
        view.setTranslationY(view.getMeasuredHeight());
        background.setAlpha(0);
        final AnimatorSet animatorSet = new AnimatorSet();
        final ObjectAnimator translation = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0);
        // This local animator shadows the field but targets this.background, the window shade.
        final ObjectAnimator background = ObjectAnimator.ofInt(this.background, "alpha", 180);
        animatorSet.setDuration(200);
        animatorSet.playTogether(translation, background);
        animatorSet.start();
    }

    private void setupThumbnails() {
        final SimpleItemAnimator animator = (SimpleItemAnimator)thumbnailsList.getItemAnimator();
        // Change animations are off, so selectItem and updateItem rebind a thumbnail in place
        // without a cross-fade.
        animator.setSupportsChangeAnimations(false);
        thumbnailSpacing = getResources().getDimensionPixelSize(R.dimen.filepicker_thumbnails_spacing);
        // Half of the narrowest thumbnail width, used as extra scroll margin.
        halfThumbnailWidth = getResources().getDimensionPixelSize(R.dimen.thumbnail_min_width) / 2;
        thumbnailAdapter = new ThumbnailAdapter(getContext(), presenter);
        thumbnailsList.setAdapter(thumbnailAdapter);
        // Keeps up to 15 recycled thumbnails for the view type equal to the thumbnail layout id.
        thumbnailsList.getRecycledViewPool()
                .setMaxRecycledViews(R.layout.thumbnail_item, 15);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        thumbnailsList.setLayoutManager(layoutManager);
    }

    private void setupActions(View root) {
        final RecyclerView actionsList = (RecyclerView) root.findViewById(R.id.actions_list);
        actionsList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        actionsList.setHasFixedSize(true);
        // This fragment is the state provider that decides whether the photo and money actions
        // appear.
        actionsList.setAdapter(new ActionEnumAdapter(getContext(), presenter, this));
        actionsList.setLayoutManager(createActionsLayoutManager());
    }

    private RecyclerView.LayoutManager createActionsLayoutManager() {
        Configuration configuration = getResources().getConfiguration();
        boolean isPortrait = configuration.orientation != Configuration.ORIENTATION_LANDSCAPE;
        boolean isSmallScreen = configuration.smallestScreenWidthDp < 600;
        // a single column on small portrait screens, two columns otherwise
        if (isPortrait && isSmallScreen) {
            return new LinearLayoutManager(getContext());
        } else {
            return new GridLayoutManager(getContext(), 2);
        }
    }

    @Override
    public void setThumbnailsExpanded(boolean expanded) {
        setOverScrollEnabled(!expanded);
        setThumbnailsMargin(expanded);
        thumbnailAdapter.setExpanded(expanded);
    }

    /**
     * true gives OVER_SCROLL_ALWAYS.
     */
    private void setOverScrollEnabled(boolean enabled) {
        thumbnailsList.setOverScrollMode(enabled
                ? View.OVER_SCROLL_ALWAYS
                : View.OVER_SCROLL_NEVER);
    }

    private void setThumbnailsMargin(boolean expanded) {
        final ViewGroup.MarginLayoutParams thumbnailsLayoutParams
                = (ViewGroup.MarginLayoutParams) thumbnailsList.getLayoutParams();
        // The margin is changed on the existing params object, so it applies at the thumbnail
        // list's next layout.
        thumbnailsLayoutParams.topMargin = expanded
                ? 0
                : getContext().getResources().getDimensionPixelSize(R.dimen.filepicker_thumbnails_top_margin);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only results for the storage request code reach the presenter.
        if (requestCode == RequestCode.GET_EXTERNAL_STORAGE_PERMISSION.id()) {
            presenter.onPermissionsResult(permissions, grantResults);
        }
    }

    @Override
    public void requestPermission(Permission permission) {
        // Every permission, whatever its kind, is requested under the storage request code, the
        // only code onRequestPermissionsResult forwards.
        requestPermissions(
                Permission.permissionsToNames(getContext(), Collections.singletonList(permission)),
                RequestCode.GET_EXTERNAL_STORAGE_PERMISSION.id()
        );
    }

    @Override
    public boolean isPermissionBlocked(Permission permission) {
        return permission.cannotBeRequested(getActivity());
    }

    @Override
    public void showPermissionDenied(Permission permission) {
        final String appName = getString(R.string.app_label_mail);
        // The permission's description string carries a format slot that is filled with the app
        // label.
        final String message = String.format(getString(permission.getDescription()), appName);
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showThumbnails(List<ThumbnailViewModel> thumbnails) {
        // An empty list turns overscroll off, so the empty strip does not show an edge glow.
        setOverScrollEnabled(!thumbnails.isEmpty());
        thumbnailAdapter.setItems(thumbnails);
    }

    @Override
    public void updateSelectionInfo(SelectionInfo selectionInfo) {
        // The first selection switches to child 1, the selection summary.
        if (attachSwitcher.getCurrentChild() == 0) {
            attachSwitcher.switchChild();
        }
        final String selectedItems = getResources().getQuantityString(
                R.plurals.selected_file_plural,
                selectionInfo.getTotalItems(),
                selectionInfo.getTotalItems());
        final String sizeAsString = FileSizeFormatter.formatSize(getContext(), selectionInfo.getTotalSize())
                .replace(',', '.');
        final CharSequence text = formatSelectionText(selectedItems + " " + sizeAsString);
        selectionInfoView.setText(text);

    }

    private CharSequence formatSelectionText(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // Bolding starts just after the first comma. If the plural text reads "3 files, 1.5 MB",
        // the comma sits at index 7 and characters 8 to the end turn bold. With no comma, indexOf
        // gives -1 and the whole text turns bold.
        int delimiterIndex = text.indexOf(",");
        builder.setSpan(new StyleSpan(Typeface.BOLD), delimiterIndex + 1, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    @Override
    public void hideSelectionInfo() {
        if (attachSwitcher.getCurrentChild() == 1) {
            attachSwitcher.switchChild();
        }
    }

    @Override
    public void finishWithResult(@Nullable Intent intent, @Nullable FilePickerView.OnDismissListener onDismissEvent) {
        // Without an intent, nothing is sent back and the dialog just closes.
        if (intent != null) {
            sendResult(Activity.RESULT_OK, intent);
        }
        // Stored before dismissing so PickerDialog.dismiss can fire it once the closing animation
        // ends.
        resultListener = onDismissEvent;
        // Allowing state loss lets the presenter close the picker even after instance state was
        // saved.
        dismissAllowingStateLoss();
    }

    @Override
    public void onItemSelected(int position) {
        thumbnailAdapter.selectItem(position);
        // Scrolls only when the selected thumbnail is not fully on screen.
        if (isPositionHidden(position)) {
            layoutManager.startSmoothScroll(new PickerSmoothScroller(getContext(), position));
        }
    }

    @Override
    public void onItemClicked(int position) {
        thumbnailAdapter.updateItem(position);
    }

    private boolean isPositionHidden(int position) {
        // A partly visible item counts as hidden. When no item is fully visible both bounds are
        // NO_POSITION (-1), so every real position counts as hidden.
        final int firsCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        final int lastCompletelyVisible = layoutManager.findLastCompletelyVisibleItemPosition();
        return !(position >= firsCompletelyVisible && position <= lastCompletelyVisible);
    }

    @Override
    public boolean hasMoneyAttaches() {
        return getArguments().getBoolean(EXTRA_HAS_MONEY_ATTACHES);
    }

    @Override
    public String getLogin() {
        return getArguments().getString(EXTRA_LOGIN);
    }

    @Override
    public String getMailType() {
        return getArguments().getString(EXTRA_MAIL_TYPE);
    }

    @Override
    public boolean isScheduledMessage() {
        return getArguments().getBoolean(EXTRA_SCHEDULED_MESSAGE);
    }

    /**
     * Full-screen dialog with system dimming turned off; the fragment's own background drawable
     * supplies the shade.
     */
    private class PickerDialog extends Dialog {

        public PickerDialog(Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setCanceledOnTouchOutside(true);
            final Window window = this.getWindow();
            if (window != null) {
                final WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                wlp.gravity = Gravity.LEFT | Gravity.TOP;
                wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
                wlp.dimAmount = 0;
                wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(wlp);
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                        WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A press above the picker container is handled as an attach click, not a cancel, and
            // is consumed. Other touches are left unhandled.
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && event.getY() < pickerContainer.getY()) {
                presenter.onAttachClicked();
                return true;
            }

            return false;
        }

        @Override
        public void setContentView(View view) {
            // Forces the content view to fill the window whatever layout params the caller passed.
            setContentView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void dismiss() {
            // With no activity, or while it is changing configuration, the dialog closes at once
            // with no animation.
            if (getActivity() == null || getActivity().isChangingConfigurations()) {
                notifyResultListener();
                dismissSafely();
            } else {
                final AnimatorSet animatorSet = new AnimatorSet();
                // Otherwise the picker slides down by its height while the shade fades to 0 over
                // 150 ms. The listener is notified and the dialog closed only when the animation
                // ends.
                final ObjectAnimator translation = ObjectAnimator.ofFloat(
                        pickerContainer, View.TRANSLATION_Y, pickerContainer.getMeasuredHeight());
                final ObjectAnimator fade = ObjectAnimator.ofInt(background, "alpha", 0);
                animatorSet.playTogether(translation, fade);
                animatorSet.setDuration(150);
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        notifyResultListener();
                        dismissSafely();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                animatorSet.start();
            }
        }

        private void dismissSafely() {
            try {
                // Any exception from the real dismiss is caught and logged at debug level instead
                // of propagating.
                super.dismiss();
            } catch (Exception e) {
                LOG.d("safeDismiss", e);
            }
        }

        private void notifyResultListener() {
            if(resultListener != null) {
                resultListener.onDismissed();
                // Cleared after the call so the listener fires at most once.
                resultListener = null;
            }
        }
    }

    /**
     * Scrolls a selected thumbnail into view more slowly than the default, and leaves a margin
     * around it.
     */
    private class PickerSmoothScroller extends LinearSmoothScroller {

        PickerSmoothScroller(Context context, int position) {
            super(context);
            setTargetPosition(position);
        }

        protected float calculateSpeedPerPixel (DisplayMetrics displayMetrics) {
            // The base value is milliseconds per pixel, so tripling it makes the scroll take three
            // times longer.
            return super.calculateSpeedPerPixel(displayMetrics) * 3f;
        }

        @Override
        public int calculateDxToMakeVisible(View view, int snapPreference) {

            final RecyclerView.LayoutManager layoutManager = getLayoutManager();

            if (layoutManager == null || !layoutManager.canScrollHorizontally()) {
                return 0;
            }
            // Both edges are widened by the spacing plus half a thumbnail; the left edge only when
            // the view already starts before 0. With spacing 8 and half-width 40, a view spanning
            // -30 to 70 becomes -78 to 118. calculateDtToFit then returns the dx that fits this
            // span between the paddings.
            int left = view.getLeft() >= 0
                    ? 0
                    : view.getLeft() - thumbnailSpacing - halfThumbnailWidth;
            final int right = view.getRight() + thumbnailSpacing + halfThumbnailWidth;

            return calculateDtToFit(
                    left,
                    right,
                    layoutManager.getPaddingLeft(),
                    layoutManager.getWidth() - layoutManager.getPaddingRight(),
                    snapPreference
            );
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // With no attached children there is no reference item, so no direction is given.
            if (getChildCount() == 0) {
                return null;
            }
            final int firstVisibleItem = layoutManager.getPosition(layoutManager.getChildAt(0));
            // The scroll direction is -1 when the target lies before the first attached child and
            // +1 otherwise, on the horizontal axis only.
            final int targetItemDeltaX = targetPosition < firstVisibleItem ? -1 : 1;
            return new PointF(targetItemDeltaX, 0);
        }

    }

}
