package ru.pelraro.ui.fragments.adapter;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pelraro.data.entities.AttachMoney;
import ru.pelraro.logic.content.MailAttacheEntry;
import ru.pelraro.logic.content.MailAttacheEntryLocalFile;
import ru.pelraro.logic.content.MoneyTransactionEntry;
import ru.pelraro.logic.money.AttachMoneyConverter;

/**
 * The attachments of a mail being written: files (each once) and at most one money transfer. Its
 * state is what a saved screen or a queued mail keeps; every change is told to the listener.
 */
public class AttachmentsEditor {
    private final State state;
    private OnChangeListener listener;

    public AttachmentsEditor() {
        this(new State());
    }

    public AttachmentsEditor(State state) {
        this.state = state;
    }

    /**
     * A copy of the other editor's attachments: changes to the copy leave the other as it was.
     */
    public AttachmentsEditor(AttachmentsEditor other) {
        this(new State());
        state.files.addAll(other.state.files);
        state.money.addAll(other.state.money);
        state.changed = other.state.changed;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    public State getState() {
        return state;
    }

    public List<MailAttacheEntry> getAttachments() {
        return new ArrayList<>(state.files);
    }

    public ArrayList<MailAttacheEntry> getFileAttachments() {
        return new ArrayList<>(state.files);
    }

    public boolean hasAttachments() {
        return !state.files.isEmpty();
    }

    public boolean isEmpty() {
        return state.files.isEmpty() && state.money.isEmpty();
    }

    /**
     * Anything was added or removed since the mail was opened.
     */
    public boolean hasChanges() {
        return state.changed;
    }

    public void addAttachments(List<MailAttacheEntry> entries) {
        for (MailAttacheEntry entry : entries) {
            if (!state.files.contains(entry)) {
                state.files.add(entry);
            }
        }
        changed();
    }

    /**
     * Attaches a local file.
     */
    public void addAttach(File file) {
        addAttachments(Collections.<MailAttacheEntry>singletonList(new MailAttacheEntryLocalFile(file)));
    }

    public void removeAttachment(MailAttacheEntry entry) {
        state.files.remove(entry);
        changed();
    }

    public void replaceAttachments(List<MailAttacheEntry> entries) {
        state.files.clear();
        state.files.addAll(entries);
        changed();
    }

    public long getTotalSize(Collection<? extends AttachAdapterItem> entries) {
        long size = 0;
        for (AttachAdapterItem entry : entries) {
            size += entry.getFileSizeInBytes();
        }
        return size;
    }

    public Collection<AttachMoney> getMoneyAttachments() {
        return new ArrayList<>(state.money);
    }

    public List<MoneyTransactionEntry> getMoneyAttachEntries() {
        return AttachMoneyConverter.toViewModels(state.money);
    }

    public boolean hasMoneyAttachment() {
        return !state.money.isEmpty();
    }

    public void addMoney(AttachMoney money) {
        state.money.clear();
        state.money.add(money);
        changed();
    }

    public void removeMoneyAttachment() {
        state.money.clear();
        changed();
    }

    private void changed() {
        state.changed = true;
        if (listener != null) {
            listener.onChanged();
        }
    }

    /**
     * Hears of every change of the attachments.
     */
    public interface OnChangeListener {
        void onChanged();
    }

    /**
     * The attachments as kept with a saved screen or a queued mail.
     */
    public static class State implements Serializable {
        private static final long serialVersionUID = 1L;

        private final ArrayList<MailAttacheEntry> files = new ArrayList<>();
        private final ArrayList<AttachMoney> money = new ArrayList<>();
        private boolean changed;
    }
}
