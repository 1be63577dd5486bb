// Stand-in for the android-material-chips view (com.doodle.android.chips), which no registry here serves: recipients typed and shown as chips.
package com.doodle.android.chips.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.view.KeyEvent;

/** The text field of the chips view; tells its listener when Back closes the keyboard. */
public class ChipsEditText extends AppCompatEditText {
    public interface OnKeyboardCloseListener {
        boolean onKeyboardClose();
    }

    private OnKeyboardCloseListener keyboardCloseListener;

    public ChipsEditText(Context context) {
        super(context);
    }

    public void setOnKeyboardCloseListener(OnKeyboardCloseListener listener) {
        keyboardCloseListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && keyboardCloseListener != null && keyboardCloseListener.onKeyboardClose()) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
