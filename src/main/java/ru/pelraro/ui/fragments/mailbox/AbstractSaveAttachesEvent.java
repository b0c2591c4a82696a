/*
 * Asks the data manager to load the attachments into the private folder, using the callback that
 * getCallHandler builds. When loading is done, the entries are copied one after another to the
 * public folder. Each copy starts only from the success callback of the copy before it. When the
 * list of files still to copy is empty, the subclass gets the public path and a map from each key
 * to its copied file. A load failure, a deleted message or a failed copy each show the same file
 * loading error, naming the public folder.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.support.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.AttachInformation;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.util.reporter.ErrorReporter;
import park.exchange.client.app.R;

/**
 * Saves a message's attachments to a public folder: they are downloaded into the app's private
 * folder, then copied one by one to the public one, and the target hears of the copies. A failure
 * is told as the file's loading error.
 */
public abstract class AbstractSaveAttachesEvent<T extends BaseMailFragment>
        extends WriteExternalStoragePermissionCheckEvent<T, DataManager.LoadAttachCallback> {
    private static final long serialVersionUID = 6315410925838140725L;

    private final ArrayList<AttachInformation> attaches;
    private final String mailId;
    private final String privateFolderPath;
    private final String publicFolderPath;

    protected AbstractSaveAttachesEvent(T target, Collection<AttachInformation> attaches, String mailId,
                                        String privateFolderPath, String publicFolderPath) {
        super(target);
        // Keeps its own ArrayList of the attachments, so later changes to the caller's collection
        // do not affect which files are loaded.
        this.attaches = new ArrayList<>(attaches);
        this.mailId = mailId;
        this.privateFolderPath = privateFolderPath;
        this.publicFolderPath = publicFolderPath;
    }

    @Override
    public void access(AccessHandler handler) throws AccessibilityException {
        super.access(handler);
        getDataManagerOrThrow().loadAttachments(handler, attaches, null, mailId, new File(privateFolderPath), null, this);
        // This runs as soon as loadAttachments returns; the copying goes on from the load
        // callback.
        onEventComplete();
    }

    public abstract void onSuccessComplete(@NonNull T target, String path, Map<String, File> fileMap);

    @NonNull
    @Override
    protected DataManager.LoadAttachCallback getCallHandler(@NonNull final T target) {
        return new DataManager.LoadAttachCallback() {
            @Override
            public void onLoaded(Map<String, File> attaches) {
                // The entries are copied into a new list, which copy removes from as it goes, so
                // the loaded map itself stays as it is. The LinkedHashMap keeps the copied files
                // in the order they were copied.
                copy(CommonDataManager.from(target.getContext()), new ArrayList<>(attaches.entrySet()), new LinkedHashMap<String, File>());
            }

            @Override
            public void onMailDeleted() {
                // A message deleted before its files load is reported with the same message as a
                // failed load.
                onError();
            }

            @Override
            public void onError() {
                ErrorReporter.from(target.getContext()).error()
                        .withMessage(target.getString(R.string.error_file_loading, publicFolderPath)).show();
            }
        };
    }

    /**
     * Copies the first of the files left, then the rest; the copies made so far are in copied.
     */
    private void copy(final CommonDataManager dataManager, final ArrayList<Map.Entry<String, File>> left,
                      final Map<String, File> copied) {
        // Once the owner is gone, the chain stops quietly, with neither a success call nor an
        // error.
        final T target = getOwner();
        if (target == null) {
            return;
        }
        if (left.isEmpty()) {
            onSuccessComplete(target, publicFolderPath, copied);
            return;
        }
        // Takes the head of the list; for files a, b and c, the steps are [a,b,c], then [b,c],
        // then [c], then [], and the last step calls onSuccessComplete with all three.
        final Map.Entry<String, File> next = left.remove(0);
        // The copy keeps the file's name but goes into the public folder.
        dataManager.copyFile(new File(publicFolderPath, next.getValue().getName()), next.getValue(),
                new DataManager.Callback<DataManager.CopyFileCallback>() {
                    @Override
                    public void handle(DataManager.CallbackInvoker<DataManager.CopyFileCallback> invoker) {
                        invoker.invoke(new DataManager.CopyFileCallback() {
                            @Override
                            public void onCopied(File file) {
                                copied.put(next.getKey(), file);
                                // The next copy starts only from this callback, so the copies run
                                // one at a time in list order.
                                copy(dataManager, left, copied);
                            }

                            @Override
                            public void onError() {
                                T owner = getOwner();
                                if (owner != null) {
                                    // A failed copy ends the chain. For example, if b fails among
                                    // a, b and c, then c is never copied and onSuccessComplete is
                                    // not called, even though a was copied.
                                    getCallHandler(owner).onError();
                                }
                            }
                        });
                    }
                });
    }
}
