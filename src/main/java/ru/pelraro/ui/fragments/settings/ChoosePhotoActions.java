/*
 * Lists the ways a photo can be picked, each pairing a label resource with a GetPhotoAction and
 * the permissions it needs, as items for ActionListDialog. takePhoto checks any listed permissions
 * before running the action. getActions chooses which entries a dialog offers.
 */
package ru.pelraro.ui.fragments.settings;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import park.exchange.client.app.R;

import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.PermissionAccess;
import ru.pelraro.ui.dialogs.ActionListDialog;

public enum ChoosePhotoActions implements ActionListDialog.ActionItem
{
    CAMERA(R.string.mapp_from_camera, new GetPhotoFromCamera(false)),
    /**
     * Has the same label as CAMERA and differs only in the flag passed to GetPhotoFromCamera;
     * getActions never returns both together.
     */
    FRONT_CAMERA(R.string.mapp_from_camera, new GetPhotoFromCamera(true)),
    /**
     * The only entry that declares a permission.
     */
    GALLERY(R.string.mapp_from_gallery, new GetPhotoFromGallery(), Permission.WRITE_EXTERNAL_STORAGE),
    OTHER_APP(R.string.mapp_attach_select_from_another_app, new GetPhotoFromAnotherApp());

    int resId;
    final GetPhotoAction mGetPhotoAction;
    /**
     * Built from the varargs; for entries that declare none it is empty, and takePhoto then skips
     * the permission check.
     */
    final List<Permission> mPermissions;

    ChoosePhotoActions(int resId, GetPhotoAction getPhotoAction, Permission ... permissions)
    {
        this.resId = resId;
        mGetPhotoAction = getPhotoAction;
        mPermissions = new ArrayList<Permission>(Arrays.asList(permissions));
    }

    @Override
    public int getIconResId()
    {
        return 0;
    }

    @Override
    public String getTag(Context context)
    {
        return null;
    }

    @Override
    public String toString(Context context)
    {
        return context.getResources().getString(resId);
    }

    @Override
    public int getId()
    {
        // The ordinal serves as the item id, so reordering the constants changes every id after
        // the moved one.
        return ordinal();
    }

    /**
     * If the permission check throws PermissionException, the photo action is not started.
     */
    public void takePhoto(Fragment fragment, FileAttachmentCallback callback) throws PermissionAccess.PermissionException
    {
        if(!mPermissions.isEmpty())
        {
            new PermissionAccess(fragment.getActivity(), mPermissions).checkPermissions();
        }
        mGetPhotoAction.getPhoto(fragment, callback);
    }

    /**
     * showFrontCamera takes precedence. With both flags true the list is FRONT_CAMERA, GALLERY,
     * OTHER_APP; with both false only GALLERY and OTHER_APP remain.
     */
    public static ChoosePhotoActions[] getActions(boolean showCameraEntry, boolean showFrontCamera)
    {
        if(showFrontCamera)
        {
            return new ChoosePhotoActions[] { FRONT_CAMERA, GALLERY, OTHER_APP };
        }
        else if(showCameraEntry)
        {
            return new ChoosePhotoActions[] { CAMERA, GALLERY, OTHER_APP };
        }
        else
        {
            return new ChoosePhotoActions[]{ GALLERY, OTHER_APP };
        }
    }
}
