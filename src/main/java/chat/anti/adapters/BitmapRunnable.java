/*
 * Runnable that puts a bitmap on an image view when run, and does nothing unless both fields were
 * set beforehand.
 */
package chat.anti.adapters;

import android.graphics.Bitmap;
import android.widget.ImageView;

class BitmapRunnable implements Runnable {
    Bitmap bitmap;
    ImageView view;

    BitmapRunnable() {
    }

    @Override
    public void run() {
        if (this.bitmap != null && this.view != null) {
            this.view.setImageBitmap(this.bitmap);
        }
    }
}
