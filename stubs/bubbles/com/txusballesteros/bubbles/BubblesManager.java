// Stand-in for the bubbles library (not served): shows the trash window it is given as an overlay window, hidden until used, and takes it off again.
package com.txusballesteros.bubbles;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Inflates the builder's trash layout into a hidden, untouchable overlay window at the bottom
 * centre on initialize, and removes it on recycle; unlike the library, this stub holds no bubbles
 * and binds no service.
 */
public class BubblesManager {
    private final Context context;
    private final WindowManager windowManager;
    private final int trashLayout;
    private FrameLayout trash;

    private BubblesManager(Context context, int trashLayout) {
        this.context = context;
        this.trashLayout = trashLayout;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /** Adds the trash window, hidden. */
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

    /** Takes the trash off the screen. */
    public void recycle() {
        if (trash != null) {
            windowManager.removeView(trash);
            trash = null;
        }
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
