// Stand-in for the material scroll bar (com.turingtechnologies.materialscrollbar), which no registry here serves: a draggable bar that names the letter under it.
package com.turingtechnologies.materialscrollbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** A bar beside a RecyclerView: its handle follows the list, and dragging it scrolls the list. */
public class DragScrollBar extends View {
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecyclerView recyclerView;
    private AlphabetIndicator indicator;
    private Character letter;

    public DragScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        handlePaint.setColor(0xFF888888);
    }

    public void setRecyclerView(RecyclerView view) {
        recyclerView = view;
        view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                invalidate();
            }
        });
    }

    public void setHandleColourRes(int colourRes) {
        handlePaint.setColor(ContextCompat.getColor(getContext(), colourRes));
        invalidate();
    }

    public void setIndicator(AlphabetIndicator indicator, boolean addSpace) {
        // The addSpace argument is ignored in this stub, so no room is made beside the list for
        // the indicator as the library does.
        this.indicator = indicator;
    }

    private float fraction() {
        if (recyclerView == null) {
            return 0;
        }
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        return range <= 0 ? 0 : recyclerView.computeVerticalScrollOffset() / (float) range;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float handle = getHeight() / 8f;
        float top = fraction() * (getHeight() - handle);
        canvas.drawRect(0, top, getWidth(), top + handle, handlePaint);
        if (letter != null && indicator != null) {
            canvas.drawText(letter.toString(), -8, top + handle, indicator.paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return false;
        }
        int count = recyclerView.getAdapter().getItemCount();
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || count == 0) {
            letter = null;
        } else {
            float f = Math.max(0, Math.min(1, event.getY() / getHeight()));
            int position = Math.min(count - 1, (int) (f * count));
            recyclerView.scrollToPosition(position);
            if (recyclerView.getAdapter() instanceof INameableAdapter) {
                letter = ((INameableAdapter) recyclerView.getAdapter()).getCharacterForElement(position);
            }
        }
        invalidate();
        return true;
    }
}
