package ru.pelraro.ui.fragments.mailbox;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import park.exchange.client.app.R;

/**
 * Offers a newly registered user to tell friends about the new address. Either answer closes it
 * and tells the host.
 */
public class RegShareFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reg_share_fragment, container, false);
        view.findViewById(R.id.reg_share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, getString(R.string.reg_share_text));
                startActivity(Intent.createChooser(share, getString(R.string.reg_share_title)));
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
