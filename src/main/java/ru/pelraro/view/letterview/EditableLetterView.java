/*
 * Keeps recipient tokens in a list and one chip view for each in the same order, with the input
 * after them. commitInput passes typed text to EmailTokenizer, addToken turns each result into a
 * chip, and then the input is cleared; removeToken drops a token and its chip together. Each add
 * or remove calls the content listener. onMeasure and onLayout walk the children with the same
 * wrap rule.
 */
package ru.pelraro.view.letterview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.utils.recipients.EmailToken;
import ru.pelraro.utils.recipients.EmailTokenizer;

/**
 * An address field: the recipients as chips in rows that wrap, then the input where more are typed.
 * A comma or semicolon, the keyboard's next action, a picked suggestion or leaving the input turns
 * the typed text into chips; delete in an empty input removes the last chip, a tap on a chip
 * removes it.
 */
public class EditableLetterView extends ViewGroup {

    /**
     * The chips were added or removed.
     */
    public interface OnContentChangedListener {
        void onContentChanged();
    }

    /**
     * The input holds no text (blanks aside) after a change.
     */
    public interface OnEmptyInputListener {
        void onEmptyInput();
    }

    /**
     * The keyboard's next action: the field is done and the next one may take the focus.
     */
    public interface OnFocusNextListener {
        void onFocusNext(View view);
    }

    /**
     * Parallel to the chip children: index i here is child i, which removeToken and the chip click
     * both rely on.
     */
    private final List<EmailToken> tokens = new ArrayList<>();
    private final AutoCompleteTextView input;
    /**
     * Four density-independent pixels converted to pixels, e.g. round(4 × 2.75) = 11 on a 2.75
     * density screen; it sets spacing, chip padding, corner radius and the input's minimum width.
     */
    private final int gap;
    private OnContentChangedListener contentChangedListener;
    private OnEmptyInputListener emptyInputListener;
    private OnFocusNextListener focusNextListener;
    private View.OnFocusChangeListener inputFocusChangeListener;

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // 0 stands for no character when the input is empty, so neither separator test can
            // pass.
            char last = s.length() > 0 ? s.charAt(s.length() - 1) : 0;
            // When a just-typed separator commits the text, the setText("") in commitInput has
            // already run this watcher again on the empty input and reported it, so this call
            // stops.
            if ((last == ',' || last == ';') && commitInput()) {
                return;
            }
            if (emptyInputListener != null && getInputText().isEmpty()) {
                emptyInputListener.onEmptyInput();
            }
        }
    };

    public EditableLetterView(Context context) {
        super(context);
        gap = Math.round(4 * getResources().getDisplayMetrics().density);
        input = new AutoCompleteTextView(context);
        input.setBackground(null);
        input.setSingleLine();
        input.setThreshold(1);
        // Twenty gaps, 80 dp; the input is never measured narrower than this, which decides when
        // it wraps in onMeasure.
        input.setMinWidth(20 * gap);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        input.addTextChangedListener(textWatcher);
        input.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                commitInput();
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                commitInput();
                if (focusNextListener != null) {
                    focusNextListener.onFocusNext(EditableLetterView.this);
                }
                // Returning true marks the action handled, so the keyboard's own next-focus step
                // does not also run; moving on is left to the listener.
                return true;
            }
        });
        input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Delete with the cursor at the very start removes the last chip. Only key-down
                // counts, so one press removes one chip; with no chips the key is left to the
                // input.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                        && input.getSelectionEnd() == 0 && !tokens.isEmpty()) {
                    removeToken(tokens.size() - 1);
                    return true;
                }
                return false;
            }
        });
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the input commits what was typed before the outside listener hears of
                // the focus change.
                if (!hasFocus) {
                    commitInput();
                }
                if (inputFocusChangeListener != null) {
                    inputFocusChangeListener.onFocusChange(v, hasFocus);
                }
            }
        });
        addView(input);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input.requestFocus();
            }
        });
        setFocusable(false);
    }

    public AutoCompleteTextView getInputView() {
        return input;
    }

    public TextWatcher getTextWatcher() {
        return textWatcher;
    }

    /**
     * The typed text, blanks trimmed.
     */
    public String getInputText() {
        return input.getText().toString().trim();
    }

    /**
     * Returns the live list, not a copy; changes made through it skip the chips and the listener.
     */
    public List<EmailToken> getChipTokens() {
        return tokens;
    }

    public void addToken(EmailToken token) {
        tokens.add(token);
        // Inserted just before the input, so chip order stays equal to token order.
        addView(createChip(token), getChildCount() - 1);
        notifyContentChanged();
    }

    public void removeToken(int index) {
        tokens.remove(index);
        // Works because chip i is child i; an index outside the list throws from List.remove
        // before any view is touched.
        removeViewAt(index);
        notifyContentChanged();
    }

    /**
     * Turns the typed text into chips and empties the input; text without a whole address stays.
     */
    public boolean commitInput() {
        EmailToken[] typed = EmailTokenizer.tokenize(input.getText().toString());
        if (typed.length == 0) {
            // Blank text, bare separators or an unclosed quote give no tokens, so the input is
            // left as it is and false is returned.
            return false;
        }
        for (EmailToken token : typed) {
            addToken(token);
        }
        input.setText("");
        return true;
    }

    public void setOnContentChangedListener(OnContentChangedListener listener) {
        contentChangedListener = listener;
    }

    public void setOnEmptyInputListener(OnEmptyInputListener listener) {
        emptyInputListener = listener;
    }

    public void setOnFocusNextListener(OnFocusNextListener listener) {
        focusNextListener = listener;
    }

    public void setInputFocusChangeListener(View.OnFocusChangeListener listener) {
        inputFocusChangeListener = listener;
    }

    private void notifyContentChanged() {
        if (contentChangedListener != null) {
            contentChangedListener.onContentChanged();
        }
    }

    private View createChip(EmailToken token) {
        TextView chip = new TextView(getContext());
        chip.setText(TextUtils.isEmpty(token.getName()) ? token.getEmail() : token.getName());
        chip.setSingleLine();
        chip.setEllipsize(TextUtils.TruncateAt.END);
        chip.setPadding(2 * gap, gap, 2 * gap, gap);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFE0E0E0);
        background.setCornerRadius(4 * gap);
        chip.setBackground(background);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeToken(indexOfChild(v));
            }
        });
        return chip;
    }

    /**
     * Chips go left to right and wrap to a new row when full; the input takes the rest of the last
     * row, or a row of its own when less than its minimum width is left.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
            // Wraps only when the row already holds a child, so a child wider than the row is
            // placed alone at x 0 rather than after an empty row.
            if (x > 0 && x + child.getMeasuredWidth() > width) {
                x = 0;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            if (child == input) {
                // Fills what is left of the row. E.g. width 300, gap 4, chips 120 and 100: x is
                // 228, so an 80-wide input does not fit, wraps and gets 300; after one chip, x 124
                // leaves it 176.
                child.measure(MeasureSpec.makeMeasureSpec(width - x, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
            }
            x += child.getMeasuredWidth() + gap;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        setMeasuredDimension(width, resolveSize(y + rowHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Uses the same wrap rule on the measured widths. The input was sized to end exactly
            // at the row width, so x plus its width equals width and it stays on the row chosen in
            // onMeasure.
            if (x > 0 && x + child.getMeasuredWidth() > width) {
                x = 0;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + gap;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
