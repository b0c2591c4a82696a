package ru.pelraro.ui.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import park.exchange.client.app.R;
import ru.pelraro.imageloader.Avatar;
import ru.pelraro.logic.content.AttachInformation;
import ru.pelraro.logic.content.AttachUtils;

/**
 * Fills an attachment's preview container: its name, and the account's avatar as the sender's
 * mark. The server sends no thumbnails, so no attachment has a preview picture.
 */
public class AttachPreviewBinder {
    private final Context context;
    private final Avatar avatar;

    public AttachPreviewBinder(Context context, Avatar avatar) {
        this.context = context;
        this.avatar = avatar;
    }

    public void bind(View container, AttachInformation attach) {
        ((TextView) container.findViewById(R.id.attach_preview_name)).setText(attach.getFullName());
        avatar.loadAvatar((ImageView) container.findViewById(R.id.attach_preview_avatar), null, context);
    }

    /**
     * Whether the container shows a preview picture of the attachment to animate from.
     */
    public static boolean hasPreview(View container, AttachInformation attach) {
        return ((ImageView) container.findViewById(R.id.preview_container)).getDrawable() != null;
    }

    /**
     * The extension in capitals, e.g. "PDF".
     */
    public static String getExtension(AttachInformation attach) {
        return AttachUtils.getFileType(attach).toUpperCase(Locale.ROOT);
    }
}
