/*
 * Holds four access processors for its activity and moves them between activity instances. On
 * first creation the field initializers make new processors; after a process restart onCreate
 * swaps in the saved ones. Because the fragment is retained, only onAttach and onDetach run on a
 * configuration change, and setHost is what rehooks the same processors to the new activity or
 * unhooks them. Resume and the folder-login result are forwarded to the processors.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pelraro.logic.content.AccessibilityExceptionProcessor;
import ru.pelraro.logic.content.AuthAccessProcessor;
import ru.pelraro.logic.content.FolderAccessProcessor;
import ru.pelraro.logic.content.FolderResolveProcessor;

/**
 * The headless fragment of a BaseMailActivity. It keeps the activity's access processors across
 * recreation (retained, and saved with the state), hosts them on the activity it is attached to,
 * and owns the events the activity runs for itself.
 */
public class AccessFragment extends Fragment {
    /**
     * Fresh processors for a first creation; onCreate replaces them when saved state exists.
     */
    private AuthAccessProcessor authAccessProcessor = new AuthAccessProcessor();
    private AccessibilityExceptionProcessor accessibilityExceptionProcessor = new AccessibilityExceptionProcessor();
    private FolderResolveProcessor folderResolveProcessor = new FolderResolveProcessor();
    private FolderAccessProcessor folderAccessProcessor = new FolderAccessProcessor();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setHost((BaseMailActivity) context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment skips onCreate on configuration changes, so restoring from the
        // bundle only happens after the state was lost.
        setRetainInstance(true);
        if (savedInstanceState != null) {
            // The keys must match those written in onSaveInstanceState.
            authAccessProcessor = (AuthAccessProcessor) savedInstanceState.getSerializable("auth");
            accessibilityExceptionProcessor = (AccessibilityExceptionProcessor) savedInstanceState.getSerializable("accessibility");
            folderResolveProcessor = (FolderResolveProcessor) savedInstanceState.getSerializable("folder");
            folderAccessProcessor = (FolderAccessProcessor) savedInstanceState.getSerializable("folder_access");
            // onAttach runs before onCreate and hooked the processors that have just been
            // replaced, so the restored ones are hooked here.
            setHost((BaseMailActivity) getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each processor hears of the resume, in this fixed order.
        authAccessProcessor.onHostResumed();
        accessibilityExceptionProcessor.onHostResumed();
        folderResolveProcessor.onHostResumed();
        folderAccessProcessor.onHostResumed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("auth", authAccessProcessor);
        outState.putSerializable("accessibility", accessibilityExceptionProcessor);
        outState.putSerializable("folder", folderResolveProcessor);
        outState.putSerializable("folder_access", folderAccessProcessor);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unhooking keeps the processors from holding the old activity until the next onAttach.
        setHost(null);
    }

    private void setHost(BaseMailActivity activity) {
        authAccessProcessor.setHost(activity);
        accessibilityExceptionProcessor.setHost(activity);
        folderResolveProcessor.setHost(activity);
        folderAccessProcessor.setHost(activity);
    }

    public AuthAccessProcessor getAuthAccessProcessor() {
        return authAccessProcessor;
    }

    public AccessibilityExceptionProcessor getAccessibilityExceptionProcessor() {
        return accessibilityExceptionProcessor;
    }

    public FolderResolveProcessor getFolderResolveProcessor() {
        return folderResolveProcessor;
    }

    public FolderAccessProcessor getFolderAccessProcessor() {
        return folderAccessProcessor;
    }

    /**
     * The folder password dialog's answer goes to the folder access processor.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored here; the processor gets only whether the result was
        // RESULT_OK.
        if (RequestCode.from(requestCode) == RequestCode.FOLDER_LOGIN) {
            folderAccessProcessor.onFolderLoginResult(resultCode == Activity.RESULT_OK);
        }
    }
}
