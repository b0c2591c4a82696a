package ru.pelraro.ui.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The main screen's container: its panes, the mail list and the message over it, are stacked in
 * it, the one in front drawn last.
 */
public class RelativeLayoutPosition extends RelativeLayout {

    public RelativeLayoutPosition(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
