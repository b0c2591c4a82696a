package ru.pelraro.ui.fragments.mailbox.newmail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The recipients' header of the new mail form: To, then one combined Cc/Bcc field that opens into
 * separate Cc and Bcc fields when its input takes the focus or when it has to show their content.
 */
public class NewMailHeaderView extends LinearLayout {
    private int toFieldId;
    private int copyFieldId;
    private int blindCopyFieldId;
    private int copyBlindCopyFieldId;
    private int dividerId;
    private boolean ccBccVisible;

    public NewMailHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setToFieldId(int id) {
        toFieldId = id;
    }

    public void setCopyFieldId(int id) {
        copyFieldId = id;
    }

    public void setBlindCopyFieldId(int id) {
        blindCopyFieldId = id;
    }

    public void setCopyBlindCopyFieldId(int id) {
        copyBlindCopyFieldId = id;
    }

    public void setDividerId(int id) {
        dividerId = id;
    }

    /**
     * Shows the combined field; its input taking the focus (a tap, or Next from To) opens Cc and
     * Bcc with Cc focused.
     */
    public void setup() {
        ((CompoundLetterView) findViewById(copyBlindCopyFieldId)).setInputFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setCcBccVisible(true);
                    findViewById(copyFieldId).requestFocus();
                }
            }
        });
        findViewById(copyFieldId).setNextFocusDownId(blindCopyFieldId);
        setCcBccVisible(ccBccVisible);
    }

    public boolean isCcBccVisible() {
        return ccBccVisible;
    }

    public void setCcBccVisible(boolean visible) {
        ccBccVisible = visible;
        findViewById(copyFieldId).setVisibility(visible ? VISIBLE : GONE);
        findViewById(blindCopyFieldId).setVisibility(visible ? VISIBLE : GONE);
        findViewById(dividerId).setVisibility(visible ? VISIBLE : GONE);
        findViewById(copyBlindCopyFieldId).setVisibility(visible ? GONE : VISIBLE);
        findViewById(toFieldId).setNextFocusDownId(visible ? copyFieldId : copyBlindCopyFieldId);
    }
}
