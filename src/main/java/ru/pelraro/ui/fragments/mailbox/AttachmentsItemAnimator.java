package ru.pelraro.ui.fragments.mailbox;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Animates the attachment strip: entries fade in and out, and are not cross-faded on change.
 */
public class AttachmentsItemAnimator extends DefaultItemAnimator {
    public AttachmentsItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
