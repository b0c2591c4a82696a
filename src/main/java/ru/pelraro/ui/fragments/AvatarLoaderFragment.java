package ru.pelraro.ui.fragments;

import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import park.exchange.client.app.R;

import ru.pelraro.logic.content.Permission;
import ru.pelraro.ui.FragmentFactory;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.fragments.mailbox.BaseMailFragment;

/**
 * A step of the welcome screen's chain whose host loads avatars. A permission step asks for its
 * permission; whatever the answer, the chain moves on to the next step.
 */
public class AvatarLoaderFragment extends BaseMailFragment {

    protected void requestPermissions(List<Permission> permissions, RequestCode requestCode) {
        String[] names = new String[permissions.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = permissions.get(i).getName();
        }
        requestPermissions(names, requestCode.id());
    }

    protected void onPermissionGranted() {
        showNextStep();
    }

    protected void onPermissionDenied() {
        showNextStep();
    }

    /**
     * Only the system settings can grant it now; the chain goes on without it.
     */
    protected void onPermissionCannotBeRequested(Permission permission) {
        showNextStep();
    }

    /**
     * Gives this step's place to the next one, with its title and create-account button.
     */
    private void showNextStep() {
        FragmentActivity activity = getActivity();
        FragmentFactory next = FragmentFactory.from(this).resolveNextFragmentFactory(activity);
        ((AppCompatActivity) activity).getSupportActionBar().setTitle(next.getScreenTitleRes());
        View createAccount = activity.findViewById(R.id.welcome_create_account_container);
        if (createAccount != null) {
            createAccount.setVisibility(next.isAddAccountShown() ? View.VISIBLE : View.GONE);
        }
        getFragmentManager().beginTransaction()
                .replace(getId(), next.createFragment(activity), getTag())
                .commitAllowingStateLoss();
    }

    /**
     * The host that shows avatars.
     */
    public interface AvatarCallback {
        void setDefaultAvatar(ImageView imageView, int width);

        void loadAvatar(ImageView imageView, String login, int sizeInPx);
    }
}
