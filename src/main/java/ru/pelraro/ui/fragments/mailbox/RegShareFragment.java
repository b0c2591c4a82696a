package ru.pelraro.ui.fragments.mailbox;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import park.exchange.client.app.R;

import ru.pelraro.ui.InviteContactsActivity;

/**
 * Offers a newly registered user to tell friends about the new address: share opens the chooser of
 * the contacts to invite. Either answer closes it and tells the host.
 */
public class RegShareFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reg_share_fragment, container, false);
        view.findViewById(R.id.reg_share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), InviteContactsActivity.class));
                close().onRegShareDone();
            }
        });
        view.findViewById(R.id.reg_share_skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close().onRegShareCancelled();
            }
        });
        return view;
    }

    private RegShareListener close() {
        RegShareListener listener = (RegShareListener) getActivity();
        getFragmentManager().beginTransaction().remove(this).commitNowAllowingStateLoss();
        return listener;
    }

    /**
     * The host of the offer.
     */
    public interface RegShareListener {
        void onRegShareDone();

        void onRegShareDismissed();

        void onRegShareCancelled();

        /**
         * Closes the offer and shows the screen's current step.
         */
        void hideRegShareFragment();
    }
}
