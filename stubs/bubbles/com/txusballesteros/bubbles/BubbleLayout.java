// Stand-in for the bubbles library (not served): a bubble view that is dragged across the screen, tapped, or dropped on the trash.
package com.txusballesteros.bubbles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class BubbleLayout extends FrameLayout {
    public interface OnBubbleClickListener {
        void onBubbleClick(BubbleLayout bubble);
    }

    public interface OnBubbleRemoveListener {
        void onBubbleRemoved(BubbleLayout bubble);
    }

    private final int touchSlop;
    private BubblesManager manager;
    private WindowManager.LayoutParams params;
    private OnBubbleClickListener clickListener;
    private OnBubbleRemoveListener removeListener;
    private int startX;
    private int startY;
    private float downX;
    private float downY;
    private boolean moved;

    public BubbleLayout(Context context) {
        this(context, null);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnBubbleClickListener(OnBubbleClickListener listener) {
        clickListener = listener;
    }

    public void setOnBubbleRemoveListener(OnBubbleRemoveListener listener) {
        removeListener = listener;
    }

    void setManager(BubblesManager manager, WindowManager.LayoutParams params) {
        this.manager = manager;
        this.params = params;
    }

    void notifyRemoved() {
        if (removeListener != null) {
            removeListener.onBubbleRemoved(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The bubble as a whole is dragged and tapped, not its children.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (manager == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = params.x;
                startY = params.y;
                downX = event.getRawX();
                downY = event.getRawY();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                moved |= Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop;
                if (moved) {
                    params.x = startX + Math.round(dx);
                    params.y = startY + Math.round(dy);
                    manager.moveBubble(this, params);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (moved) {
                    manager.dropBubble(this);
                } else if (clickListener != null) {
                    clickListener.onBubbleClick(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                manager.dropBubble(this);
                break;
        }
        return true;
    }
}
