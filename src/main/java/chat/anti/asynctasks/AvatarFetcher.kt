/*
 * Builds an avatar bitmap off the main thread through getAvatarLegacy, then puts it into the
 * target ImageView on the main thread if that view still exists. The view is held only through a
 * weak reference, so a collected view simply receives nothing. Before display, a holder's current
 * position is compared with holderPosition to avoid filling a recycled row; with the default -1
 * that check always passes.
 */
package chat.anti.asynctasks

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.view.View
import android.widget.ImageView
import chat.anti.adapters.ConversationsAdapter
import chat.anti.adapters.MessageAdapter
import chat.anti.helpers.getAvatarLegacy
import chat.anti.objects.AccesorieObject
import java.lang.ref.WeakReference

/**
 * Fetches avatar bitmaps on a background thread.
 * Holds the target views through weak references.
 */
class AvatarFetcher(
    view: ImageView?,
    private var accessoryId: Int,
    private var accessoryParams: List<String>?,
    private val context: Context,
    private var scale: Float,
    private var size: Int,
    private var extras: List<AccesorieObject>? = null
) : AsyncTask<String, Void, Bitmap?>() {
  /**
   * A holder whose current position must match holderPosition before the avatar is shown.
   */
  private var messageHolder: MessageAdapter.ViewHolder? = null
  private var conversationHolder: ConversationsAdapter.ViewHolder? = null
  /**
   * -1 disables the position check; any other value must equal the holder's current position.
   */
  private var holderPosition: Int = -1
  private var showPlaceholder: Boolean = false
  /**
   * Weak so that the task does not keep a detached view alive.
   */
  private var imageRef: WeakReference<ImageView>? = null
  private var placeholderRef: WeakReference<ImageView>? = null
  /**
   * Set only at construction; without a view, doInBackground does no work.
   */
  private var hasView: Boolean = false

  init {
    if (view != null) {
      imageRef = WeakReference(view)
      hasView = true
    }
  }

  /**
   * Returns null without work when no view was given or accessoryId is 0; otherwise the bitmap
   * comes from getAvatarLegacy with the constructor's arguments.
   */
  override fun doInBackground(vararg params: String?): Bitmap? {
    if (hasView) {
      if (accessoryId != 0) {
        return getAvatarLegacy(accessoryId, accessoryParams, context, scale, size, extras)
      }
    }
    return null
  }

  override fun onPostExecute(bitmap: Bitmap?) {
    // A null result leaves the view untouched.
    if (bitmap == null) return

    @Suppress("NAME_SHADOWING")
    val bitmap = if (isCancelled) null else bitmap
    if (accessoryId == 2002) showPlaceholder = false
    val messageHolder = messageHolder
    val conversationHolder = conversationHolder
    var shouldDisplay = !(messageHolder != null && messageHolder.position != holderPosition)
    if (conversationHolder != null && conversationHolder.position != holderPosition) shouldDisplay = false
    // Example: holderPosition 5 with a message holder now at 7 gives false, while holderPosition
    // -1 forces true whatever the holders show.
    shouldDisplay = if (holderPosition != -1) shouldDisplay else true
    if (imageRef == null) return
    val image = imageRef?.get()
    if (image != null && bitmap != null) {
      val placeholderWeak = placeholderRef
      if (placeholderWeak != null) {
        // Hide the placeholder once an image arrives.
        val placeholder = placeholderWeak.get()
        placeholder?.visibility = View.INVISIBLE
        // Show placeholder if necessary
        if (shouldDisplay && showPlaceholder && placeholder != null) placeholder.visibility = View.VISIBLE
      }

      // The bitmap is set as is, without scaling.
      if (shouldDisplay) {
        image.setImageBitmap(bitmap)
        image.visibility = View.VISIBLE
      } else {
        // A stale holder position hides the view rather than show another row's avatar.
        image.visibility = View.INVISIBLE
      }
    }
  }
}
