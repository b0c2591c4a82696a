package ru.pelraro.logic.content;

import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.logic.content.impl.CommonDataManager;

/**
 * What an access runs with: it checks what the access needs and routes the problem the access
 * throws to the host's processor for it.
 */
public class AccessHandler {
    private final FolderHost host;
    private final AccessCallBack callBack;

    public AccessHandler(FolderHost host, AccessCallBack callBack) {
        this.host = host;
        this.callBack = callBack;
    }

    /**
     * Throws when the mailbox has no profile, or its account is gone from the phone or marked
     * unauthorized.
     */
    public void checkAuthorization(ContentDataManager mailbox) throws AuthAccess.AuthAccessException {
        new AuthAccess(host.getContext(), mailbox).checkAuthorization();
    }

    /**
     * The folder the access works on turned out locked by a password; the access, a fragment's
     * event, decides what follows.
     */
    public void onFolderAccessDenied(MailBoxFolder folder) {
        ((FragmentAccessEvent<?, ?>) callBack).onFolderAccessDenied(callBack, folder);
    }

    /**
     * Runs the access. An auth problem goes to re-authorization (or to adding an account when the
     * login has no account on the phone), missing permissions go to the event, an unresolved folder
     * is named to the user, and any other problem closes the screen.
     */
    public void perform() {
        run(() -> callBack.access(this));
    }

    /**
     * The server has no folder of the id the access opens: the folder can't be resolved.
     */
    public void onFolderNotFound(long folderId) {
        run(() -> {
            throw new CannotResolveFolderException(folderId);
        });
    }

    /**
     * Runs a step of the access or of its answer; its problem goes where perform says.
     */
    private void run(Step step) {
        try {
            step.run();
        } catch (AuthAccess.AuthAccessException e) {
            String login = e.getLogin();
            host.getAuthAccessProcessor().onAuthAccessDenied(callBack,
                    login == null ? null : CommonDataManager.from(host.getContext()).getMailboxProfile(login));
        } catch (PermissionAccess.PermissionException e) {
            ((FragmentAccessEvent<?, ?>) callBack).onPermissionDenied(callBack, e.getPermissions());
        } catch (CannotResolveFolderException e) {
            host.getFolderResolveProcessor().onCannotResolveFolder(e.getFolderId());
        } catch (AccessibilityException e) {
            host.getAccessibilityExceptionProcessor().onAccessibilityException(callBack);
        }
    }

    private interface Step {
        void run() throws AccessibilityException;
    }
}
