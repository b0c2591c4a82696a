/*
 * Prepares the attachment lists offered at each image size before a mail is sent. onExecute tries
 * every Scale on every attachment; scale reads an image's bounds first and decodes and writes a
 * JPEG copy only when its longest side is larger than the scale's. The results go into
 * AttachScalesData, which keeps the attachments as given and, in Scale order, a list for each
 * scale that reduced at least one image. The work runs on the executor the selector gives for
 * FILE_IO.
 */
package ru.pelraro.logic.cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import park.exchange.client.app.R;
import ru.pelraro.logic.content.MailAttacheEntry;
import ru.pelraro.logic.content.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandParams;

/**
 * Makes the scaled-down copies of a mail's large images: for each scale, the attachments as they
 * would go with the images reduced to that longest side (JPEG copies in the cache), other files
 * as they are.
 */
public class CalcImageAttachSizes extends BaseCommand<List<MailAttacheEntry>, CalcImageAttachSizes.AttachScalesData> {
    private final Context context;

    public CalcImageAttachSizes(Context context, List<MailAttacheEntry> attachments) {
        super(attachments);
        // The application context is kept, so the command holds no reference to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected AttachScalesData onExecute(CommandParams selector) {
        AttachScalesData data = new AttachScalesData(getParams());
        for (Scale scale : Scale.values()) {
            List<MailAttacheEntry> scaled = new ArrayList<>();
            boolean anyScaled = false;
            for (MailAttacheEntry entry : getParams()) {
                MailAttacheEntry copy = scale(entry, scale.longestSide);
                // Identity tells a copy apart: scale returns the same entry whenever it did not
                // reduce it.
                anyScaled |= copy != entry;
                scaled.add(copy);
            }
            // A scale that reduced nothing is left out; a single 1500-pixel image gives MEDIUM and
            // SMALL but no LARGE.
            if (anyScaled) {
                data.scaled.put(scale, scaled);
            }
        }
        return data;
    }

    /**
     * The copy of an image whose longest side exceeds the scale's, else the entry itself.
     */
    private MailAttacheEntry scale(MailAttacheEntry entry, int longestSide) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Reads only the size, without allocating pixels; the stream is then opened a second
            // time for the full decode.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = entry.open(context)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            // A file that is not a decodable image reports -1 for both sides, so it fails the test
            // below and goes unchanged.
            int side = Math.max(bounds.outWidth, bounds.outHeight);
            if (side <= longestSide) {
                return entry;
            }
            Bitmap original;
            try (InputStream in = entry.open(context)) {
                original = BitmapFactory.decodeStream(in);
            }
            // Keeps the aspect ratio with integer division: 4000 x 3000 at 1920 gives
            // 4000*1920/4000 = 1920 by 3000*1920/4000 = 1440.
            Bitmap bitmap = Bitmap.createScaledBitmap(original, bounds.outWidth * longestSide / side,
                    bounds.outHeight * longestSide / side, true);
            // Copies for each scale go to their own directory, named by the longest side, so the
            // same title at two scales does not clash.
            File dir = new File(context.getCacheDir(), "scaled/" + longestSide);
            dir.mkdirs();
            File file = new File(dir, entry.getTitle());
            try (OutputStream out = new FileOutputStream(file)) {
                // Every scaled copy is written as JPEG at quality 85, whatever the source format.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
            return new MailAttacheEntryLocalFile(file);
        } catch (IOException e) {
            // A file that cannot be read or written is offered at its original size rather than
            // failing the command.
            return entry;
        }
    }

    @Override
    protected CodeExecutor selectCodeExecutor(CommandParams selector) {
        return selector.getSingleCommandExecutor("FILE_IO");
    }

    /**
     * The scales offered, by the longest side of a scaled image.
     */
    public enum Scale {
        /**
         * Scales are tried, and their lists kept, in this order, largest first.
         */
        LARGE(1920, R.string.scale_large),
        MEDIUM(1280, R.string.scale_medium),
        SMALL(640, R.string.scale_small);

        private final int longestSide;
        /**
         * A string resource id for the scale's label.
         */
        private final int title;

        Scale(int longestSide, int title) {
            this.longestSide = longestSide;
            this.title = title;
        }

        public int getTitle() {
            return title;
        }
    }

    /**
     * The attachments as they are, and as they would go at each scale that reduces an image.
     */
    public static class AttachScalesData implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Copied into an ArrayList so the field is Serializable whatever list was passed in.
         */
        private final ArrayList<MailAttacheEntry> original;
        /**
         * LinkedHashMap keeps the scales in the order onExecute added them.
         */
        private final LinkedHashMap<Scale, List<MailAttacheEntry>> scaled = new LinkedHashMap<>();

        AttachScalesData(List<MailAttacheEntry> original) {
            this.original = new ArrayList<>(original);
        }

        public boolean hasScaledAttachments() {
            return !scaled.isEmpty();
        }

        public List<MailAttacheEntry> getOriginal() {
            return original;
        }

        public Map<Scale, List<MailAttacheEntry>> getScaled() {
            // The live map, not a copy.
            return scaled;
        }
    }
}
