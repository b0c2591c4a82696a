package ru.pelraro.auth;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import park.exchange.client.app.R;

/**
 * Shows the logins the sign-in screen suggests; hidden while there are none.
 */
public class LoginSuggestFragment extends Fragment {
    private TextView suggestionsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_suggest_fragment, container, false);
        suggestionsView = (TextView) view.findViewById(R.id.login_suggestions);
        return view;
    }

    void showSuggestions(List<String> suggestions) {
        suggestionsView.setText(TextUtils.join("\n", suggestions));
        getView().setVisibility(suggestions.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Where the suggestions come from.
     */
    public interface LoginSuggestSettings {
        List<String> getSuggestions();
    }

    /**
     * The host that holds the current suggestion settings.
     */
    public interface LoginSuggestResultListener {
        @NonNull
        LoginSuggestSettings getLoginSuggestSettings();
    }

    /**
     * The host that names the app and the screen the suggestions are shown for.
     */
    public interface LoginSuggestErrorListener {
        String getAppId();

        String getScreenName();
    }
}
