/*
 * Checks the avatar crop screen end to end with real native graphics. The test writes an 1800×1200
 * PNG whose left 300 columns are blue and the rest red, then opens the screen on it through a
 * file-backed stream wrapper. It presses the screen's button and expects a 600×600 all-red avatar
 * file. It then opens the screen on a path with no file behind it, which ends with RESULT_OK and
 * no file path.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ru.pelraro.utils.resize.FileInputStreamWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropAvatarActivityTest {

    /**
     * Both launches in the test go through this intent, so the two runs differ only in the path
     * they pass.
     */
    private static Intent cropping(String path) {
        return new Intent(RuntimeEnvironment.getApplication(), CropAvatarActivity.class)
                .putExtra("extra_input_stream_wrapper", new FileInputStreamWrapper(path));
    }

    @Test
    public void doneReturnsTheImagesCentreSquareAtAvatarSizeAndAnUnreadableImageNoFile() throws Exception {
        Bitmap wide = Bitmap.createBitmap(1800, 1200, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(wide);
        // With the clip set, drawColor paints only columns 300 to 1799 red. The centre square of
        // 1800×1200 spans (1800 − 1200) / 2 = 300 to 1500, so it is all red.
        canvas.clipRect(300, 0, 1800, 1200);
        canvas.drawColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            wide.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CropAvatarActivity activity = Robolectric.buildActivity(CropAvatarActivity.class, cropping(file.getPath())).setup().get();
        // The button is found by position: the second child of the layout under the content view.
        LinearLayout layout = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ((Button) layout.getChildAt(1)).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap avatar = BitmapFactory.decodeFile(shadowOf(activity).getResultIntent().getStringExtra("extra_file_path"));
        // 600 is the 1200-pixel square scaled down by half.
        assertEquals(600, avatar.getWidth());
        assertEquals(600, avatar.getHeight());
        // The blue left edge lies outside the centre square.
        assertTrue(Color.red(avatar.getPixel(0, 300)) > 200 && Color.blue(avatar.getPixel(0, 300)) < 50);

        // No such file exists. The screen settles during setup, with no click, and still reports
        // RESULT_OK, but gives no path.
        CropAvatarActivity broken = Robolectric.buildActivity(CropAvatarActivity.class, cropping(file.getPath() + ".none")).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(broken).getResultCode());
        assertNull(shadowOf(broken).getResultIntent().getStringExtra("extra_file_path"));
    }
}
