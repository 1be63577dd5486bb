// Stand-in for the material scroll bar (com.turingtechnologies.materialscrollbar), which no registry here serves: a draggable bar that names the letter under it.
package com.turingtechnologies.materialscrollbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

/** How the letter beside the handle is drawn while dragging. */
public class AlphabetIndicator {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AlphabetIndicator(Context context) {
        paint.setColor(Color.BLACK);
        paint.setTextSize(48 * context.getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.RIGHT);
    }
}
