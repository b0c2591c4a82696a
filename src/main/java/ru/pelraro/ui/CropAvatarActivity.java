/*
 * Loads the image the caller passes as a serialized stream wrapper, shrunk by a power of two while
 * decoding, and previews it centre-cropped in a square as wide as the screen. Done cuts that same
 * centre square from the decoded bitmap, scales it to at most AVATAR_SIZE, writes it as a JPEG in
 * the cache's avatars folder and returns its path. Each result it sets is RESULT_OK, with a null
 * path when reading or writing fails.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import park.exchange.client.app.R;
import ru.pelraro.utils.resize.InputStreamWrapper;

/**
 * Shows the picked image as the square avatar it will be (its centre) and, on Done, returns that
 * square as a JPEG file in "extra_file_path". An image that can't be read returns no file.
 */
public class CropAvatarActivity extends AppCompatActivity {
    /**
     * Side in pixels of the saved square; decode keeps the decoded shorter side under twice this.
     */
    static final int AVATAR_SIZE = 600;

    private Bitmap image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        image = decode((InputStreamWrapper) getIntent().getSerializableExtra("extra_input_stream_wrapper"));
        // A decode failure ends the screen at once with a null path, before any view is built.
        if (image == null) {
            finishWithFile(null);
            return;
        }
        ImageView preview = new ImageView(this);
        // CENTER_CROP shows the same centre square that save cuts out.
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        preview.setImageBitmap(image);
        Button done = new Button(this);
        done.setText(R.string.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithFile(save());
            }
        });
        int side = getResources().getDisplayMetrics().widthPixels;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(preview, new LinearLayout.LayoutParams(side, side));
        layout.addView(done);
        setContentView(layout);
    }

    private void finishWithFile(String path) {
        // The result is OK even when path is null, so callers must check the extra itself.
        setResult(RESULT_OK, new Intent().putExtra("extra_file_path", path));
        finish();
    }

    /**
     * The image read at no more than twice the avatar size.
     */
    private Bitmap decode(InputStreamWrapper source) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass reads only the dimensions; the source is opened again below because this
        // stream has already been read.
        try (InputStream in = source.open(this)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
        options.inSampleSize = 1;
        // Doubles the sample size while the shorter side would stay at least AVATAR_SIZE: for
        // 4000x3000, 3000/2 and 3000/4 pass, 3000/8 = 375 stops, so sample 4 decodes 1000x750.
        while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= AVATAR_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        try (InputStream in = source.open(this)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The centre square, scaled down to the avatar size, into a new file of the avatars folder.
     */
    private String save() {
        int side = Math.min(image.getWidth(), image.getHeight());
        // For 1000x750 the square is 750 wide, taken from x 125, y 0, then scaled to 600; a square
        // already at or under 600 is kept as is.
        Bitmap square = Bitmap.createBitmap(image, (image.getWidth() - side) / 2, (image.getHeight() - side) / 2, side, side);
        if (side > AVATAR_SIZE) {
            square = Bitmap.createScaledBitmap(square, AVATAR_SIZE, AVATAR_SIZE, true);
        }
        File dir = getAvatarDir(this);
        dir.mkdirs();
        // The time in the name gives each save a new file.
        File file = new File(dir, "avatar_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Where the cropped avatars go.
     */
    public static File getAvatarDir(android.content.Context context) {
        return new File(context.getCacheDir(), "avatars");
    }
}
