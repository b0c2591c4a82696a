/*
 * Binds each mailbox profile's row with its login, first and last name, and avatar. The names are
 * not part of the profile: each getView reads them from the system account's user data, keyed by
 * the login and a fixed account type, so edits show on the next refresh. The avatar loader also
 * receives the first name. The click handlers capture the row's profile and the names read at bind
 * time and pass them to the listener.
 */
package ru.pelraro.ui.fragments.settings;

import android.accounts.Account;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.MailApplication;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.imageloader.ImageLoaderRepository;
import ru.pelraro.utils.Locator;

/**
 * The accounts with their avatar, first and last name (from the accounts' user data, read anew on
 * each refresh) and login; tapping the avatar or a name asks the listener to change it.
 */
public class AccountListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Held as given, not copied, so changes to it show after notifyDataSetChanged.
     */
    private final List<MailboxProfile> profiles;
    /**
     * Must be set before any row is tapped, since the click handlers call it directly.
     */
    private ProfileActionListener listener;

    public AccountListAdapter(Context context, List<MailboxProfile> profiles) {
        this.context = context;
        this.profiles = profiles;
    }

    public void setProfileActionListener(ProfileActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public MailboxProfile getItem(int position) {
        return profiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not stay stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row. Its click listeners are replaced below, so a reused row never
        // calls back with an older profile.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.account_avatar_name_item, parent, false);
        final MailboxProfile profile = getItem(position);
        AccountManagerWrapper accounts = MailApplication.from(context).getAccountManagerWrapper();
        // The account is identified by the login and the fixed type "park.exchange.client.app".
        // Either user-data value may be null, and the name field then shows empty.
        Account account = new Account(profile.getLogin(), "park.exchange.client.app");
        final String firstName = accounts.getUserData(account, "account_key_first_name");
        final String lastName = accounts.getUserData(account, "account_key_last_name");
        ((TextView) view.findViewById(R.id.account_email)).setText(profile.getLogin());
        TextView firstNameView = (TextView) view.findViewById(R.id.first_name);
        firstNameView.setText(firstName);
        TextView lastNameView = (TextView) view.findViewById(R.id.last_name);
        lastNameView.setText(lastName);
        ImageView avatarView = (ImageView) view.findViewById(R.id.account_avatar);
        Locator.from(context).locate(ImageLoaderRepository.class).getAvatar(profile.getLogin()).loadAvatar(avatarView, firstName, context);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChangeAvatar(profile);
            }
        });
        firstNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the name as it was read at bind time, so the change starts from the value
                // that was shown.
                listener.onChangeFirstName(profile, firstName);
            }
        });
        lastNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChangeLastName(profile, lastName);
            }
        });
        return view;
    }

    public interface ProfileActionListener {
        void onChangeAvatar(MailboxProfile mailboxProfile);

        void onChangeFirstName(MailboxProfile mailboxProfile, String firstName);

        void onChangeLastName(MailboxProfile mailboxProfile, String lastName);
    }
}
