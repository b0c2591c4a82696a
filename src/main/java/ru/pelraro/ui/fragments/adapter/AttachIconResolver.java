package ru.pelraro.ui.fragments.adapter;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.logic.content.AttachIconInfo;

/**
 * How a file type (an extension) is drawn: pictures, documents and archives each have their
 * colour; pictures have an icon, the other types show their extension.
 */
public class AttachIconResolver {
    private static final List<String> IMAGES = Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "webp");
    private static final List<String> DOCUMENTS = Arrays.asList("txt", "pdf", "doc", "docx", "xls", "xlsx", "rtf", "odt");
    private static final List<String> ARCHIVES = Arrays.asList("zip", "rar", "7z", "gz", "tar");

    public AttachIconInfo resolve(String fileType, Context context) {
        if (IMAGES.contains(fileType)) {
            return new AttachIconInfo(R.color.attach_image, R.drawable.ic_attach_image);
        } else if (DOCUMENTS.contains(fileType)) {
            return new AttachIconInfo(R.color.attach_document, 0);
        } else if (ARCHIVES.contains(fileType)) {
            return new AttachIconInfo(R.color.attach_archive, 0);
        }
        return new AttachIconInfo(R.color.attach_other, 0);
    }

    /**
     * The picture icon fills its square to the top.
     */
    public static boolean isIconWithoutTopMargin(String fileType, Context context) {
        return IMAGES.contains(fileType);
    }
}
