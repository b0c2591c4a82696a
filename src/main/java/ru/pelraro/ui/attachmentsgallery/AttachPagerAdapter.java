/*
 * Supplies one AttachFragment per holder and passes it the holder plus the message's id, account
 * and source screen as arguments. instantiateItem stores each fragment back in its holder, and
 * setPrimaryItem marks the selected holder. finishUpdate runs after the pager's fragment
 * transaction; it tells the previously shown fragment that it is hidden and the new one that it is
 * visible. On a recreated activity, the first page shown is not notified.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.List;

import ru.pelraro.logic.content.AttachInformation;

/**
 * The gallery's pages, one per attachment. The page shown hears that it became visible, and the
 * one before it that it is no longer, once the pager has added them; a restored gallery's first
 * page keeps the state it was restored with.
 */
public class AttachPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Shared with the caller: holder order is page order, and each holder's fragment field is
     * filled in here.
     */
    private final List<AttachHolder> holders;
    private final String mailId;
    private final String account;
    private final String from;
    private final boolean restored;
    private AttachHolder current;
    /**
     * The holder last announced as visible; it is compared with current so that each change
     * notifies only once.
     */
    private AttachHolder shown;

    public AttachPagerAdapter(FragmentManager manager, List<AttachHolder> holders, String mailId, String account,
                              String from, boolean restored) {
        super(manager);
        this.restored = restored;
        this.holders = holders;
        this.mailId = mailId;
        this.account = account;
        this.from = from;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        // Serializing the holder drops its transient current and fragment fields.
        args.putSerializable("attach_holder", holders.get(position));
        args.putString("mail_id", mailId);
        args.putString("mail_account", account);
        args.putString("from", from);
        return AttachFragment.newInstance(args);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        AttachFragment fragment = (AttachFragment) super.instantiateItem(container, position);
        // Records the fragment, whether new or restored, so finishUpdate and getCurrentPage can
        // reach it.
        holders.get(position).fragment = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return holders.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        for (AttachHolder holder : holders) {
            // Reference comparison, so exactly one holder, the selected one, is flagged.
            holder.current = holder == holders.get(position);
        }
        current = holders.get(position);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        // setPrimaryItem runs on every update, so only a change of page sends notifications.
        if (current != shown) {
            if (shown != null && shown.fragment != null) {
                shown.fragment.onBecomeInvisible();
            }
            // With restored true, the first call finds shown null, so first is true and
            // onBecomeVisible is skipped; later page changes notify as usual.
            boolean first = shown == null;
            shown = current;
            if (shown.fragment != null && !(first && restored)) {
                shown.fragment.onBecomeVisible();
            }
        }
    }

    /**
     * The page shown; null before the pager has added it.
     */
    public AttachFragment getCurrentPage() {
        return current == null ? null : current.fragment;
    }

    /**
     * One attachment of the gallery: what its page shows, where it opens from, and whether it is
     * the page shown.
     */
    public static class AttachHolder implements Serializable {
        private static final long serialVersionUID = 5541928812330983262L;

        private final AttachInformation attach;
        private final AttachmentGalleryActivity.PreviewInfo previewInfo;
        /**
         * Transient, so these are rebuilt at runtime and not carried in the fragment arguments.
         */
        private transient boolean current;
        private transient AttachFragment fragment;

        public AttachHolder(AttachInformation attach, AttachmentGalleryActivity.PreviewInfo previewInfo) {
            this.attach = attach;
            this.previewInfo = previewInfo;
        }

        public AttachInformation getAttach() {
            return attach;
        }

        public AttachmentGalleryActivity.PreviewInfo getPreviewInfo() {
            return previewInfo;
        }

        public boolean isCurrent() {
            return current;
        }

        public void clearFragment() {
            fragment = null;
        }
    }
}
