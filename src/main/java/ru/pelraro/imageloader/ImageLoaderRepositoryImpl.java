/*
 * Hands out image loaders keyed by account name, plus one default loader with no account and one
 * shared contact loader. The per-account loaders are built on first request and kept in a map
 * guarded by the instance lock, and each gets its own cache directory. The default and shared
 * loaders are built once in the constructor. An email is turned into a request by picking a
 * matching authorized account, or else the active login, and routing it to that account's loader.
 * Clearing, reinit, size and cancel walk the default loader and the per-account loaders (reinit
 * walks the mailbox profiles instead) but never touch the shared loader.
 */
package ru.pelraro.imageloader;

import android.accounts.Account;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import park.exchange.client.app.R;

import ru.pelraro.MailApplication;
import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.imageloader.cache.DiskCache;
import ru.pelraro.imageloader.downloader.ImageDownloader;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.util.CacheDirectories;
import ru.pelraro.util.bitmapfun.upgrade.BitmapDecoder;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "ImageLoaderRepositoryImpl")
public class ImageLoaderRepositoryImpl implements ImageLoaderRepository {
	public static final Log log = Log.getLog(ImageLoaderRepositoryImpl.class);

	private final AccountManagerWrapper accountManagerWrapper;
	private final Context context;
	/**
	 * Keyed by account name, filled only by getLoaderForAccount and emptied only by removeLoader;
	 * every access is inside a synchronized method.
	 */
	private final Map<String, ImageLoader> loadersByAccount;
	/**
	 * Not final: filled on first use by getCommonDataManager instead of in the constructor.
	 */
	private CommonDataManager commonDataManager;
	private final ImageLoader defaultLoader;
	private final ContactImageLoader sharedLoader;
	/**
	 * Decoded once and passed by reference into every loader that buildLoader makes; the shared
	 * loader never receives these bitmaps.
	 */
	private final Bitmap placeholderBitmap;
	private final Bitmap defaultAvatarBitmap;

	@Override
	public Avatar getAvatar(@NonNull String account) {
		return getLoaderForAccount(account);
	}

	@Override
	public Avatar removeAvatar(String account) {
		return removeLoader(account);
	}

	public ImageLoaderRepositoryImpl(Context context) {
		log.d("Repo created");
		loadersByAccount = new HashMap<String, ImageLoader>();
		// context and the bitmaps must be set before the loaders are built, because the builders
		// read them.
		this.context = context;
		Resources resources = context.getResources();
		placeholderBitmap = BitmapFactory.decodeResource(resources, R.drawable.avatar_placeholder);
		defaultAvatarBitmap = BitmapFactory.decodeResource(resources, R.drawable.avatar);
		defaultLoader = createDefaultLoader();
		sharedLoader = createSharedLoader();
		// Assigned last, which is safe because resolveAccountName, its only reader here, cannot
		// run until construction finishes.
		accountManagerWrapper = MailApplication.from(this.context).getAccountManagerWrapper();
	}

	private CommonDataManager getCommonDataManager() {
		if (commonDataManager == null) {
			commonDataManager = CommonDataManager.from(context);
		}
		return commonDataManager;
	}

	/**
	 * The lookup and the put happen under one lock, so two threads asking for the same new account
	 * get a single stored loader rather than each building one.
	 */
	public synchronized ImageLoader getLoaderForAccount(@NonNull String account) {
		ImageLoader loader = loadersByAccount.get(account);
		if (loader == null) {
			loader = createLoader(account);
			loadersByAccount.put(account, loader);
		}

		return loader;
	}

	@Override
	public ContactImageLoader getSharedLoader() {
		return sharedLoader;
	}

	@Override
	public ImageRequest createImageRequest(String email) {
		// The request keeps the original email even when the loader belongs to another account. If
		// "a@x" is a valid, authorized account, the "a@x" loader is used; otherwise the active
		// login's loader is used.
		return new AccountImageRequest(getLoaderForAccount(resolveAccountName(email)), email);
	}

