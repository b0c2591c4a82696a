package ru.pelraro.logic.content;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Locale;

import ru.pelraro.data.entities.AttachCloud;
import ru.pelraro.data.entities.AttachLink;

/**
 * What kind of file an attachment is.
 */
public class AttachUtils {
    private AttachUtils() {
    }

    public static boolean isImage(AttachInformation attach) {
        return attach.getContentType() != null && attach.getContentType().startsWith("image/");
    }

    /**
     * Whether an app on the phone views files of the attachment's type.
     */
    public static boolean isSupportedFormat(Context context, AttachInformation attach) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setType(attach.getContentType());
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static boolean isLink(AttachInformation attach) {
        return attach instanceof AttachLink;
    }

    public static boolean isCloudLink(AttachInformation attach) {
        return attach instanceof AttachCloud;
    }

    /**
     * The file's type: its name's extension in lower case, empty when it has none.
     */
    public static String getFileType(AttachInformation attach) {
        String name = attach.getFullName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
