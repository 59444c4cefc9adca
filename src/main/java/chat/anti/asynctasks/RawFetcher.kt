/*
 * Loads a named bitmap through loadRawBitmap in the background and sets it on a weakly held
 * ImageView on the main thread. Work happens only when enabled is true; otherwise doInBackground
 * returns null and onPostExecute exits at once. Before display, a conversation holder's position
 * is compared with the stored position, and -1 disables that check.
 */
package chat.anti.asynctasks

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.view.View
import android.widget.ImageView
import chat.anti.adapters.ConversationsAdapter
import chat.anti.helpers.loadRawBitmap
import java.lang.ref.WeakReference

/**
 * Raw fetcher loads predefined bitmaps on background thread.
 */
class RawFetcher : AsyncTask<String, Void, Bitmap?>() {
    private var holder: ConversationsAdapter.ViewHolder? = null
    /**
     * Starts at 0, so the holder check applies unless the value is -1.
     */
    private var position: Int = 0
    private lateinit var resourceName: String
    private var imageRef: WeakReference<ImageView>? = null
    private lateinit var context: Context
    private var scale: Float = 0.toFloat()
    /**
     * False by default, in which case no bitmap is loaded.
     */
    private var enabled: Boolean = false

    override fun doInBackground(vararg params: String): Bitmap? {
        return if (enabled) {
            loadRawBitmap(resourceName, context, scale)
        } else null
    }

    override fun onPostExecute(bitmap: Bitmap?) {
        if (bitmap == null) return

        @Suppress("NAME_SHADOWING")
        val bitmap = if (isCancelled) null else bitmap // aka *valid* bitmap

        // only set the image if the holder still shows this position
        val holder = holder
        val isCurrent = !(holder != null && holder.position != position)
        // Example: position 3 while the holder now shows 4 skips display, and position -1 always
        // displays.
        val shouldDisplay = if (position != -1) isCurrent else true

        if (imageRef != null && shouldDisplay) {
            val image = imageRef?.get()
            // populate the image view
            if (image != null && bitmap != null) {
                image.setImageBitmap(bitmap)
                image.visibility = View.VISIBLE
            }
        }
    }
}
