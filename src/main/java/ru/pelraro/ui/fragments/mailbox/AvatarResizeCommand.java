/*
 * Decodes an image file in two passes. The first reads only its size, to pick a power-of-two
 * sample size that keeps the shorter side at least as long as the edge asked for. The second
 * decodes at that sample size, and the result is then scaled to exactly size by size, so a
 * non-square image is stretched to fit. The work runs on the executor that the selector names
 * "IO".
 */
package ru.pelraro.ui.fragments.mailbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandParams;

/**
 * Decodes an avatar image file as a square bitmap of the given edge, for its preview.
 */
public class AvatarResizeCommand extends BaseCommand<AvatarResizeCommand.AvatarResizeParams, AvatarResizeCommand.AvatarResizeResult> {

    public AvatarResizeCommand(Context context, AvatarResizeParams params) {
        super(params);
    }

    @Override
    protected AvatarResizeResult onExecute(CommandParams selector) {
        int size = getParams().size;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // decoded.
        BitmapFactory.decodeFile(getParams().path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while the next step would still leave the shorter side at or
        // above size. For a 1000x800 image and a size of 100: 800/2=400, 800/4=200 and 800/8=100
        // each pass, and 800/16=50 does not, so the sample size is 8 and the image decodes at
        // about 125x100.
        while (Math.min(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(getParams().path, options);
        // Both sides are scaled to size, so the result is always a square, with filtering.
        return new AvatarResizeResult(Bitmap.createScaledBitmap(bitmap, size, size, true));
    }

    @Override
    protected CodeExecutor selectCodeExecutor(CommandParams selector) {
        return selector.getExecutor("IO");
    }

    public static class AvatarResizeParams {
        /**
         * The edge, in pixels, of the square result.
         */
        private final int size;
        private final String path;

        public AvatarResizeParams(int size, String path) {
            this.size = size;
            this.path = path;
        }
    }

    public static class AvatarResizeResult {
        private final Bitmap bitmap;

        AvatarResizeResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
