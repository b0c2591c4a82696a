/*
 * Shows one mail attachment as a page of an attachments gallery. It downloads the file, switches
 * between loading, error, permission-denied and unsupported-format states, and offers open, share,
 * save, save-as and save-to-cloud actions on the downloaded copy. newInstance picks the image or
 * generic-file subclass, which supplies the layout, menu, placeholder, bounds and the
 * showFile/showLoading/showError states. Loading runs through a permission-checking event that
 * asks the data manager for a cancellable command; its callbacks lead to onFilesLoaded,
 * handleLoadFailure or finishWithDeleted. When the page is current and has preview info, an open
 * animation grows a placeholder from the preview's screen rectangle while the background fades in,
 * and back press can play a matching close animation before finishing. A shared set of denied
 * permissions decides which state is shown and whether either animation may run.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

import park.exchange.client.app.R;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.data.cmd.server.LoadAttachCommand;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.imageloader.Avatar;
import ru.pelraro.imageloader.ImageLoaderRepository;
import ru.pelraro.logic.content.AccessCallBack;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.AttachIconInfo;
import ru.pelraro.logic.content.AttachInformation;
import ru.pelraro.logic.content.AttachUtils;
import ru.pelraro.logic.content.CallHandler;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.Features;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.ProgressDetachable;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.Cancellable;
import ru.pelraro.ui.ImmerseEffectProvider;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.dialogs.SaveToCloudBaseProgress;
import ru.pelraro.ui.dialogs.SaveToCloudSingleProgress;
import ru.pelraro.ui.fragments.PermissionResultListener;
import ru.pelraro.ui.fragments.adapter.AttachIconResolver;
import ru.pelraro.ui.fragments.adapter.AttachPreviewBinder;
import ru.pelraro.ui.fragments.mailbox.BaseMailFragment;
import ru.pelraro.ui.fragments.mailbox.CloudActivity;
import ru.pelraro.ui.fragments.mailbox.CloudDialogLauncher;
import ru.pelraro.ui.fragments.mailbox.CloudMessageBuilder;
import ru.pelraro.ui.fragments.mailbox.WriteExternalStoragePermissionCheckEvent;
import ru.pelraro.ui.fragments.view.AnimatingView;
import ru.pelraro.util.DeviceYearClass;
import ru.pelraro.util.DirectoryRepository;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.reporter.ErrorReporter;
import ru.pelraro.util.signal_indicator.ConnectionQualityAction;
import ru.pelraro.utils.ActivityHelper;
import ru.pelraro.utils.FileSizeFormatter;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.NetworkUtils;
import ru.pelraro.utils.immerse.ImmerseEffect;

@LogConfig(logTag = "AttachFragment", logLevel = Level.D)
public abstract class AttachFragment extends BaseMailFragment implements AnimationAware, AttachPage,
		PermissionResultListener, ImmerseEffectProvider
{
	private static final Log LOG = Log.getLog(AttachFragment.class);

	/**
	 * Argument keys: onCreate reads all four back, and newInstance also reads the holder to choose
	 * the concrete subclass.
	 */
	private static final String ARG_ATTACH_HOLDER = "attach_holder";
	private static final String ARG_MAIL_ID = "mail_id";
	private static final String ARG_MAIL_ACCOUNT = "mail_account";
	private static final String ARG_SOURCE = "from";

	/**
	 * Saved-state keys written in onSaveInstanceState: the error flag steers restoreViews, and the
	 * file key lets restoreFile reuse a finished download after recreation.
	 */
	private static final String KEY_LOADING_PROCESSED = "loading_processed";
	private static final String KEY_NEED_SHOW_ERROR_AREA = "need_show_error_area";
	private static final String KEY_NEW_SUCCESS_DOWNLOAD_FOR_FILE = "new_success_download_for_file_custom";

	/**
	 * Throws on a null bundle. Otherwise the holder's attach selects ImageFragment for images and
	 * FileAttachFragment for everything else, and the same bundle becomes the fragment's arguments
	 * so onCreate can read it back.
	 */
	public static AttachFragment newInstance(Bundle args)
	{
		if (args == null)
		{
			throw new IllegalArgumentException("Arguments not found");
		}
		AttachPagerAdapter.AttachHolder attachHolder = (AttachPagerAdapter.AttachHolder) args.getSerializable(ARG_ATTACH_HOLDER);
		AttachFragment fragment = AttachUtils.isImage(attachHolder.getAttach()) ? new ImageFragment() : new FileAttachFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// host is nullable and is cleared again in onDetach, so each use of it in this class
		// checks for null first.
		host = ActivityHelper.findImplementation(activity, AttachHost.class);
	}

	private AttachPagerAdapter.AttachHolder attachHolder;
	/**
	 * Set once per onCreate by initLoader; the concrete loader decides whether the download starts
	 * from onCreating or from onVisible.
	 */
	private AttachLoader loader;
	@Nullable
	private File downloadedFile;
	private View errorContainer;
	private View permissionDeniedContainer;
	private ProgressBar progressBar;
	private TextView progressMessage;
	private Button openButton;
	private Button cancelButton;
	private Button retryButton;
	private View unsupportedMessage;
	private View unknownSizeView;
	private View unknownFileContainer;

	/**
	 * Built by setCancelListener from a load command and attached by bindCancelButton; it stays
	 * null until a command has been created.
	 */
	private View.OnClickListener cancelListener;
	private String mailId;
	private String mailAccount;
	private String sourceFrom;
	/**
	 * Attached as the action of the upload-error message, so tapping retry calls saveToCloud
	 * again.
	 */
	private final SaveToCloudClickListener retryListener = new SaveToCloudClickListener();
	private RelativeLayout fakeBackground;
	private RelativeLayout animatingLayout;
	private RelativeLayout whiteViewLayout;
	private AnimatingView animatingView;
	/**
	 * openAnimator is not cleared when the open animation ends, only when closeWithAnimation
	 * cancels it; prepareClose reads its presence to decide whether the start state still has to
	 * be set up. Once closeAnimator is non-null, closing has begun and setViewsVisible refuses to
	 * show any view.
	 */
	private AnimatorSet openAnimator;
	private AnimatorSet closeAnimator;

	private View whiteView;
	@Nullable
	private AnimationAware.Listener callback;
	/**
	 * Rectangles relative to animatingLayout: startBounds comes from the preview's screen position
	 * and endBounds from the subclass's computeEndBounds.
	 */
	private Rect startBounds;
	private Rect endBounds;
	/**
	 * shouldAnimate is true only on a first creation of the current page with preview info, and it
	 * makes setViewsVisible fade views in. onOpenAnimationEnd clears it and closeWithAnimation
	 * sets it again. closing is saved so a recreated fragment finishes the activity at once.
	 */
	private boolean shouldAnimate;
	private boolean closing;
	private boolean animating = false;
	// Indicates, activity was restored (like after rotation)
	private boolean restored = false;
	@Nullable
	private AttachHost host;
	/**
	 * Permissions reported as denied. A non-empty set selects the permission-denied state, stops
	 * the open and close animations, and is emptied once a grant is seen.
	 */
	private EnumSet<Permission> permissions = EnumSet.noneOf(Permission.class);
	/**
	 * Kept so getOpenScale can read how far the open animation got before a close cancels it.
	 */
	private RecordingInterpolator openInterpolator;

	/**
	 * Both callables only assign loader. The ConnectionQualityAction builder registers goodLoader
	 * for ConnectionQuality.GOOD and fallbackLoader as its default, and execute() runs the choice
	 * immediately, before onCreate goes on.
	 */
	private void initLoader()
	{
		Callable<Void> goodLoader = new Callable<Void>()
		{
			@Override
			public Void call() throws Exception
			{
				// Even on a good connection, a DeviceYearClass of 2013 or lower gets the loader
				// that waits until the page is visible. Newer values start loading while the view
				// is created.
				if (DeviceYearClass.get() <= 2013)
				{
					loader = new LoaderOnVisible(AttachFragment.this);
				}
				else
				{
					loader = new LoaderOnCreate(AttachFragment.this);
				}
				return null;
			}
		};

		// Default choice: loading is deferred until the page becomes visible.
		Callable<Void> fallbackLoader = new Callable<Void>()
		{
			@Override
			public Void call() throws Exception
			{
				loader = new LoaderOnVisible(AttachFragment.this);
				return null;
			}
		};

		new ConnectionQualityAction.Builder<Void>(getContext()).setDefault(fallbackLoader)
				.add(ConnectionQuality.GOOD, goodLoader)
				.build()
				.execute();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// The loader must exist before anything else runs, because onCreateView and restoreViews
		// call getLoader() without a null check.
		initLoader();
		attachHolder = (AttachPagerAdapter.AttachHolder) args.getSerializable(ARG_ATTACH_HOLDER);
		mailId = args.getString(ARG_MAIL_ID);
		mailAccount = args.getString(ARG_MAIL_ACCOUNT);
		sourceFrom = args.getString(ARG_SOURCE);
		// Checks the write-storage permission at creation. A denial reaches notifyPermission and
		// fills the permissions set before the view is built, which then blocks the open animation
		// in showContent.
		performAccess(new CheckPermissionAndNotifyEvent(this));
		restored = savedInstanceState != null;
		// Animate only on a fresh creation, for the current page, when preview info exists. For
		// example, a page reached by swiping or rebuilt after rotation starts without the open
		// animation.
		shouldAnimate = !restored && getPreviewInfo() != null && isCurrentHolder();
		// A fragment saved mid-close finishes its activity at once instead of rebuilding the page.
		if (savedInstanceState != null && savedInstanceState.getBoolean("closing"))
		{
			getActivity().finish();
		}
	}

	@Override
	public void onDestroy()
	{
		attachHolder.clearFragment();
		super.onDestroy();
	}

	@Override
	public void onDetach()
	{
		host = null;
		super.onDetach();
	}

	protected boolean isCurrentHolder()
	{
		return attachHolder.isCurrent();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Views are bound before the preview binder runs, because later steps read fields such as
		// animatingLayout and unknownFileContainer.
		final View view = inflater.inflate(getLayoutRes(), container, false);
		bindViews(view);
		LOG.d("bitmap. onCreateView" + this);
		View attachContainer = view.findViewById(R.id.attach_container);
		final Avatar defaultAvatar = Locator.from(getActivity()).locate(ImageLoaderRepository.class).getAvatar(mailAccount);
		new AttachPreviewBinder(getActivity(), defaultAvatar).bind(attachContainer, getAttach());
		// The animated path also requires the binder to have found a preview for this attach;
		// otherwise the page shows its content directly.
		if (shouldAnimate && AttachPreviewBinder.hasPreview(attachContainer, getAttach()))
		{
			// On the animated path loading starts here for LoaderOnCreate, because initContent,
			// which calls onCreating through restoreViews, runs only after the animation ends.
			getLoader().onCreating();
			final View previewContainer = view.findViewById(R.id.preview_container);
			previewContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
			{
				@Override
				public boolean onPreDraw()
				{
					// The listener removes itself so that it fires only once. It runs at the first
					// pre-draw, when the layout has been measured and getStartBounds can read
					// on-screen positions.
					previewContainer.getViewTreeObserver().removeOnPreDrawListener(this);
					showContent(view, savedInstanceState);
					return true;
				}
			});
		}
		else
		{
			// Non-animated path: the host hears at once that the current page is ready, and the
			// content is bound immediately.
			notifyHostIfCurrent();
			initContent(savedInstanceState, view);
			ensureOptionsMenu();
		}
		return view;
	}

	private void notifyHostIfCurrent()
	{
		if (host != null && isCurrentHolder())
		{
			host.onAttachReady();
		}
	}

	/**
	 * With recorded denied permissions, or when the subclass does not animate, the content is
	 * shown immediately instead of running the open animation.
	 */
	private void showContent(View view, Bundle savedInstanceState)
	{
		if (supportsAnimation() && !hasPermissions())
		{
			LOG.d("ImageFragment: bitmap. measured");
			runOpenAnimation();
		}
		else
		{
			LOG.d("ImageFragment: bitmap. not measured");
			initContent(savedInstanceState, view);
		}
	}

	/**
	 * Both rectangles are recomputed on each call, so a later layout change is picked up by
	 * resetBounds.
	 */
	protected void captureBounds()
	{
		startBounds = getStartBounds();
		endBounds = computeEndBounds();
	}

	/**
	 * Bounds come first, because the white view and clip bounds are placed from startBounds and
	 * from animatingLayout's visible rectangle.
	 */
	private void setupStartState()
	{
		captureBounds();
		setAnimatingDrawable();
		layoutWhiteView(startBounds);
		clipToBounds();
	}

	/**
	 * The decor background is made transparent so only the animated fake background is seen behind
	 * the image. From then on, any bounds change of the animating view snaps the image to freshly
	 * captured end bounds.
	 */
	protected void prepareOpen()
	{
		setWindowBackground(Color.TRANSPARENT);
		setupStartState();
		getAnimatingView().setBoundsChangeListener(new AnimatingView.BoundsChangeListener()
		{
			@Override
			public void onBoundsChanged(int left, int top, int right, int bottom)
			{
				resetBounds();
			}
		});
	}

	/**
	 * View.setClipBounds needs API 18, hence the lint suppression.
	 */
	@SuppressLint("NewApi")
	protected void clipToBounds()
	{
		whiteViewLayout.setClipBounds(computeClipBounds());
	}

	/**
	 * Clips from the bottom of the toolbar's minimum height down to the right and bottom edges of
	 * animatingLayout's global visible rectangle, with left at 0, so the growing image never draws
	 * over the toolbar area.
	 */
	protected Rect computeClipBounds()
	{
		Rect rect = new Rect();
		animatingLayout.getGlobalVisibleRect(rect);
		return new Rect(0,
				getResources().getDimensionPixelSize(R.dimen.toolbar_min_height),
				rect.right,
				rect.bottom);
	}

	/**
	 * Converts preview screen coordinates into animatingLayout coordinates. Example: startX 300,
	 * startY 500, layout at screen (0, 80), preview 200 by 150 gives Rect(300, 420, 500, 570).
	 */
	private Rect getStartBounds()
	{
		int[] container = new int[2];
		animatingLayout.getLocationOnScreen(container);
		int left = getPreviewInfo().startX - container[0];
		int top = getPreviewInfo().startY - container[1];
		return new Rect(left, top, left + getPreviewInfo().width, top + getPreviewInfo().height);
	}

	/**
	 * Reads the fake background's current color so the close fade starts where the open fade or a
	 * subclass left it. Plain white is replaced by the subclass default.
	 */
	private int getBackgroundColor()
	{
		final ColorDrawable background = (ColorDrawable) fakeBackground.getBackground();
		if (background != null && background.getColor() != Color.WHITE)
		{
			return background.getColor();
		}
		return getDefaultBackground();
	}

	/**
	 * Places the white view exactly over the given rectangle using its size and top-left margins
	 * inside the RelativeLayout.
	 */
	private void layoutWhiteView(Rect bounds)
	{
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(bounds.right - bounds.left,
				bounds.bottom - bounds.top);
		lp.setMargins(bounds.left, bounds.top, 0, 0);
		whiteView.setLayoutParams(lp);
	}

	/**
	 * prepareOpen must run first so startBounds and endBounds exist before createOpenAnimators
	 * reads them. animating becomes true only after start(), and both end and cancel reset it.
	 */
	private void runOpenAnimation()
	{
		prepareOpen();
		openAnimator = new AnimatorSet();
		openAnimator.addListener(new AnimatorListenerAdapter()
		{
			// Set by a cancel, for example from closeWithAnimation, so the later end callback does
			// not build the page content.
			private boolean cancelled = false;

			@Override
			public void onAnimationEnd(Animator animation)
			{
				LOG.d("bitmap. endAnim " + isAdded());
				animating = false;
				if (!cancelled && isAdded())
				{
					onOpenAnimationEnd();
				}
				notifyAnimationEnd();
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
				cancelled = true;
				animating = false;
				notifyAnimationEnd();
			}
		});
		// The hosting activity must implement Animator.AnimatorListener, otherwise this cast
		// throws.
		openAnimator.addListener((Animator.AnimatorListener) getActivity());
		openAnimator.playTogether(createOpenAnimators(startBounds, endBounds));
		// A fresh recording interpolator per run, which getOpenScale reads later.
		openInterpolator = new RecordingInterpolator();
		openAnimator.setInterpolator(openInterpolator);
		openAnimator.setDuration(getDuration());
		openAnimator.start();
		animating = true;
		LOG.d("bitmap. startAnimation");
		notifyAnimationStart();
	}

	private void notifyAnimationEnd()
	{
		if (getCallback() != null)
		{
			getCallback().onOpenAnimationFinished();
		}
	}

	private void notifyAnimationStart()
	{
		if (getCallback() != null)
		{
			getCallback().onOpenAnimationStarted();
		}
	}

	protected boolean isAnimating()
	{
		return animating;
	}

	/**
	 * Base open animation: only the fake background, from fully transparent white to the subclass
	 * default color. Subclasses can add image animators using the two rectangles.
	 */
	protected List<Animator> createOpenAnimators(Rect startBounds, Rect endBounds)
	{
		return Arrays.asList(
				createBackgroundAnimator(Color.argb(0, 255, 255, 255), getDefaultBackground(), getDuration())
		);
	}

	/**
	 * Animates the setBackgroundColor property as an int. The ARGB evaluator blends the color
	 * channels, where plain int interpolation would not give a true color blend.
	 */
	protected ObjectAnimator createBackgroundAnimator(int from, int to, long duration)
	{
		ObjectAnimator anim = ObjectAnimator.ofInt(fakeBackground, "backgroundColor", from, to);
		anim.setEvaluator(new ArgbColorEvaluator());
		anim.setDuration(duration);
		return anim;
	}

	/**
	 * unknownFileContainer must be found before the buttons and messages inside it. Any id missing
	 * from the subclass layout leaves its field null, and the visibility helpers skip null views.
	 */
	protected void bindViews(View view)
	{
		errorContainer = view.findViewById(R.id.error_loading_container);
		permissionDeniedContainer = view.findViewById(R.id.permission_denied_container);
		progressBar = (ProgressBar) view.findViewById(R.id.determinate_progress);
		progressMessage = (TextView) view.findViewById(R.id.progress_message);
		unknownFileContainer = view.findViewById(R.id.unknown_file_container);
		cancelButton = (Button) unknownFileContainer.findViewById(R.id.cancel_btn);
		retryButton = (Button) unknownFileContainer.findViewById(R.id.retry_loading_btn);
		openButton = (Button) unknownFileContainer.findViewById(R.id.open_btn);
		unsupportedMessage = unknownFileContainer.findViewById(R.id.unsupported_file_format_message);
		unknownSizeView = unknownFileContainer.findViewById(R.id.unknown_file_size);

		whiteView = view.findViewById(R.id.white_view);
		fakeBackground = (RelativeLayout) view.findViewById(R.id.fake_window_background);
		animatingView = (AnimatingView) view.findViewById(R.id.animating_image_view);
		animatingLayout = (RelativeLayout) view.findViewById(R.id.animating_image_view_layout);
		whiteViewLayout = (RelativeLayout) view.findViewById(R.id.white_view_layout);
	}

	/**
	 * The window turns black only for the current page or a restored one. restoreState runs after
	 * the buttons are bound, so the state it shows already has working listeners.
	 */
	protected void initContent(Bundle savedInstanceState, View view)
	{
		if (isCurrentHolder() || savedInstanceState != null)
		{
			setWindowBackground(Color.BLACK);
		}
		bindFileInfo();
		bindAllButtons();
		restoreState(savedInstanceState);
		updateAttachIcon(view);
		ensureOptionsMenu();
	}

	/**
	 * Sets the activity window's decor background, shared by every page of the gallery.
	 */
	protected void setWindowBackground(int color)
	{
		ColorDrawable cd = new ColorDrawable(color);
		getActivity().getWindow().getDecorView().setBackgroundDrawable(cd);
	}

	/**
	 * Subclass menu first, then the shared gallery additions, so their items keep that order.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(getMenuRes(), menu);
		inflater.inflate(R.menu.attachments_gallery_additional, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Single-file actions stay disabled until hasFile is true. The three bulk actions stay
	 * enabled, and save-to-cloud is removed entirely when the feature is unsupported.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		for (int i = 0; i < menu.size(); i++)
		{
			if (isNotBulkAction(menu.getItem(i).getItemId()))
			{
				menu.getItem(i).setEnabled(hasFile());
			}
		}
		MenuItem item = menu.findItem(R.id.toolbar_action_save_to_cloud);
		if (item != null && !CommonDataManager.from(getActivity()).isFeatureSupported(Features.SAVE_TO_CLOUD))
		{
			menu.removeItem(item.getItemId());
		}
	}

	/**
	 * Bulk actions are those that do not depend on this page's downloaded file.
	 */
	private static boolean isNotBulkAction(int menuItemID)
	{
		return !Arrays.asList(R.id.toolbar_action_save_to_cloud, R.id.toolbar_action_share_all_attachments,
				R.id.toolbar_action_save_all_attachments).contains(menuItemID);
	}

	/**
	 * Open, save-as and share go through permission-checked events. Save uses the default
	 * directory directly, and saveCopy performs its own permission-checked copy.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.toolbar_action_open:
			performAccess(new OpenAttachWithChoiceEvent(this));
			return true;

		case R.id.toolbar_action_save_as:
			performAccess(new SaveAsAttachEvent(this));
			return true;

		case R.id.toolbar_action_save_attach:
			saveCopy(DirectoryRepository.from(getContext()).getDefaultSaveDir());
			return true;

		case R.id.toolbar_action_save_to_cloud:
			saveToCloud();
			return true;

		case R.id.toolbar_action_share:
			performAccess(new ShareAttachEvent(this));
			return true;

		// Unhandled items are passed to super, but false is returned whatever super decides.
		default:
			super.onOptionsItemSelected(item);
		}
		return false;
	}

	/**
	 * Only Attach instances can be uploaded; other AttachInformation types get an error message.
	 * The Message_Attach_Action event is tracked only while the fragment is added.
	 */
	@Analytics
	public void saveToCloud()
	{
		if (getAttach() instanceof Attach)
		{
			SaveToCloudBaseProgress saveToCloudBaseProgress = (SaveToCloudBaseProgress)
					getFragmentManager().findFragmentByTag("SAVE_ATTACH_TO_CLOUD");
			// The progress dialog is looked up by tag, so repeated taps reuse a running upload
			// instead of adding a second one. Its result comes back under
			// RequestCode.SAVE_TO_CLOUD.
			if (saveToCloudBaseProgress == null)
			{
				saveToCloudBaseProgress = SaveToCloudSingleProgress.newInstance((Attach) getAttach());
				saveToCloudBaseProgress.setTarget(this, RequestCode.SAVE_TO_CLOUD);
				getFragmentManager()
						.beginTransaction()
						.add(saveToCloudBaseProgress, "SAVE_ATTACH_TO_CLOUD")
						.commitAllowingStateLoss();
			}
		}
		else
		{
			ErrorReporter.from(getContext()).error().withMessage(getString(R.string.save_to_cloud_unsupported_attachments_one)).show();
		}

		// The same analytics block recurs in each action below: when detached, a placeholder
		// context is chosen and nothing is sent.
		ContextWrapper analytics = isAdded() ? getActivity() : new DetachedAnalyticsContext();
		Map<String, String> params = new LinkedHashMap<>();
		//noinspection deprecation
		params.put("Action", "SaveToCloud");
		if (!(analytics instanceof DetachedAnalyticsContext))
		{
			AnalyticsTracker.from(analytics).trackEvent("Message_Attach_Action", params);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_NEED_SHOW_ERROR_AREA, isErrorShown());
		outState.putBoolean(KEY_LOADING_PROCESSED, isProgressVisible());
		outState.putSerializable(KEY_NEW_SUCCESS_DOWNLOAD_FOR_FILE, downloadedFile);
		// The closing flag has its own key: onCreate finishes the activity when it is true, and
		// hasErrorFlag reads the error flag above.
		outState.putBoolean("closing", closing);
	}

	/**
	 * Opens the downloaded copy in another app, through a chooser titled "Open" when withChoice is
	 * set. Without a usable file it shows the error state and refreshes the menu.
	 */
	@Analytics
	public void openFile(boolean withChoice)
	{
		if (hasFile())
		{
			Intent intent = createOpenIntent(downloadedFile);
			launchIntent(withChoice ? Intent.createChooser(intent, "Open") : intent);
		}
		else
		{
			resetViews();
		}
		ContextWrapper analytics = isAdded() ? getActivity() : new DetachedAnalyticsContext();
		Map<String, String> params = new LinkedHashMap<>();
		//noinspection deprecation
		params.put("Action", "OpenExternal");
		if (!(analytics instanceof DetachedAnalyticsContext))
		{
			AnalyticsTracker.from(analytics).trackEvent("Message_Attach_Action", params);
		}
	}

	/**
	 * Always goes through a chooser. Without a usable file it falls back to the error state like
	 * openFile.
	 */
	@Analytics
	public void share()
	{
		if (hasFile())
		{
			Intent intent = createShareIntent(downloadedFile);
			launchIntent(Intent.createChooser(intent, "Share"));
		}
		else
		{
			resetViews();
		}
		ContextWrapper analytics = isAdded() ? getActivity() : new DetachedAnalyticsContext();
		Map<String, String> params = new LinkedHashMap<>();
		//noinspection deprecation
		params.put("Action", "Share");
		if (!(analytics instanceof DetachedAnalyticsContext))
		{
			AnalyticsTracker.from(analytics).trackEvent("Message_Attach_Action", params);
		}
	}

	/**
	 * The target is the chosen directory plus the sanitized full attach name; for example, a
	 * default save dir with a name containing a slash yields one file name, not a subfolder.
	 * Copying runs through a permission-checked event.
	 */
	@Analytics
	public void saveCopy(File targetDir)
	{
		if (hasFile())
		{
			File target = resolveTargetFile(targetDir, getAttach());
			performAccess(new CopyAttachEvent(this, targetDir, downloadedFile, target));
		}
		else
		{
			resetViews();
		}
		ContextWrapper analytics = isAdded() ? getActivity() : new DetachedAnalyticsContext();
		Map<String, String> params = new LinkedHashMap<>();
		//noinspection deprecation
		params.put("Action", "Save");
		if (!(analytics instanceof DetachedAnalyticsContext))
		{
			AnalyticsTracker.from(analytics).trackEvent("Message_Attach_Action", params);
		}
	}

	/**
	 * Only launches a folder picker. The copy itself happens in onActivityResult, which calls
	 * saveCopy with the chosen folder.
	 */
	@Analytics
	public void saveAs()
	{
		Intent intent = new Intent(getActivity(), MailFileBrowserActivity.class);
		intent.putExtra("extra_only_folder", true);
		startActivityForResult(intent, RequestCode.SAVE_ATTACHMENT);
		getActivity().overridePendingTransition(R.anim.open_up_activity, R.anim.close_up_activity);
		ContextWrapper analytics = isAdded() ? getActivity() : new DetachedAnalyticsContext();
		Map<String, String> params = new LinkedHashMap<>();
		//noinspection deprecation
		params.put("Action", "SaveAs");
		if (!(analytics instanceof DetachedAnalyticsContext))
		{
			AnalyticsTracker.from(analytics).trackEvent("Message_Attach_Action", params);
		}
	}

	/**
	 * SAVE_ATTACHMENT with OK reads the picked folder from EXT_FOLDER_FOR_SAVE. SAVE_TO_CLOUD with
	 * CANCELED shows the upload error only when the result carries retry=true.
	 */
	@Override
	public void onActivityResult(RequestCode requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case SAVE_ATTACHMENT:
			if (resultCode == Activity.RESULT_OK)
			{
				String destinationDir = data.getStringExtra("EXT_FOLDER_FOR_SAVE");
				LOG.d("Directory is '" + destinationDir + "' to which downloaded attach will be saved");
				saveCopy(new File(destinationDir));
			}
			break;
		case SAVE_TO_CLOUD:
			if (resultCode == Activity.RESULT_CANCELED)
			{
				boolean errorTry = data != null && data.getBooleanExtra("retry", false);
				if (errorTry)
				{
					showUploadError();
				}
			}
			break;
		}
	}

	/**
	 * A 1500 ms message with a retry action. Activities implementing CloudActivity show it
	 * themselves; otherwise CloudDialogLauncher shows it.
	 */
	private void showUploadError()
	{
		CloudMessageBuilder builder = new CloudMessageBuilder().setMessage(getString(R.string.save_to_cloud_unable_to_upload_one))
				.setAction(getString(R.string.retry), retryListener).setDuration(1500);
		if (getActivity() instanceof CloudActivity)
		{
			((CloudActivity) getActivity()).showMessage(builder);
		}
		else
		{
			CloudDialogLauncher.from(this).show(builder);
		}
	}

	/**
	 * Holds the load-once rule shared by both loading strategies; subclasses only choose which
	 * lifecycle hook calls load().
	 */
	protected static abstract class AttachLoader
	{
		private AttachFragment owner;
		protected boolean loaded = false;

		public AttachLoader(AttachFragment owner)
		{
			this.owner = owner;
		}

		/**
		 * Clears the guard so load() creates a new command even after an earlier success.
		 */
		public void reload()
		{
			loaded = false;
			load();
		}

		/**
		 * loaded becomes true only if the event actually created a command. If permission was
		 * denied or access failed, a later onCreating or onVisible tries again.
		 */
		protected void load()
		{
			if (!loaded)
			{
				LoadAttachEvent loadAttachEvent = new LoadAttachEvent(getOwner(), getOwner().mailId, getOwner().getAttach(), getOwner().sourceFrom);
				getOwner().performAccess(loadAttachEvent);
				loaded = loadAttachEvent.isCommandCreated();
			}
		}

		public abstract void onCreating();

		public abstract void onVisible();

		protected AttachFragment getOwner()
		{
			return owner;
		}
	}

	/**
	 * False for null, missing or zero-byte files, so a truncated empty download counts as no file.
	 */
	public boolean hasFile()
	{
		return downloadedFile != null && downloadedFile.exists() && downloadedFile.length() > 0;
	}

	/**
	 * Skipped while detached, because setHasOptionsMenu needs a host activity.
	 */
	public void ensureOptionsMenu()
	{
		if (getActivity() != null)
		{
			setHasOptionsMenu(true);
		}
	}

	/**
	 * True only when a saved state exists and recorded the error container as visible.
	 */
	protected boolean hasErrorFlag(Bundle savedInstanceState)
	{
		return savedInstanceState != null && savedInstanceState.getBoolean(KEY_NEED_SHOW_ERROR_AREA, false);
	}

	/**
	 * True when at least one denied permission is recorded; the set does not hold granted
	 * permissions.
	 */
	protected boolean hasPermissions()
	{
		return !this.permissions.isEmpty();
	}

	/**
	 * The progress bar's visibility is what onSaveInstanceState records as loading in progress.
	 */
	private boolean isProgressVisible()
	{
		return progressBar != null && progressBar.getVisibility() == View.VISIBLE;
	}

	abstract int getMenuRes();

	protected AttachInformation getAttach()
	{
		return attachHolder.getAttach();
	}

	protected final View getUnknownContainer()
	{
		return unknownFileContainer;
	}

	protected final View getPermissionDeniedContainer()
	{
		return permissionDeniedContainer;
	}

	protected final ProgressBar getProgressBar()
	{
		return progressBar;
	}

	protected final TextView getProgressMessage()
	{
		return progressMessage;
	}

	protected final View getOpenButton()
	{
		return openButton;
	}

	protected final View getCancelButton()
	{
		return cancelButton;
	}

	protected final View getRetryButton()
	{
		return retryButton;
	}

	protected final View getUnsupportedMessage()
	{
		return unsupportedMessage;
	}

	protected final View getUnknownSizeView()
	{
		return unknownSizeView;
	}

	/**
	 * setViewsVisibility shows the container, the denied message and the size without the fade and
	 * without the closing guard. setViewsVisible hides the loading, error and action views.
	 */
	private void showPermissionDenied()
	{
		setViewsVisibility(true, getUnknownContainer(), getPermissionDeniedContainer(), getUnknownSizeView());
		setViewsVisible(false, getErrorContainer(), getProgressBar(), getProgressMessage(),
				getOpenButton(), getCancelButton(), getUnsupportedMessage());
	}

	protected final View getErrorContainer()
	{
		return errorContainer;
	}

	/**
	 * The file is stored before the menu refresh so onPrepareOptionsMenu sees hasFile as true and
	 * enables the file actions.
	 */
	protected void onFileLoaded(File file)
	{
		setDownloadedFile(file);
		refreshOptionsMenu();
		showFile();
	}

	/**
	 * Detached calls are ignored.
	 */
	protected void refreshOptionsMenu()
	{
		if (getActivity() != null)
		{
			getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * The loading state is shown even when there is no attach, but only an existing attach gets a
	 * reload, which always builds a fresh command.
	 */
	private void retryLoad()
	{
		showLoading();
		if (getAttach() != null)
		{
			getLoader().reload();
		}
	}

	/**
	 * A grant for exactly one permission under the load request code is broadcast to all listener
	 * fragments. Any other outcome counts as permanent denial only when the permission can no
	 * longer be requested.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == RequestCode.LOAD_ATTACH_PERMISSION.id()
				&& permissions.length == 1
				&& Permission.WRITE_EXTERNAL_STORAGE.isGranted(getContext()))
		{
			notifyPermission(Permission.WRITE_EXTERNAL_STORAGE);
		}
		else if (Permission.WRITE_EXTERNAL_STORAGE.cannotBeRequested(getActivity()))
		{
			onPermissionPermanentlyDenied(Permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	/**
	 * Iterates a copy so that listeners which add or remove fragments do not disturb the loop.
	 * Each listener hears granted or denied according to the current permission state, not the
	 * request result.
	 */
	private void notifyPermission(Permission permission)
	{
		List<Fragment> fragments = getFragmentManager().getFragments();
		if (fragments != null)
		{
			for (Fragment fragment : new ArrayList<>(fragments))
			{
				if (fragment instanceof PermissionResultListener)
				{
					if (permission.isGranted(getContext()))
					{
						((PermissionResultListener) fragment).onPermissionGranted(permission);
					}
					else
					{
						((PermissionResultListener) fragment).onPermissionDenied(permission);
					}
				}
			}
		}
	}

	/**
	 * The denial is recorded even when detached, so the denied state can be shown later by
	 * restoreViews.
	 */
	@Override
	public void onPermissionDenied(Permission permission)
	{
		permissions.add(permission);
		if (isAdded())
		{
			showPermissionDenied();
		}
	}

	/**
	 * Clears every recorded permission, not just the granted one, hides the denied container, and
	 * restarts loading. The host is told the page is ready only when it is user-visible.
	 */
	@Override
	public void onPermissionGranted(Permission permission)
	{
		permissions.clear();
		setViewsVisible(false, getPermissionDeniedContainer());
		retryLoad();
		if (getAttachHost() != null && getUserVisibleHint())
		{
			getAttachHost().onAttachReady();
		}
	}

	/**
	 * Used at creation just to check permission. Success completes the event at once, and a denial
	 * is forwarded by the base class.
	 */
	private static class CheckPermissionAndNotifyEvent extends BaseCheckPermissionAndNotifyEvent<CallHandler>
	{

		protected CheckPermissionAndNotifyEvent(AttachFragment owner)
		{
			super(owner);
		}

		@NonNull
		@Override
		protected CallHandler getCallHandler(@NonNull AttachFragment fragment)
		{
			return new CallHandler();
		}

		@Override
		public void access(@NonNull AccessHandler accessHandler) throws AccessibilityException
		{
			super.access(accessHandler);
			onEventComplete();
		}
	}

	/**
	 * Forwards a denial to every listener fragment through notifyPermission, if the owning
	 * fragment is still reachable.
	 */
	private static abstract class BaseCheckPermissionAndNotifyEvent<C> extends WriteExternalStoragePermissionCheckEvent<AttachFragment, C>
	{

		protected BaseCheckPermissionAndNotifyEvent(AttachFragment owner)
		{
			super(owner);
		}

		@Override
		public void onPermissionDenied(AccessCallBack callBack, List<Permission> permissions)
		{
			AttachFragment fragment = getOwner();
			if (fragment != null)
			{
				fragment.notifyPermission(Permission.WRITE_EXTERNAL_STORAGE);
			}
		}
	}

	/**
	 * A saved file is restored only if it still exists and is non-empty; otherwise downloadedFile
	 * becomes null. With no saved state or no saved file, downloadedFile is left as it is.
	 */
	private void restoreFile(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			File targetFile = (File) savedInstanceState.getSerializable(KEY_NEW_SUCCESS_DOWNLOAD_FOR_FILE);
			if (targetFile != null)
			{
				File existingFile = targetFile.exists() && targetFile.length() > 0 ? targetFile : null;
				setDownloadedFile(existingFile);
			}
		}
	}

	/**
	 * Priority order: a usable file without the error flag, then recorded denied permissions, then
	 * loading (which also starts LoaderOnCreate), and an error last. For example, a saved error
	 * flag with a present file still shows the error.
	 */
	protected void restoreViews(Bundle savedInstanceState)
	{
		if (!hasErrorFlag(savedInstanceState) && hasFile())
		{
			LOG.d("ImageFragment: bitmap. restore views. show content");
			showFile();
		}
		else if (hasPermissions())
		{
			LOG.d("ImageFragment: bitmap. restore views. show permission denied");
			showPermissionDenied();
		}
		else if (!hasErrorFlag(savedInstanceState))
		{
			LOG.d("ImageFragment: bitmap. restore views. show loading");
			showLoading();
			getLoader().onCreating();
		}
		else
		{
			LOG.d("ImageFragment: bitmap. restore views. show error");
			showError();
		}
	}

	/**
	 * Attaches whatever cancelListener holds now; if no command exists yet the field is null and
	 * nothing useful is attached.
	 */
	private void bindCancelButton()
	{
		Button cancelAction = (Button) unknownFileContainer.findViewById(R.id.cancel_btn);
		cancelAction.setOnClickListener(cancelListener);
	}

	private void bindRetryButton()
	{
		getRetryButton().setOnClickListener(new RetryClickListener());
	}

	private void bindOpenButton()
	{
		((Button) unknownFileContainer.findViewById(R.id.open_btn)).setOnClickListener(new OpenClickListener());
	}

	private void bindPermissionButton()
	{
		Button permissionDenied = (Button) permissionDeniedContainer.findViewById(R.id.request_permission_btn);
		permissionDenied.setOnClickListener(new RequestPermissionClickListener());
	}

	/**
	 * Only stores the listener; bindCancelButton or a later rebind attaches it to the button.
	 */
	private void setCancelListener(Cancellable command)
	{
		cancelListener = new CancelClickListener(command);
	}

	private class CancelClickListener implements View.OnClickListener
	{

		private final Cancellable command;

		@SuppressWarnings("WeakerAccess")
		public CancelClickListener(Cancellable command)
		{
			this.command = command;
		}

		@Override
		public void onClick(View v)
		{
			// The error state is shown before the command is cancelled, so the page leaves loading
			// even if cancellation reports nothing back.
			showError();
			command.cancel();
		}
	}

	/**
	 * Loading resets the buttons with no failure message, so the open button is visible and the
	 * unsupported text hidden.
	 */
	protected void refreshLoading()
	{
		updateButtons(false);
	}

	/**
	 * The unsupported-format message appears only when a failure message is requested and the
	 * format is unsupported; otherwise the open button is shown. For example, updateButtons(true)
	 * on a supported file still shows the open button.
	 */
	protected void updateButtons(boolean showFailMessage)
	{
		boolean showUnsupportedMessage = !AttachUtils.isSupportedFormat(getActivity(), getAttach()) && showFailMessage;
		setViewsVisible(!showUnsupportedMessage, getOpenButton());
		setViewsVisible(showUnsupportedMessage, getUnsupportedMessage());
	}

	private boolean isErrorShown()
	{
		return errorContainer.getVisibility() == View.VISIBLE;
	}

	abstract protected void showError();

	abstract protected void showFile();

	abstract protected void showLoading();

	protected AttachLoader getLoader()
	{
		return loader;
	}

	/**
	 * Requests every recorded denied permission at once under LOAD_ATTACH_PERMISSION; with none
	 * recorded the tap does nothing.
	 */
	private class RequestPermissionClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (!permissions.isEmpty())
			{
				requestPermissions(new ArrayList<>(permissions), RequestCode.LOAD_ATTACH_PERMISSION);
			}
		}
	}

	@Keep
	private String getContentType()
	{
		return getAttach().getContentType();
	}

	private class RetryClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			retryLoad();
		}
	}
	private class OpenClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			performAccess(new OpenAttachEvent(AttachFragment.this));
		}
	}

	/**
	 * The link badge is shown for plain links and cloud links and hidden for other attachments.
	 */
	private void updateAttachIcon(View view)
	{
		ImageView imageView = (ImageView) view.findViewById(R.id.unknown_file_attachlink_icon);
		setViewsVisible(AttachUtils.isLink(getAttach()) || AttachUtils.isCloudLink(getAttach()), imageView);
	}

	/**
	 * Fills the generic file card with the name, the formatted size, and a background chosen by
	 * file type.
	 */
	private void bindFileInfo()
	{
		String fileSize = FileSizeFormatter.formatSize(getAttach().getFileSizeInBytes());
		TextView unknownFileTitle = (TextView) unknownFileContainer.findViewById(R.id.unknown_file_title);
		TextView unknownFileSize = (TextView) unknownFileContainer.findViewById(R.id.unknown_file_size);
		unknownFileTitle.setText(getAttach().getFullName());
		unknownFileSize.setText(fileSize);

		AttachIconInfo data = new AttachIconResolver().resolve(AttachUtils.getFileType(getAttach()), getActivity());
		RelativeLayout backgroundRelativeLayout = (RelativeLayout) unknownFileContainer.findViewById(
		        R.id.unknown_file_icon_container);
		backgroundRelativeLayout.setBackgroundResource(data.getBackgroundRes());

		ImageView attachIconImageView = (ImageView) unknownFileContainer.findViewById(
		        R.id.attachment_attach_icon);
		TextView attachExtensionTextView = (TextView) unknownFileContainer.findViewById(
		        R.id.attachment_attach_extension);
		// An icon resource of 0 means no icon for the type, so the extension text stands in.
		// INVISIBLE keeps both views' layout space.
		if (data.getIconRes() == 0)
		{
			attachIconImageView.setVisibility(View.INVISIBLE);
			attachExtensionTextView.setVisibility(View.VISIBLE);
			attachExtensionTextView.setText(AttachPreviewBinder.getExtension(getAttach()));
		}
		else
		{
			attachIconImageView.setVisibility(View.VISIBLE);
			attachExtensionTextView.setVisibility(View.INVISIBLE);
			attachIconImageView.setImageResource(data.getIconRes());
			// Some file types draw their icon flush with the top, so only the top margin is zeroed
			// and the other margins are kept.
			if (AttachIconResolver.isIconWithoutTopMargin(AttachUtils.getFileType(getAttach()), getActivity()))
			{
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) attachIconImageView.getLayoutParams();
				layoutParams.setMargins(layoutParams.leftMargin, 0, layoutParams.rightMargin, layoutParams.bottomMargin);
				attachIconImageView.setLayoutParams(layoutParams);
			}
		}
	}

	private void bindAllButtons()
	{
		bindRetryButton();
		bindOpenButton();
		bindCancelButton();
		bindPermissionButton();
	}

	private void restoreState(Bundle savedInstanceState)
	{
		restoreFile(savedInstanceState);
		restoreViews(savedInstanceState);
	}

	/**
	 * Finishes with CANCELED plus a mail_deleted flag so the caller can tell deletion apart from a
	 * normal close.
	 */
	private void finishWithDeleted()
	{
		Intent intent = new Intent().putExtra("mail_deleted", true);
		getActivity().setResult(Activity.RESULT_CANCELED, intent);
		getActivity().finish();
	}

	/**
	 * Without an activity nothing happens. When offline, a network error is shown before the page
	 * switches to the error state.
	 */
	private void handleLoadFailure()
	{
		FragmentActivity activity = getActivity();
		if (activity != null)
		{
			if (!NetworkUtils.isNetworkAvailable(activity))
			{
				showNetworkError(null);
			}
			resetViews();
		}
	}

	private void resetViews()
	{
		refreshOptionsMenu();
		showError();
	}

	/**
	 * The result map is keyed by attach URI, and only this page's file counts. A missing or
	 * vanished file is treated as a failure.
	 */
	private void onFilesLoaded(Map<String, File> attaches)
	{
		File currentFile = attaches.get(attachHolder.getAttach().getUri());
		if (currentFile != null && currentFile.exists())
		{
			// When the heap is above 90% of its maximum, image caches are dropped before the file
			// is shown.
			if (isMemoryLow(0.9))
			{
				Locator.from(getContext()).locate(ImageLoaderRepository.class).clearCaches();
			}
			onFileLoaded(currentFile);
		}
		else
		{
			handleLoadFailure();
		}
	}

	/**
	 * Compares the heap currently allocated with a fraction of the maximum heap. Example: max 256
	 * MB and threshold 0.9 gives a limit of 230.4 MB, so 240 MB allocated counts as low.
	 */
	private boolean isMemoryLow(double thresholdPercent)
	{
		long maxMemory = Runtime.getRuntime().maxMemory();

		long allocatedMemory = Runtime.getRuntime().totalMemory();
		return allocatedMemory > maxMemory * thresholdPercent;
	}

	/**
	 * A total of 0 is skipped to avoid dividing by zero. The text shows loaded and total sizes,
	 * while the bar takes a percentage.
	 */
	private void updateProgress(long current, long total)
	{
		if (progressBar == null || total == 0)
		{
			return;
		}
		String text = String.format("%s / %s", FileSizeFormatter.formatSize(getActivity(), current),
				FileSizeFormatter.formatSize(getActivity(), total));
		progressMessage.setText(text);
		if (total > 0)
		{
			// Long arithmetic keeps current * 100 from overflowing. Example: 512 KB of 2048 KB
			// gives 25.
			int percent = (int) ((current * 100L) / total);
			progressBar.setProgress(percent);
		}
	}

	/**
	 * The cancel button and loading state are wired only while no file is present, so a finished
	 * download keeps its content.
	 */
	private void onLoadCommand(Cancellable command)
	{
		if (!hasFile())
		{
			bindCancelCommand(command);
		}
		refreshOptionsMenu();
	}

	private void setDownloadedFile(File file)
	{
		downloadedFile = file;
	}

	/**
	 * Attaches the listener directly, bypassing the cancelListener field, then shows loading.
	 */
	private void bindCancelCommand(Cancellable command)
	{
		((Button) unknownFileContainer.findViewById(R.id.cancel_btn)).setOnClickListener(new CancelClickListener(command));
		showLoading();
	}

	/**
	 * Missing handler apps show an error and re-check the format so the unsupported message may
	 * replace the open button. A SecurityException only shows the error.
	 */
	private void launchIntent(Intent intent)
	{
		try
		{
			//noinspection ConstantConditions
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			ErrorReporter.from(getContext()).error().withMessage(getString(R.string.application_unavailable_to_open_this_file)).show();
			// check file type and enable or disable "open" button in unknown container
			updateButtons(true);
		}
		catch (SecurityException e)
		{
			ErrorReporter.from(getContext()).error().withMessage(getString(R.string.application_unavailable_to_open_this_file)).show();
		}
	}

	protected abstract void setImageBounds(Rect bounds);

	abstract protected Drawable getPlaceholder();

	/**
	 * Animates the drawable's bounds rectangle by rectangle with RectEvaluator, easing in and out,
	 * independent of the set's interpolator.
	 */
	protected ObjectAnimator createBoundsAnimator(Drawable drawable, Rect start, Rect end, long duration)
	{
		ObjectAnimator boundsAnimator = ObjectAnimator.ofObject(drawable, new BoundsProperty(),
				new RectEvaluator(), start, end);
		boundsAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		boundsAnimator.setDuration(duration);
		return boundsAnimator;
	}

	/**
	 * Lets an ObjectAnimator drive Drawable bounds, which have no setter an animator could find by
	 * name.
	 */
	private static class BoundsProperty extends Property<Drawable, Rect>
	{

		public BoundsProperty()
		{
			super(Rect.class, "bounds");
		}

		@Override
		public Rect get(Drawable object)
		{
			return object.getBounds();
		}

		@Override
		public void set(Drawable object, Rect value)
		{
			// Changing the bounds alone does not redraw, so the drawable is invalidated on each
			// frame.
			object.setBounds(value);
			object.invalidateSelf();
		}
	}

	/**
	 * Always consumes back. With no pending work on the host, controls are restored first and the
	 * close runs 150 ms later; otherwise it runs at once. A null host counts as pending work.
	 */
	@Override
	public boolean onBackPressed()
	{
		AttachHost host = getAttachHost();
		boolean hasItems = host == null || host.hasPendingWork();
		if (!hasItems)
		{
			refreshHost();
		}
		if (isCloseAnimationAvailable())
		{
			scheduleAction(!hasItems, new CloseAnimationAction());
		}
		else
		{
			scheduleAction(!hasItems, new FinishAction());
		}
		return true;
	}

	/**
	 * A delayed action runs through a weak reference and is dropped if the fragment is gone or no
	 * longer added by then.
	 */
	private void scheduleAction(boolean schedule, FragmentAction<AttachFragment> action)
	{
		if (schedule)
		{
			new Handler().postDelayed(new ActionWeakWrapper<>(this, action), 150);
		}
		else
		{
			action.execute(this);
		}
	}

	/**
	 * Re-enables the menu and asks the host's immerse effect, if any, to show the controls again.
	 */
	protected void refreshHost()
	{
		ensureOptionsMenu();
		AttachHost host = getAttachHost();
		if (host != null && host.getImmerseEffect() != null)
		{
			host.getImmerseEffect().showControls(true);
		}
	}

	/**
	 * Interpolates each edge separately and rounds it to the nearest pixel.
	 */
	protected static class RectEvaluator implements TypeEvaluator
	{

		@Override
		public Object evaluate(float fraction, Object startValue, Object endValue)
		{
			return interpolateRect(fraction, (Rect) startValue, (Rect) endValue);
		}

		/**
		 * Example: left going from 10 to 15 at fraction 0.5 gives 12.5, which rounds to 13; other
		 * edges work the same way.
		 */
		public Rect interpolateRect(float fraction, Rect startValue, Rect endValue)
		{
			int left = Math.round(startValue.left + (endValue.left - startValue.left) * fraction);
			int top = Math.round(startValue.top + (endValue.top - startValue.top) * fraction);
			int right = Math.round(startValue.right + (endValue.right - startValue.right) * fraction);
			int bottom = Math.round(startValue.bottom + (endValue.bottom - startValue.bottom) * fraction);
			return new Rect(left, top, right, bottom);
		}
	}

	private static class CloseAnimationAction implements FragmentAction<AttachFragment>
	{
		@Override
		public void execute(@NonNull AttachFragment fragment)
		{
			fragment.closeWithAnimation();
		}
	}

	private static class FinishAction implements FragmentAction<AttachFragment>
	{
		@Override
		public void execute(@NonNull AttachFragment fragment)
		{
			fragment.getActivity().finish();
		}
	}

	private interface FragmentAction<T>
	{
		void execute(@NonNull T fragment);
	}

	/**
	 * Keeps only a weak reference so a pending Handler post does not hold the fragment.
	 */
	private static class ActionWeakWrapper<T extends Fragment> implements Runnable
	{
		private final WeakReference<T> mReference;
		private final FragmentAction<T> mAction;

		private ActionWeakWrapper(T fragment, FragmentAction<T> action)
		{
			mReference = new WeakReference<>(fragment);
			mAction = action;
		}

		@Override
		public void run()
		{
			T fragment = mReference.get();
			if (fragment != null && fragment.isAdded())
			{
				mAction.execute(fragment);
			}
		}
	}

	/**
	 * closing is set first so onSaveInstanceState records it even mid-animation. The close
	 * animator is built only once, and repeat calls just cancel the open animator. The activity
	 * finishes when the close ends, if the fragment is still added.
	 */
	protected void closeWithAnimation()
	{
		closing = true;
		if (closeAnimator == null)
		{
			shouldAnimate = true;
			prepareClose();
			if (isAdded())
			{
				((AttachmentGalleryActivity) getActivity()).onCloseAnimationStarted();
			}
			closeAnimator = new AnimatorSet();
			closeAnimator.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					if (isAdded())
					{
						getActivity().finish();
					}
				}
			});
			closeAnimator.addListener((Animator.AnimatorListener) getActivity());
			List<Animator> reveal = createCloseAnimators(startBounds, endBounds);
			closeAnimator.playTogether(reveal);
			closeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			closeAnimator.setDuration(getAnimDuration());
			closeAnimator.start();
		}
		// Cancelled after prepareClose, which relies on openAnimator being non-null to skip
		// setting up the start state again. The cancelled flag then keeps onOpenAnimationEnd from
		// building content.
		if (openAnimator != null)
		{
			openAnimator.cancel();
			openAnimator = null;
		}
	}

	abstract protected boolean supportsAnimation();

	/**
	 * Last linear input of the open animation, from 0 to 1, or 1 if no open ran; it scales the
	 * close duration.
	 */
	protected float getOpenScale()
	{
		return openInterpolator == null ? 1f : openInterpolator.getLastValue();
	}

	/**
	 * Linear, so the recorded input equals the output; it only remembers the last fraction seen.
	 */
	private static class RecordingInterpolator extends LinearInterpolator
	{
		private float lastValue;

		@Override
		public float getInterpolation(float input)
		{
			lastValue = input;
			return super.getInterpolation(input);
		}

		public float getLastValue()
		{
			return lastValue;
		}
	}

	/**
	 * If no open animation ran, the start state is built here and the image jumps to its full end
	 * bounds so the close shrinks it from there.
	 */
	protected void prepareClose()
	{
		setWindowBackground(Color.TRANSPARENT);
		if (openAnimator == null)
		{
			setupStartState();
			setImageBounds(endBounds);
		}
	}

	abstract protected int getDefaultBackground();

	protected long getDuration()
	{
		return 200;
	}


	@Nullable
	public AnimationAware.Listener getCallback()
	{
		return callback;
	}

	@Override
	public void setAnimationCallback(AnimationAware.Listener callback)
	{
		this.callback = callback;
	}

	/**
	 * Hides views immediately. Shows them with a fade while shouldAnimate is set, but never once
	 * the close animator exists. Null and empty arrays are ignored.
	 */
	protected void setViewsVisible(boolean show, View... views)
	{
		if (views == null || views.length <= 0 || (closeAnimator != null && show))
		{
			return;
		}
		for (final View view : views)
		{
			if (view == null)
			{
				continue;
			}
			// Views that are already visible are left alone so an ongoing fade is not restarted.
			if (show && shouldAnimate)
			{
				if (view.getVisibility() != View.VISIBLE)
				{
					fadeIn(view);
				}
			}
			else
			{
				view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}

	/**
	 * Sets visibility unconditionally, with no closing guard and no fade.
	 */
	protected void setViewsVisibility(boolean show, View... views)
	{
		for (final View view : views)
		{
			if (view == null)
			{
				continue;
			}
			view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Starts from full opacity and marks the view INVISIBLE only after the 200 ms fade ends.
	 */
	protected void fadeOut(final View view)
	{
		view.setAlpha(1);
		ViewPropertyAnimator animator = view.animate().alpha(0f);
		animator.setDuration(200);
		animator.setListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				LOG.d("View.GONE onAnimationEnd   " + view.getId());
				view.setVisibility(View.INVISIBLE);
			}
		});
		animator.start();
	}

	/**
	 * The view becomes visible at alpha 0 before the fade, so it takes space and input at once
	 * while it appears.
	 */
	private void fadeIn(final View view)
	{
		view.setVisibility(View.VISIBLE);
		view.setAlpha(0);
		ViewPropertyAnimator animator = view.animate().alpha(1);
		animator.setDuration(200);
		animator.setListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				LOG.d("View.VISIBLE onAnimationEnd " + view.getId());
			}
		});
		animator.start();
	}

	protected abstract Rect computeEndBounds();

	abstract protected int getLayoutRes();

	public void onBecomeInvisible()
	{
	}

	/**
	 * The menu is enabled unless an animation is pending or a close is running. Only
	 * LoaderOnVisible loads in onVisible. Denied permissions that have since all been granted are
	 * cleared and loading restarts.
	 */
	public void onBecomeVisible()
	{
		if (!shouldAnimate && !closing)
		{
			ensureOptionsMenu();
		}
		if (hasPermissions() && isResumed())
		{
			refreshHost();
		}
		updateTitle();
		if (isVisible())
		{
			getLoader().onVisible();
			// allPermissionsGranted is false for an empty set, so this branch needs a recorded
			// denial that is now resolved.
			if (allPermissionsGranted())
			{
				permissions.clear();
				retryLoad();
			}
		}
	}

	private void updateTitle()
	{
		if (attachHolder != null &&
				getActivity() != null && TextUtils.isEmpty(getActivity().getTitle()))
		{
			getActivity().setTitle(attachHolder.getAttach().getFullName());
		}
	}

	/**
	 * Requires at least one recorded permission and each one granted in the current context.
	 */
	private boolean allPermissionsGranted()
	{
		return hasPermissions() && IterableUtils.matchesAll(permissions, new Predicate<Permission>()
		{
			@Override
			public boolean evaluate(Permission object)
			{
				return object.isGranted(getContext());
			}
		});
	}

	/**
	 * Builds content with no saved state, so no restoration takes place. shouldAnimate is cleared
	 * only afterwards, so views shown by initContent still fade in.
	 */
	protected void onOpenAnimationEnd()
	{
		LOG.d("bitmap. onAnimEnd");
		initContent(null, getView());
		shouldAnimate = false;
	}

	@Override
	public ImmerseEffect getImmerseEffect()
	{
		return ImmerseEffect.createDefault();
	}

	protected AttachmentGalleryActivity.PreviewInfo getPreviewInfo()
	{
		return attachHolder.getPreviewInfo();
	}

	/**
	 * Closing animates only for pages opened from a preview, never after recreation, and never
	 * with denied permissions recorded.
	 */
	public boolean isCloseAnimationAvailable()
	{
		return getPreviewInfo() != null && !restored && permissions.isEmpty();
	}

	protected void setAnimatingDrawable()
	{
		animatingView.setAnimatingDrawable(getPlaceholder());
	}

	/**
	 * Example: an open animation cancelled at input 0.5 gives a 100 ms close; a completed or
	 * absent open gives 200 ms.
	 */
	protected long getAnimDuration()
	{
		return (long) (200 * getOpenScale());
	}

	/**
	 * Fades the fake background from its current color back to fully transparent white, over the
	 * scaled close duration.
	 */
	protected List<Animator> createCloseAnimators(Rect startBounds, Rect endBounds)
	{
		return Arrays.asList(
				createBackgroundAnimator(getBackgroundColor(), Color.argb(0, 255, 255, 255), getAnimDuration())
		);
	}

	public AnimatingView getAnimatingView()
	{
		return animatingView;
	}

	public RelativeLayout getAnimatingLayout()
	{
		return animatingLayout;
	}

	public RelativeLayout getFakeBackground()
	{
		return fakeBackground;
	}

	/**
	 * Called when the animating view's bounds change, so the image follows the new end position.
	 */
	protected void resetBounds()
	{
		captureBounds();
		setImageBounds(endBounds);
	}

	@Nullable
	public AttachHost getAttachHost() {
		return host;
	}

	/**
	 * Implemented by the gallery host: pending work delays back handling, and onAttachReady
	 * signals that the current page can be shown.
	 */
	public interface AttachHost
	{
		boolean hasPendingWork();

		@Nullable
		ImmerseEffect getImmerseEffect();

		void onAttachReady();
	}

	/**
	 * Waits for onBecomeVisible; creation triggers nothing.
	 */
	private static class LoaderOnVisible extends AttachLoader
	{
		public LoaderOnVisible(AttachFragment fragment)
		{
			super(fragment);
		}

		@Override
		public void onCreating()
		{
		}

		@Override
		public void onVisible()
		{
			LOG.d("Loading attach onVisibleState " + getOwner().getAttach().getFullName());
			load();
		}
	}

	/**
	 * Loads as the view is created or restored; visibility triggers nothing.
	 */
	private static class LoaderOnCreate extends AttachLoader
	{
		public LoaderOnCreate(AttachFragment fragment)
		{
			super(fragment);
		}

		@Override
		public void onCreating()
		{
			LOG.d("Loading attach onCreating" + getOwner().getAttach().getFullName());
			load();
		}

		@Override
		public void onVisible()
		{
		}
	}

	/**
	 * Serializable access event that starts the download after the permission check. It re-links
	 * the progress and cancel wiring when the owning fragment is attached again.
	 */
	private static class LoadAttachEvent extends BaseCheckPermissionAndNotifyEvent<DataManager.LoadAttachCallback>
	{

		private static final long serialVersionUID = 939329304102791265L;
		private final String mMailId;
		private final AttachInformation mAttach;
		private final String mFrom;
		/**
		 * transient: the command is not serialized, so after deserialization notifyFragment has no
		 * command to hand over.
		 */
		private transient Cancellable command;
		private final ProgressHandler mProgressHandler;
		/**
		 * A Boolean whose null state counts as not created.
		 */
		private Boolean mIsCommandCreated;

		protected LoadAttachEvent(AttachFragment owner, String mailId, AttachInformation attachInformation,
								  String from)
		{
			super(owner);
			mAttach = attachInformation;
			mMailId = mailId;
			mFrom = from;
			mProgressHandler = new ProgressHandler(owner);
		}

		/**
		 * super.access performs the permission check first. The command is created only after it
		 * returns, then passed to the fragment as its cancel listener and its loading state.
		 */
		@Override
		public void access(AccessHandler accessHandler) throws AccessibilityException
		{
			super.access(accessHandler);
			command = createLoadCommand(accessHandler, getDataManagerOrThrow());
			notifyFragment(getOwnerOrThrow());
			getOwnerOrThrow().onLoadCommand(command);
		}

		@Override
		@NonNull
		protected DataManager.LoadAttachCallback getCallHandler(@NonNull final AttachFragment fragment)
		{
			// Maps data-manager outcomes onto the fragment: loaded files, a deleted mail that
			// finishes the activity, or a generic failure.
			return new DataManager.LoadAttachCallback()
			{

				@Override
				public void onLoaded(Map<String, File> attaches)
				{
					fragment.onFilesLoaded(attaches);
				}

				@Override
				public void onMailDeleted()
				{
					fragment.finishWithDeleted();
				}

				@Override
				public void onError()
				{
					fragment.handleLoadFailure();
				}
			};
		}

		@Override
		public void onPermissionDenied(AccessCallBack callBack, List<Permission> permissions)
		{
			AttachFragment owner = getOwner();
			if (owner != null)
			{
				owner.notifyPermission(Permission.WRITE_EXTERNAL_STORAGE);
			}
		}

		/**
		 * Detaching the progress handler stops progress updates from reaching a fragment that is
		 * being destroyed.
		 */
		@Override
		public void onDetach()
		{
			super.onDetach();
			mProgressHandler.onDetach();
		}

		/**
		 * On reattach the new fragment receives progress and, if a command exists, its cancel
		 * listener.
		 */
		@Override
		public void onAttach(AttachFragment owner)
		{
			super.onAttach(owner);
			mProgressHandler.onAttach(owner);
			notifyFragment(owner);
		}

		/**
		 * Requests a single-attachment load, with this event as the callback source and the
		 * progress handler for updates. The created flag is set only after loadAttachments
		 * returns, so a thrown exception leaves it unset.
		 */
		private Cancellable createLoadCommand(AccessHandler handler, CommonDataManager dataManager)
				throws AccessibilityException
		{
			Cancellable loadCommand = dataManager.loadAttachments(handler,
					Collections.singletonList(mAttach),
					mFrom, mMailId, null, mProgressHandler, this);
			setCommandCreated(true);
			return loadCommand;
		}

		private boolean isCommandCreated()
		{
			return mIsCommandCreated != null && mIsCommandCreated;
		}

		private void setCommandCreated(boolean isCommandCreated)
		{
			mIsCommandCreated = isCommandCreated;
		}

		private void notifyFragment(AttachFragment fragment)
		{
			if (isCommandCreated())
			{
				fragment.setCancelListener(command);
			}
		}

		/**
		 * Always reports false.
		 */
		@Override
		public boolean onCancelled()
		{
			return false;
		}
	}

	/**
	 * Forwards the command's loaded and total byte counts to the current fragment's
	 * updateProgress.
	 */
	@LogConfig(logTag = "ProgressHandler", logLevel = Level.D)
	private static class ProgressHandler extends
			ProgressDetachable<AttachFragment, LoadAttachCommand.Progress>
	{

		private static final Log LOG = Log.getLog(ProgressHandler.class);
		private static final long serialVersionUID = 6840020622746984536L;

		public ProgressHandler(AttachFragment fragment)
		{
			super(fragment);
		}

		@Override
		protected void onProgressUpdate(LoadAttachCommand.Progress progress)
		{
			getProgressTarget().updateProgress(progress.getLoaded(), progress.getTotal());
		}
	}

	/**
	 * Opens the file directly with no chooser, once permission is confirmed.
	 */
	public static class OpenAttachEvent extends WriteExternalStoragePermissionCheckEvent<AttachFragment, CallHandler>
	{
		private static final long serialVersionUID = 3188967210413881025L;

		public OpenAttachEvent(AttachFragment attachFragment)
		{
			super(attachFragment);
		}

		@NonNull
		@Override
		protected CallHandler getCallHandler(@NonNull AttachFragment fragment)
		{
			return new CallHandler();
		}

		@Override
		public void access(AccessHandler accessHandler) throws AccessibilityException
		{
			super.access(accessHandler);
			getOwnerOrThrow().openFile(false);
			onEventComplete();
		}
	}

	/**
	 * Same as OpenAttachEvent but shows the app chooser.
	 */
	protected static class OpenAttachWithChoiceEvent extends WriteExternalStoragePermissionCheckEvent<AttachFragment, CallHandler>
	{
		private static final long serialVersionUID = 4794063828358700142L;

		protected OpenAttachWithChoiceEvent(AttachFragment owner)
		{
			super(owner);
		}

		@NonNull
		@Override
		protected CallHandler getCallHandler(@NonNull AttachFragment fragment)
		{
			return new CallHandler();
		}

		@Override
		public void access(AccessHandler accessHandler) throws AccessibilityException
		{
			super.access(accessHandler);
			getOwnerOrThrow().openFile(true);
			onEventComplete();
		}
	}

	/**
	 * Copies the downloaded file after the permission check. Success reports the target path;
	 * failure reports the target directory.
	 */
	private static class CopyAttachEvent extends
			WriteExternalStoragePermissionCheckEvent<AttachFragment, DataManager.CopyFileCallback>
	{

		private static final long serialVersionUID = -3213112158164842131L;
		private final File mSource;
		private final File mTargetDir;
		private final File mDest;

		CopyAttachEvent(AttachFragment fragment, File targetDir, File source, File target)
		{
			super(fragment);
			mTargetDir = targetDir;
			mSource = source;
			mDest = target;
		}

		@Override
		public void access(AccessHandler accessHandler) throws AccessibilityException
		{
			super.access(accessHandler);
			// Completion is signalled right after copyFile is called; the result arrives later
			// through the callback.
			getDataManagerOrThrow().copyFile(mDest, mSource, this);
			onEventComplete();
		}

		@Override
		@NonNull
		protected DataManager.CopyFileCallback getCallHandler(@NonNull final AttachFragment fragment)
		{
			return new DataManager.CopyFileCallback()
			{
				@Override
				public void onCopied(File target)
				{
					showResultMessage(fragment, R.string.file_saved_in_folder, target.getAbsolutePath());
				}

				@Override
				public void onError()
				{
					showResultMessage(fragment, R.string.error_file_loading, mTargetDir.getAbsolutePath());
				}
			};
		}

		/**
		 * Messages are marked important and appear only while the fragment is added.
		 */
		private void showResultMessage(Fragment fragment, int stringId, String filePath)
		{
			if (fragment != null && fragment.isAdded())
			{
				String value = fragment.getString(stringId, filePath);
				FragmentActivity activity = fragment.getActivity();
				ErrorReporter.from(activity).error().withMessage(value).important().show();
			}
		}
	}

	/**
	 * Shares the downloaded copy after the permission check.
	 */
	public static class ShareAttachEvent extends WriteExternalStoragePermissionCheckEvent<AttachFragment, CallHandler>
	{
		private static final long serialVersionUID = -7996211981407718899L;

		public ShareAttachEvent(AttachFragment fragment)
		{
			super(fragment);
		}

		@NonNull
		@Override
		protected CallHandler getCallHandler(@NonNull AttachFragment fragment)
		{
			return new CallHandler();
		}

		@Override
		public void access(AccessHandler accessHandler) throws AccessibilityException
		{
			super.access(accessHandler);
			getOwnerOrThrow().share();
			onEventComplete();
		}
	}

    /**
     * Opens the folder picker after the permission check.
     */
    public static class SaveAsAttachEvent extends WriteExternalStoragePermissionCheckEvent<AttachFragment, CallHandler>
    {
        private static final long serialVersionUID = -1424307030847684984L;

        public SaveAsAttachEvent(AttachFragment fragment)
        {
            super(fragment);
        }

        @NonNull
        @Override
        protected CallHandler getCallHandler(@NonNull AttachFragment fragment)
        {
            return new CallHandler();
        }

        @Override
        public void access(AccessHandler accessHandler) throws AccessibilityException
        {
            super.access(accessHandler);
            getOwnerOrThrow().saveAs();
            onEventComplete();
        }
    }

	/**
	 * Builds the share intent and tracks Sharing_Provider_Action with empty parameters while the
	 * fragment is added.
	 */
	@Analytics
	private Intent createShareIntent(@NonNull final File attach)
	{
		Intent intent = new AttachIntentBuilder(getContext()).buildShareIntent(attach);
		ContextWrapper analytics = isAdded() ? getActivity() : new DetachedAnalyticsContext();
		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		if (!(analytics instanceof DetachedAnalyticsContext))
		{
			AnalyticsTracker.from(analytics).trackEvent("Sharing_Provider_Action", params);
		}
		return intent;
	}

	/**
	 * The MIME type is derived from the file itself and passed to the builder of the view intent.
	 */
	private Intent createOpenIntent(@NonNull final File tempFile)
	{
		String mimeType = FileSizeFormatter.getMimeType(tempFile, false, null);
		return new AttachIntentBuilder(getContext(), mimeType).buildViewIntent(tempFile);
	}

	private static File resolveTargetFile(File targetDir, AttachInformation attach)
	{
		return new File(targetDir, FileSizeFormatter.sanitizeFileName(attach.getFullName()));
	}

	private class SaveToCloudClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			saveToCloud();
		}
	}
}