	// Uses the matching authorized account, otherwise falls back to the active login.
	private String resolveAccountName(String email) {
		for (Account account : accountManagerWrapper.getAccountsByType("park.exchange.client.app")) {
			// All three checks must pass: same name, not marked unauthorized, and not invalid.
			// Otherwise the loop moves on and may end at the active-login fallback.
			if (account.name.equals(email) && !MailboxProfile.isUnauthorized(email, accountManagerWrapper) && !Authenticator.isAccountInvalid(accountManagerWrapper, account)) {
				return account.name;
			}
		}
		return getCommonDataManager().getActiveLogin();
	}

	@Override
	public ImageLoader getDefaultLoader() {
		return defaultLoader;
	}

	/**
	 * The removed loader is only dropped from the map, not cancelled or cleared. The next
	 * getLoaderForAccount for the same account builds a new one.
	 */
	public synchronized ImageLoader removeLoader(String account) {
		return loadersByAccount.remove(account);
	}

	@Override
	public synchronized void clearCaches() {
		for (ImageLoader loader : loadersByAccount.values()) {
			loader.clearCache();
		}
		getDefaultLoader().clearCache();
	}

	@Override
	public synchronized void reinitLoaders() {
		// Iterates the mailbox profiles, not the map. Loaders are therefore created for profiles
		// that have none yet, and map entries with no profile are left as they are.
		for (MailboxProfile profile : CommonDataManager.from(context).getMailboxProfiles()) {
			getLoaderForAccount(profile.getLogin()).reinit(context, ArbiterProvider.getArbiter(context));
		}
		getDefaultLoader().reinit(context, ArbiterProvider.getArbiter(context));
	}

	@Override
	public synchronized long getCacheSize() {
		// Starts from the default loader and adds each per-account loader's size.
		long totalSize = defaultLoader.getCacheSize();
		for (ImageLoader loader : loadersByAccount.values()) {
			totalSize += loader.getCacheSize();
		}
		return totalSize;
	}

	@Override
	public synchronized void cancelAllWork() {
		log.i("cancelAllWork()");
		defaultLoader.cancelAllWork();
		for (ImageLoader loader : loadersByAccount.values()) {
			loader.cancelAllWork();
		}
	}

	private ImageLoader createLoader(@NonNull String account) {
		File cacheDir = CacheDirectories.from(context).getAccountDir(account);
		return buildLoader(account, cacheDir);
	}

	private ImageLoader createDefaultLoader() {
		File cacheDir = CacheDirectories.from(context).getDefaultDir();
		// A null account is what distinguishes the default loader from per-account ones.
		return buildLoader(null, cacheDir);
	}

	private ImageLoader buildLoader(@Nullable String account, File cacheDir) {
		DiskCache diskCache = new DiskCache(cacheDir, 0.05f);

		// The avatar size is read from a dimension resource in pixels, so it scales with screen
		// density.
		ImageLoader loader = new ImageLoader(context, account, R.drawable.avatar, context.getResources().getDimensionPixelSize(R.dimen.default_avatar_size),
				Locator.from(context).locate(AvatarLoaderKey.class), new ImageDownloader(), new BitmapDecoder(context));
		loader.setDiskCache(diskCache, context);
		loader.setPlaceholderBitmap(placeholderBitmap);
		loader.setDefaultBitmap(defaultAvatarBitmap);
		return loader;
	}

	/**
	 * Built like buildLoader, but with its own config from CacheDirectories and without the
	 * placeholder and default bitmaps.
	 */
	private ContactImageLoader createSharedLoader() {
		File cacheDir = CacheDirectories.from(context).getSharedDir();
		DiskCache diskCache = new DiskCache(cacheDir, 0.05f);

		ContactImageLoader loader = new ContactImageLoader(context, null, R.drawable.avatar, context.getResources().getDimensionPixelSize(R.dimen.default_avatar_size),
				Locator.from(context).locate(AvatarLoaderKey.class), new ImageDownloader(), CacheDirectories.from(context).getSharedLoaderConfig(), new BitmapDecoder(context));
		loader.setDiskCache(diskCache, context);
		return loader;
	}
}
