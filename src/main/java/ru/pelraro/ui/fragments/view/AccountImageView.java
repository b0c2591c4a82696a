package ru.pelraro.ui.fragments.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An account's avatar in the drawer's carousel of accounts.
 */
public class AccountImageView extends AppCompatImageView {

    public AccountImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
