/*
 * Offers the choice of image size before a mail with images is sent. Params turns the scale data
 * into Options: the original and each scale, each with its attachments and their total size.
 * Without unlimited upload, an option is kept only if its total fits MAX_SIZE. createDialog passes
 * the kept Options to a ScaleDialog, which adds the chosen option's attachments to the result.
 */
package ru.pelraro.ui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import park.exchange.client.app.R;
import ru.pelraro.logic.cmd.CalcImageAttachSizes;
import ru.pelraro.logic.content.MailAttacheEntry;
import ru.pelraro.utils.FileSizeFormatter;

/**
 * The choice of image size before a mail with large images goes: the original and each scale,
 * with the attachments' total size; without unlimited upload only the sizes a mail may carry.
 * The chosen attachments come back as "extra_scaled_attachments".
 */
public class ScaleAttachDialogFactory {
    /**
     * The limit is in bytes, and a total equal to it still passes.
     */
    static final long MAX_SIZE = 26214400L;

    /**
     * The options the scale check left.
     */
    public static class Params {
        /**
         * Kept options in the order they were added; an option's position here equals its id.
         */
        private final ArrayList<Option> options = new ArrayList<>();

        /**
         * The original is added first, so when it fits it gets id 0; the scales follow in the
         * map's iteration order.
         */
        public Params(CalcImageAttachSizes.AttachScalesData data, boolean unlimitedUpload) {
            add(new Option(R.string.scale_original, data.getOriginal()), unlimitedUpload);
            for (Map.Entry<CalcImageAttachSizes.Scale, List<MailAttacheEntry>> scaled : data.getScaled().entrySet()) {
                add(new Option(scaled.getKey().getTitle(), scaled.getValue()), unlimitedUpload);
            }
        }

        private void add(Option option, boolean unlimitedUpload) {
            // With unlimited upload every option is kept; otherwise an option totalling, say,
            // 30,000,000 bytes is dropped, and the ids of kept options stay 0, 1, 2 with no gaps.
            if (unlimitedUpload || option.size <= MAX_SIZE) {
                option.id = options.size();
                options.add(option);
            }
        }

        /**
         * This is false when every option was over the limit, which can only happen without
         * unlimited upload.
         */
        public boolean hasOptions() {
            return !options.isEmpty();
        }

        public ActionListDialog createDialog(int titleRes) {
            ScaleDialog dialog = new ScaleDialog();
            Bundle args = new Bundle();
            args.putInt("title_res_id", titleRes);
            // The options go into the arguments as a Serializable array, which is why Option
            // implements Serializable.
            args.putSerializable("actions", options.toArray(new Option[0]));
            dialog.setArguments(args);
            return dialog;
        }
    }

    /**
     * One size: its attachments and their total.
     */
    static class Option implements ActionListDialog.ActionItem, Serializable {
        private static final long serialVersionUID = 1L;

        private final int title;
        private final ArrayList<MailAttacheEntry> attachments;
        private final long size;
        /**
         * Not final because Params.add assigns the id only when it keeps the option.
         */
        private int id;

        Option(int title, List<MailAttacheEntry> attachments) {
            this.title = title;
            // The attachments are copied, so later changes to the caller's list do not change this
            // option.
            this.attachments = new ArrayList<>(attachments);
            long total = 0;
            for (MailAttacheEntry entry : attachments) {
                // The total is the sum of the file sizes; three files of 4,000,000 bytes give
                // 12,000,000.
                total += entry.getFileSizeInBytes();
            }
            size = total;
        }

        @Override
        public int getIconResId() {
            return 0;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String toString(Context context) {
            // The title resource takes the formatted total size as its argument.
            return context.getString(title, FileSizeFormatter.formatSize(context, size));
        }

        @Override
        public String getTag(Context context) {
            return null;
        }
    }

    /**
     * The list of sizes; the chosen one's attachments go with the result.
     */
    public static class ScaleDialog extends ActionListDialog {
        @Override
        protected void onPrepareResult(Intent data, int itemId) {
            // The clicked Option is read from the result data, and its attachment list is added
            // under "extra_scaled_attachments".
            Option option = (Option) data.getSerializableExtra("extra_item_click_action");
            data.putExtra("extra_scaled_attachments", option.attachments);
        }
    }
}
