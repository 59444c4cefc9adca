/*
 * Downloads an avatar image over HTTPS on a background thread, decodes it to a Bitmap, then sets
 * it on the main thread into the ImageView given at construction. The view is held weakly, so a
 * pending download does not keep it alive; the avatar id comes from the constructor, not from the
 * execute arguments.
 */
package chat.anti.newiap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public final class AvatarServerFetcher extends AsyncTask<String, Void, Bitmap> {
    private final String avatarIdx;
    private WeakReference<ImageView> imageViewReference;
    private boolean imageSet;

    public AvatarServerFetcher(ImageView imageView, String avatarIdx){
        this.avatarIdx = avatarIdx;
        if(imageView != null){
            imageViewReference = new WeakReference<>(imageView);
            imageSet = true;
        }
    }
    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap avatar = null;
        try {
            URL url = new URL("https://images.example/avatars/" + avatarIdx);
            try (InputStream in = url.openStream()) {
                // Any failure here or in opening the URL is caught below and yields a null result.
                byte[] bytes = IOUtils.toByteArray(in);
                avatar = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return avatar;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Skips the update after cancellation, without a view, or on a failed download.
        if (!isCancelled() && imageSet && imageViewReference != null && bitmap != null) {
            ImageView imageView;
            if (imageViewReference != null)
                imageView = imageViewReference.get();
            else
                imageView = null;
            // get() returns null once the view has been garbage-collected.
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
