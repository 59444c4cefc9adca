/*
 * Decodes a message's photo bytes into a downsampled, blurred preview on a background thread, or
 * loads a stock video thumbnail, then sizes and fills the target ImageView on the main thread.
 * doInBackground computes targetWidth and targetHeight, and onPostExecute copies them into the
 * view's layout params. setHolder and setProgressBar take effect only if called before the task
 * finishes, since they are read in onPostExecute. Views and context are held weakly.
 */
package chat.anti.asynctasks

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import chat.anti.adapters.MessageAdapter
import chat.anti.helpers.Utils
import chat.anti.helpers.decryptBytes
import chat.anti.helpers.loadRawBitmap
import chat.anti.objects.Message
import java.lang.ref.WeakReference

/** Decodes an image on background thread */
class MediaDecoder(private var sampleSize: Int, view: ImageView?, private val message: Message?, private var data: ByteArray?, context: Context) : AsyncTask<String, Void, Bitmap?>() {
    private var holder: MessageAdapter.ViewHolder? = null
    private var holderPosition: Int = -1
    private var imageRef: WeakReference<ImageView>? = null
    private var progressRef: WeakReference<ProgressBar>? = null
    private val contextRef: WeakReference<Context>
    /**
     * Screen density in dpi, used as the side in pixels of the square that the preview is fitted
     * into.
     */
    private var screenDensity: Int
    /**
     * These stay 0 unless a bitmap is produced.
     */
    private var targetWidth: Int = 0
    private var targetHeight: Int = 0
    /**
     * True only when a view was passed; both photo decoding and display require it.
     */
    private var hasTarget: Boolean = false

    init {
        imageRef = view?.let { WeakReference(it) }
        contextRef = WeakReference(context)
        if (view != null) {
            if (imageRef?.get() != null) {
                hasTarget = true
            }
        }

        val resources = context.resources
        screenDensity = resources.displayMetrics.densityDpi
    }

    override fun doInBackground(vararg params: String?): Bitmap? {
        var bitmap: Bitmap? = null
        val context = contextRef.get()
        // Nothing is produced without a message or once the context has been collected.
        if (this.message != null && context != null) {
            val type: String = this.message.text
            val dialogueId = this.message.dialogueId
            // The photo path needs bytes and a target; any text containing the video tag takes the
            // thumbnail branch instead.
            if (data != null && hasTarget && !type.contains("[video]")) {
                try {
                    // Texts without the photo tag leave bitmap null.
                    if (type.contains("[photo]")) {
                        val options = BitmapFactory.Options()
                        // Example: inSampleSize 4 decodes a 2000x1000 image as 500x250.
                        options.inSampleSize = sampleSize // scale the image
                        // Only this exact secret-photo text is decrypted, and only when a dialogue
                        // id is known; the decrypted bytes replace data.
                        if (type == "[photo][sEcr3T]" && dialogueId != null) {
                            val localData = data
                            if (localData != null) {
                                data = decryptBytes(dialogueId, localData)
                            }
                        }
                        val localData = data
                        if (localData != null) {
                            bitmap = BitmapFactory.decodeByteArray(localData, 0, localData.size, options)
                        }
                    }

                    if (bitmap != null) {
                        val width = bitmap.width
                        val height = bitmap.height

                        // Fit the image into a square with the side of the screen density
                        targetHeight = screenDensity
                        // Integer math. At 480 dpi a 1000x500 bitmap gives height 480 and width
                        // 960, which exceeds 480, so the width becomes 480 and the height 240; a
                        // 500x1000 bitmap gives 240x480.
                        targetWidth = screenDensity * width / height
                        if (targetWidth > screenDensity) {
                            targetWidth = screenDensity
                            targetHeight = screenDensity * height / width
                        }

                        // The blur radius is a tenth of the decoded width, for example 50 for a
                        // 500-pixel-wide bitmap.
                        bitmap = Utils.blurBitmap(bitmap, width / 10)
                    }
                } catch (e: Throwable) {
                    // A decode, decrypt or blur failure is printed, and bitmap keeps its last
                    // assigned value, possibly null.
                    e.printStackTrace()
                }

            } else if (type.contains("[video]")) {
                // The decrypted bytes replace data; the returned bitmap is the fixed thumbnail in
                // either case.
                if (type == "[video][sEcr3T]" && dialogueId != null) { // if secret video
                    data?.let { // if data present
                        data = decryptBytes(dialogueId, it)
                    }
                }
                // The thumbnail is loaded at scale 0.25, and the view takes its own width and
                // height.
                bitmap = loadRawBitmap("video_thumb", context, 0.25f)
                bitmap?.let {
                    targetWidth = it.width
                    targetHeight = it.height
                }
            }
        }
        return bitmap
    }

    override fun onPostExecute(bitmap: Bitmap?) {
        // Cancelled tasks and tasks without a target leave the view alone.
        if (isCancelled) return
        if (!hasTarget) return

        val holder = holder
        // Without setHolder the check passes; otherwise the holder must still be at the position
        // given to setHolder.
        val shouldDisplay = !(holder != null && holder.position != holderPosition)
        val imageView = imageRef?.get() ?: return
        if (shouldDisplay) { // show image
            // A null bitmap clears the image, and with both targets still 0 the view is sized 0 by
            // 0.
            imageView.setImageBitmap(bitmap)
            imageView.layoutParams.width = targetWidth
            imageView.layoutParams.height = targetHeight
            progressRef?.get()?.visibility = View.GONE
        } else { // show progress
            // A recycled row keeps its progress bar visible instead of showing this message's
            // image.
            progressRef?.get()?.visibility = View.VISIBLE
        }
    }

    fun setProgressBar(bar: ProgressBar) {
        progressRef = WeakReference<ProgressBar>(bar)
    }

    fun setHolder(holder: MessageAdapter.ViewHolder, position: Int) {
        this.holder = holder
        holderPosition = position
    }
}
