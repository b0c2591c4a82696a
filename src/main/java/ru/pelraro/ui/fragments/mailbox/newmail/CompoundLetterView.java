package ru.pelraro.ui.fragments.mailbox.newmail;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.utils.recipients.EmailToken;
import ru.pelraro.utils.recipients.EmailTokenizer;
import ru.pelraro.view.letterview.EditableLetterView;

/**
 * A recipient (or sender) field: the address chips with their input, and a button that picks an
 * address from the address book. The layout's android:hint is the input's hint. What the field
 * holds is its chips plus the text still typed in the input.
 */
public class CompoundLetterView extends LinearLayout {

    /**
     * The field's input took the focus.
     */
    public interface OnActivatedListener {
        void onActivated(@NonNull CompoundLetterView view);
    }

    /**
     * The address book button was tapped.
     */
    public interface OnAddressAddListener {
        void onAddressAdd();
    }

    private final EditableLetterView letterView;
    private final ImageButton addButton;
    private final TextView addLabel;
    private OnActivatedListener activatedListener;
    private View.OnFocusChangeListener inputFocusChangeListener;
    private FromFieldListener fromFieldListener;

    public CompoundLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        letterView = new EditableLetterView(context);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
        letterView.getInputView().setHint(a.getText(0));
        a.recycle();
        addView(letterView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addButton = new ImageButton(context);
        addButton.setImageResource(R.drawable.ic_address_book);
        addButton.setBackground(null);
        addButton.setContentDescription(context.getString(R.string.add_from_address_book));
        addView(addButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addLabel = new TextView(context);
        addLabel.setText(R.string.address_book);
        addView(addLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        letterView.setInputFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && activatedListener != null) {
                    activatedListener.onActivated(CompoundLetterView.this);
                }
                if (hasFocus && fromFieldListener != null) {
                    fromFieldListener.onFieldEntered();
                }
                if (inputFocusChangeListener != null) {
                    inputFocusChangeListener.onFocusChange(v, hasFocus);
                }
            }
        });
    }

    /**
     * The suggestions the input offers while typing; null offers none.
     */
    public void setAdapter(ListAdapter adapter) {
        letterView.getInputView().setAdapter((ListAdapter & Filterable) adapter);
    }

    public void setOnAddressAddListener(final OnAddressAddListener listener) {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAddressAdd();
            }
        });
    }

    public void setOnContentChangedListener(EditableLetterView.OnContentChangedListener listener) {
        letterView.setOnContentChangedListener(listener);
    }

    public void setOnEmptyInputListener(EditableLetterView.OnEmptyInputListener listener) {
        letterView.setOnEmptyInputListener(listener);
    }

    /**
     * The listener gets this whole field, whose next-focus-down id names the next one.
     */
    public void setOnFocusNextListener(final EditableLetterView.OnFocusNextListener listener) {
        letterView.setOnFocusNextListener(new EditableLetterView.OnFocusNextListener() {
            @Override
            public void onFocusNext(View view) {
                listener.onFocusNext(CompoundLetterView.this);
            }
        });
    }

    public void setOnActivatedListener(OnActivatedListener listener) {
        activatedListener = listener;
    }

    /**
     * Told when the input gains or loses the focus.
     */
    public void setInputFocusChangeListener(View.OnFocusChangeListener listener) {
        inputFocusChangeListener = listener;
    }

    public void setFromFieldListener(FromFieldListener listener) {
        fromFieldListener = listener;
    }

    /**
     * The unfocused field hides its address book button; a new field is in the focused state.
     */
    public void setFocusedState(boolean focused) {
        addButton.setVisibility(focused ? VISIBLE : GONE);
        addLabel.setVisibility(addButton.getVisibility());
    }

    public void addRecipient(RecipientChip recipient) {
        letterView.addToken(recipient.toToken());
    }

    /**
     * Replaces the chip of oldEmail with one of newEmail; without such a chip nothing changes.
     */
    public void replaceAddress(String oldEmail, String newEmail) {
        List<EmailToken> chips = letterView.getChipTokens();
        for (int i = 0; i < chips.size(); i++) {
            if (chips.get(i).getEmail().equalsIgnoreCase(oldEmail)) {
                letterView.removeToken(i);
                letterView.addToken(new EmailToken(null, newEmail));
                return;
            }
        }
    }

    public int getItemsCount() {
        return letterView.getChipTokens().size();
    }

    public String getInputText() {
        return letterView.getInputText();
    }

    public AutoCompleteTextView getInputView() {
        return letterView.getInputView();
    }

    /**
     * The watcher that turns typed text into chips; a caller that sets the text itself may take it
     * off meanwhile.
     */
    public TextWatcher getTextWatcher() {
        return letterView.getTextWatcher();
    }

    /**
     * Typed text in which no whole address can be read, e.g. a quote left open.
     */
    public boolean hasInvalidInput() {
        return !getInputText().isEmpty() && EmailTokenizer.tokenize(getInputText()).length == 0;
    }

    /**
     * The chips, then the addresses typed in the input.
     */
    public List<EmailToken> getTokens() {
        List<EmailToken> tokens = new ArrayList<>(letterView.getChipTokens());
        Collections.addAll(tokens, EmailTokenizer.tokenize(getInputText()));
        return tokens;
    }

    public ArrayList<String> getEmails() {
        ArrayList<String> emails = new ArrayList<>();
        for (EmailToken token : getTokens()) {
            emails.add(token.getEmail());
        }
        return emails;
    }

    /**
     * The recipients as one line, "Name" <address> or the bare address, separated by ", ".
     */
    public String getAddressesText() {
        return TextUtils.join(", ", getTokens());
    }

    /**
     * How far below this view's top the input sits.
     */
    public int getScrollOffset() {
        return letterView.getTop() + getInputView().getTop();
    }

    public void setDropDownHeight(int height) {
        getInputView().setDropDownHeight(height);
    }
}
