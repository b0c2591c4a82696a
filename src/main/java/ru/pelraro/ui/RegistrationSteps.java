/*
 * Builds the chain permission step, phone step, then StubFactory, each step a serializable
 * FragmentFactory naming its fragment, title and successor. first starts the chain at the
 * permission step while READ_PHONE_STATE is not granted, else at the next step that should be
 * shown.
 */
package ru.pelraro.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import park.exchange.client.app.R;

import ru.pelraro.logic.content.Permission;
import ru.pelraro.ui.fragments.PhonePermissionFragment;
import ru.pelraro.ui.registration.RegistrationPhoneFragment;

/**
 * The phone steps of a registration: the phone permission while it is not granted, then the phone
 * number and its code.
 */
public final class RegistrationSteps {
    /**
     * Only static members; no instances.
     */
    private RegistrationSteps() {
    }

    public static FragmentFactory first(Context context) {
        FragmentFactory permission = new PhonePermissionFactory();
        // With the permission granted, resolving skips to PhoneFactory, which is always shown.
        return permission.shouldBeShown(context) ? permission : permission.resolveNextFragmentFactory(context);
    }

    private static class PhonePermissionFactory extends FragmentFactory {
        /**
         * The factory rides in its fragment's arguments, so it must serialize.
         */
        private static final long serialVersionUID = 6129438815031178207L;

        @Override
        protected Fragment createFragment() {
            return PhonePermissionFragment.newInstance();
        }

        @NonNull
        @Override
        FragmentFactory getNextFragmentFactory() {
            // A new instance each call; the factories hold no state.
            return new PhoneFactory();
        }

        @Override
        public int getScreenTitleRes() {
            return R.string.permission_activity_title;
        }

        @Override
        public boolean isAddAccountShown() {
            return false;
        }

        @Override
        public boolean shouldBeShown(Context context) {
            return !Permission.READ_PHONE_STATE.isGranted(context);
        }
    }

    private static class PhoneFactory extends FragmentFactory {
        private static final long serialVersionUID = -3054877296480316170L;

        @Override
        protected Fragment createFragment() {
            return new RegistrationPhoneFragment();
        }

        @NonNull
        @Override
        FragmentFactory getNextFragmentFactory() {
            // StubFactory ends the chain; its successor is itself.
            return new StubFactory();
        }

        @Override
        public int getScreenTitleRes() {
            return R.string.registration_phone_title;
        }

        @Override
        public boolean isAddAccountShown() {
            return false;
        }

        @Override
        public boolean shouldBeShown(Context context) {
            // Always shown, so a resolve from the permission step stops here.
            return true;
        }
    }
}
