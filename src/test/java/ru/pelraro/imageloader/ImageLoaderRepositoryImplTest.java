/*
 * Tests the avatar repository that Locator supplies, with avatars served per account by the
 * ServerRule server. Each check draws an avatar into a new ImageView, waits on the load future and
 * reads the top-left pixel, so the color shows which image was displayed. The served images are
 * solid 64x64 PNGs, and native graphics mode encodes and decodes them. AvatarRoutes.served counts
 * downloads, which separates an image taken from a cache from a new request.
 */
package ru.pelraro.imageloader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.Future;

import mailserver.AvatarRoutes;
import ru.pelraro.ServerRule;
import ru.pelraro.utils.Locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderRepositoryImplTest {
    private static final String ANN = "ann@pelraro.ru";
    private static final String BOB = "bob@pelraro.ru";
    /**
     * The color the tests expect when the server has no avatar for the account.
     */
    private static final int DEFAULT_AVATAR = Color.rgb(0x90, 0xA4, 0xAE);

    @Rule
    public final ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private final ImageLoaderRepository repository = Locator.from(context).locate(ImageLoaderRepository.class);

    @Test
    public void accountAvatarIsDownloadedOnceThenComesFromTheDiskCache() throws Exception {
        rule.signedIn(ANN);
        AvatarRoutes.setAvatar(rule.server, ANN, png(Color.RED));

        assertEquals(Color.RED, show(repository.getAvatar(ANN)));
        // A fresh loader of the account finds the image on disk.
        repository.removeAvatar(ANN);
        assertEquals(Color.RED, show(repository.getAvatar(ANN)));
        // Two displays, one download.
        assertEquals(1, AvatarRoutes.served(rule.server, ANN));
    }

    @Test
    public void missingAvatarShowsTheDefaultAndClearedCachesDownloadAgain() throws Exception {
        rule.signedIn(ANN);
        assertEquals(DEFAULT_AVATAR, show(repository.getAvatar(ANN)));
        // A missing avatar leaves the cache size at zero.
        assertEquals(0, repository.getCacheSize());
        // the loader without an account shows the placeholder while it loads, then the default
        ImageView loading = new ImageView(context);
        Future<?> load = repository.getDefaultLoader().loadAvatar(loading, "Ann", context);
        // Right after loadAvatar returns, before the future completes, the view already holds a
        // bitmap.
        assertNotNull(((BitmapDrawable) loading.getDrawable()).getBitmap());
        ServerRule.await(load);
        assertEquals(DEFAULT_AVATAR, ((BitmapDrawable) loading.getDrawable()).getBitmap().getPixel(0, 0));

        AvatarRoutes.setAvatar(rule.server, ANN, png(Color.RED));
        assertEquals(Color.RED, show(repository.getAvatar(ANN)));
        assertTrue(repository.getCacheSize() > 0);
        // Clearing the caches forces the blue image to be downloaded, which brings the served
        // count to two.
        repository.clearCaches();
        assertEquals(0, repository.getCacheSize());
        AvatarRoutes.setAvatar(rule.server, ANN, png(Color.BLUE));
        assertEquals(Color.BLUE, show(repository.getAvatar(ANN)));
        assertEquals(2, AvatarRoutes.served(rule.server, ANN));
    }

    @Test
    public void reinitAfterAccountsChangeGivesEachAccountItsWorkingLoader() throws Exception {
        rule.signedIn(ANN);
        AvatarRoutes.setAvatar(rule.server, ANN, png(Color.RED));
        show(repository.getAvatar(ANN));
        // The system may empty the app's cache directory.
        deleteTree(context.getCacheDir());
        rule.signedIn(BOB);
        AvatarRoutes.setAvatar(rule.server, BOB, png(Color.BLUE));

        // After Bob signs in, reinitLoaders gives him a loader, which removeAvatar hands back
        // non-null; Ann's image, lost with the cache directory, is downloaded a second time.
        repository.reinitLoaders();
        Avatar bobs = repository.removeAvatar(BOB);
        assertNotNull(bobs);
        assertEquals(Color.BLUE, show(bobs));
        assertEquals(Color.RED, show(repository.getAvatar(ANN)));
        assertEquals(2, AvatarRoutes.served(rule.server, ANN));
    }

    @Test
    public void imageRequestUsesTheAddressOwnLoaderOnlyForAUsableAccount() {
        rule.signedIn(ANN);
        Account bob = rule.signedIn(BOB);
        assertEquals(BOB, loaderMadeFor(BOB));
        assertEquals(ANN, loaderMadeFor("carl@pelraro.ru"));

        // Once Bob is marked unauthorized, and later once he is marked deleted, a request for his
        // address is made with Ann's loader.
        AccountManager.get(context).setUserData(bob, "key_unauthorized", "value_unauthorized");
        assertEquals(ANN, loaderMadeFor(BOB));
        AccountManager.get(context).setUserData(bob, "key_unauthorized", null);
        AccountManager.get(context).setUserData(bob, "account_deleted", "true");
        assertEquals(ANN, loaderMadeFor(BOB));
    }

    /**
     * Finds whose loader createImageRequest made by trying removeAvatar for Ann, Bob and the
     * address in that order and returning the first login that had one; the found loader is
     * removed by the lookup.
     */
    private String loaderMadeFor(String email) {
        repository.createImageRequest(email);
        for (String login : new String[]{ANN, BOB, email}) {
            if (repository.removeAvatar(login) != null) {
                return login;
            }
        }
        return null;
    }

    private int show(Avatar avatar) throws Exception {
        ImageView view = new ImageView(context);
        // Blocks on the load future before the drawable is read.
        ServerRule.await(avatar.loadAvatar(view, "Ann", context));
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // A solid fill makes pixel (0, 0) enough to identify the image.
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void deleteTree(File file) {
        // listFiles returns null for a plain file, which ends the recursion; children are deleted
        // before their directory.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }
}
