package chat.anti.asynctasks

import android.content.Context
import android.os.AsyncTask
import android.widget.ImageView
import android.widget.ProgressBar
import chat.anti.adapters.MessageAdapter
import chat.anti.helpers.DBHelper
import chat.anti.helpers.Utils
import chat.anti.helpers.buildMediaUrl
import chat.anti.objects.Message
import org.apache.commons.io.IOUtils
import java.lang.ref.WeakReference
import java.net.URL

/**
 * Downloads message attachments and hands them to the adapter.
 */
class MediaFetcher(view: ImageView?,
                   private val message: Message, private val context: Context, private val messageAdapter: MessageAdapter) : AsyncTask<String, Void, ByteArray?>() {
    private var progressBar: ProgressBar? = null
    private var holder: MessageAdapter.ViewHolder? = null
    private var position: Int = -1 /* position the holder is expected to show */
    private var imageRef: WeakReference<ImageView>? = null /* target imageview where we want the fetched photo */
    private var objectId: String? = "" /* id of the current user */
    private var hasImageView: Boolean = false

    init {
        // setup the image view
        if (view != null) {
            imageRef = WeakReference(view)
            hasImageView = true
        }

        val currentUser = Utils.getCurrentUser()
        // objectId stays "" when there is no current user.
        if (currentUser != null) objectId = currentUser.objectId
    }

    override fun doInBackground(vararg params: String?): ByteArray? {
        var payload: ByteArray? = null
        try {
            // nothing to do without a target view
            if (!hasImageView) return null

            val messageId = message.messageId ?: return null
            val database = DBHelper.getInstance(context)
            val dialogueId = message.dialogueId
            val dataUrl = message.dataUrl
            val text = message.text

            // use the payload of the stored message if there is one
            if (dialogueId != null) {
                // A dialogue id with no stored message ends the task with null, and no download is
                // tried.
                val msg = database.getMessage(dialogueId, messageId) ?: return null
                payload = msg.photo
                val storedDataUrl = msg.dataUrl
                // The stored data url is copied onto the message passed to the adapter.
                if (storedDataUrl != null) message.dataUrl = storedDataUrl
            }

            // no stored payload: download and save it
            if (payload == null && dataUrl != null) {
                // The data url is also the argument to buildMediaUrl; "none" ends the task without a
                // request.
                if (dataUrl == "none") return null
                val mediaUrl = if (text == "[photo]") buildMediaUrl(dataUrl) else buildMediaUrl(dataUrl)

                // got the URL, download image in byte[] format
                val downloaded = URL(mediaUrl).openStream().use { IOUtils.toByteArray(it) }

                // keep the payload on the message and save it
                message.photo = downloaded

                // The payload is set on the message before saving, so it is stored with it.
                val dataset = arrayListOf(message)
                database.saveMessages(dataset, false)
                payload = downloaded
            }
        } catch (ex: Throwable) {
            // Network and database failures are only logged; the payload set so far, possibly
            // null, is returned.
            ex.printStackTrace()
        }

        return payload
    }

    /** Called on UI thread, we're able to access the ImageView */
    override fun onPostExecute(data: ByteArray?) {
        if (isCancelled) return
        if (!hasImageView) return

        val imageView = imageRef?.get()
        // Called even with null data or a collected view; onPhotoFetched must handle both.
        messageAdapter.onPhotoFetched(data, imageView, message, objectId, progressBar, holder, position)
    }

    fun setProgressBar(bar: ProgressBar) {
        this.progressBar = bar
    }

    /**
     * Call before execute so the position check in the adapter sees this row.
     */
    fun setHolder(holder: MessageAdapter.ViewHolder, position: Int) {
        this.holder = holder
        this.position = position
    }
}
