package ru.pelraro.logic.content;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.ui.dialogs.EntityAction;

/**
 * The messages chosen in a mail list: single messages by id and meta-thread groups by their
 * folder. The Newsletters folder's mail is newsletters.
 */
public class SelectionEditorFactory implements EditorFactory {
    private static final long serialVersionUID = 5003626372712651811L;

    private final ArrayList<String> messageIds = new ArrayList<>();
    private final ArrayList<Long> metaThreadFolders = new ArrayList<>();
    private final ArrayList<String> senders = new ArrayList<>();
    private boolean newsletters;

    public SelectionEditorFactory(List<HeaderInfo> headers) {
        long mailings = MetaThreadCategory.MAILINGS.getCategoryInfo().getFolderId();
        LinkedHashSet<String> from = new LinkedHashSet<>();
        for (HeaderInfo header : headers) {
            if (header.isMetaThread()) {
                metaThreadFolders.add(header.getFolderId());
            } else {
                messageIds.add(header.getMailMessageId());
                from.add(header.getFrom());
            }
            newsletters |= header.getFolderId() == mailings;
        }
        senders.addAll(from);
    }

    @Override
    public EntityAction.Entity getEntity() {
        return EntityAction.Entity.MESSAGE;
    }

    @Override
    public boolean hasNewsletters() {
        return newsletters;
    }

    public boolean hasMetaThreads() {
        return !metaThreadFolders.isEmpty();
    }

    /**
     * The senders of the single messages chosen, each once.
     */
    public String[] getSenders() {
        return senders.toArray(new String[0]);
    }

    /**
     * The selection as a request names it: "ids" of messages and "folders" of groups.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("ids", new JSONArray(messageIds)).put("folders", new JSONArray(metaThreadFolders));
    }
}
