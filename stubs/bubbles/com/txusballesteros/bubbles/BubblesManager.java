// Stand-in for the bubbles library (not served): adds, moves and removes bubble views as overlay windows, with a trash window to drop them on.
package com.txusballesteros.bubbles;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class BubblesManager {
    private final Context context;
    private final WindowManager windowManager;
    private final int trashLayout;
    private final List<BubbleLayout> bubbles = new ArrayList<>();
    private FrameLayout trash;

    private BubblesManager(Context context, int trashLayout) {
        this.context = context;
        this.trashLayout = trashLayout;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /** Adds the trash window, hidden until a bubble is dragged. */
    public void initialize() {
        if (trash != null || trashLayout == 0) {
            return;
        }
        trash = new FrameLayout(context);
        LayoutInflater.from(context).inflate(trashLayout, trash, true);
        trash.setVisibility(View.GONE);
        WindowManager.LayoutParams params = windowParams();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        windowManager.addView(trash, params);
    }

    /** Takes every bubble and the trash off the screen. */
    public void recycle() {
        for (BubbleLayout bubble : bubbles) {
            windowManager.removeView(bubble);
        }
        bubbles.clear();
        if (trash != null) {
            windowManager.removeView(trash);
            trash = null;
        }
    }

    /** Shows the bubble with its top left corner at (x, y) on the screen. */
    public void addBubble(BubbleLayout bubble, int x, int y) {
        WindowManager.LayoutParams params = windowParams();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = x;
        params.y = y;
        bubble.setManager(this, params);
        windowManager.addView(bubble, params);
        bubbles.add(bubble);
    }

    public void removeBubble(BubbleLayout bubble) {
        if (bubbles.remove(bubble)) {
            windowManager.removeView(bubble);
            bubble.notifyRemoved();
        }
    }

    void moveBubble(BubbleLayout bubble, WindowManager.LayoutParams params) {
        windowManager.updateViewLayout(bubble, params);
        if (trash != null) {
            trash.setVisibility(View.VISIBLE);
            trash.setAlpha(isOverTrash(bubble) ? 1f : 0.5f);
        }
    }

    /** A bubble let go over the trash is removed. */
    void dropBubble(BubbleLayout bubble) {
        boolean overTrash = isOverTrash(bubble);
        if (trash != null) {
            trash.setVisibility(View.GONE);
        }
        if (overTrash) {
            removeBubble(bubble);
        }
    }

    private boolean isOverTrash(BubbleLayout bubble) {
        if (trash == null || trash.getVisibility() != View.VISIBLE || trash.getWidth() == 0) {
            return false;
        }
        int[] at = new int[2];
        trash.getLocationOnScreen(at);
        Rect trashRect = new Rect(at[0], at[1], at[0] + trash.getWidth(), at[1] + trash.getHeight());
        bubble.getLocationOnScreen(at);
        return trashRect.contains(at[0] + bubble.getWidth() / 2, at[1] + bubble.getHeight() / 2);
    }

    private static WindowManager.LayoutParams windowParams() {
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        return new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    }

    public static class Builder {
        private final Context context;
        private int trashLayout;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTrashLayout(int trashLayout) {
            this.trashLayout = trashLayout;
            return this;
        }

        public BubblesManager build() {
            return new BubblesManager(context, trashLayout);
        }
    }
}
