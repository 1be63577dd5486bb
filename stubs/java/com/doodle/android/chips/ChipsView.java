// Stand-in for the android-material-chips view (com.doodle.android.chips), which no registry here serves: recipients typed and shown as chips.
package com.doodle.android.chips;

import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.doodle.android.chips.model.Contact;
import com.doodle.android.chips.views.ChipsEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of chips followed by a text field. Text typed and confirmed (Enter, a space or a comma)
 * becomes a chip; Delete in an empty field, or a tap on a chip, removes it.
 */
public class ChipsView extends LinearLayout {
    public interface ChipsListener {
        void onChipAdded(Chip chip);

        void onChipDeleted(Chip chip);

        void onTextChanged(CharSequence text);
    }

    public class Chip {
        private final Contact contact;
        final TextView view;

        Chip(String label, Contact contact) {
            this.contact = contact;
            view = new TextView(getContext());
            view.setText(label);
            view.setPadding(16, 8, 16, 8);
            view.setOnClickListener(v -> delete(this));
        }

        public Contact getContact() {
            return contact;
        }
    }

    private final List<Chip> chips = new ArrayList<>();
    private final LinearLayout chipsLayout;
    private final ChipsEditText editText;
    private ChipsListener listener;

    public ChipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        chipsLayout = new LinearLayout(context);
        addView(chipsLayout);
        editText = new ChipsEditText(context);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (text.endsWith(" ") || text.endsWith(",")) {
                    addTyped(text.substring(0, text.length() - 1));
                } else if (listener != null) {
                    listener.onTextChanged(s);
                }
            }
        });
        editText.setOnEditorActionListener((v, actionId, event) -> {
            addTyped(editText.getText().toString());
            return true;
        });
        editText.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                    && editText.length() == 0 && !chips.isEmpty()) {
                delete(chips.get(chips.size() - 1));
                return true;
            }
            return false;
        });
    }

    private void addTyped(String text) {
        String name = text.trim();
        editText.setText("");
        if (!name.isEmpty()) {
            addChip(name, null, new Contact(null, null, name, name, null));
        }
    }

    public void setChipsListener(ChipsListener listener) {
        this.listener = listener;
    }

    public void setOnKeyboardCloseListener(ChipsEditText.OnKeyboardCloseListener listener) {
        editText.setOnKeyboardCloseListener(listener);
    }

    /**
     * In this stub the avatar argument is ignored and a chip is only a text label, unlike the
     * chips library, which shows the avatar picture on the chip.
     */
    public void addChip(String label, Uri avatar, Contact contact) {
        Chip chip = new Chip(label, contact);
        chips.add(chip);
        chipsLayout.addView(chip.view);
        editText.setText("");
        if (listener != null) {
            listener.onChipAdded(chip);
        }
    }

    /** Removes the chips of this contact without telling the listener. */
    public void removeChipBy(Contact contact) {
        for (Chip chip : new ArrayList<>(chips)) {
            if (chip.contact == contact) {
                chips.remove(chip);
                chipsLayout.removeView(chip.view);
            }
        }
    }

    private void delete(Chip chip) {
        if (chips.remove(chip)) {
            chipsLayout.removeView(chip.view);
            if (listener != null) {
                listener.onChipDeleted(chip);
            }
        }
    }
}
