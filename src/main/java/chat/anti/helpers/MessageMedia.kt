/*
 * Gson model for message media: a URL and a thumbnail URL, either nullable.
 */
package chat.anti.helpers

import com.google.gson.annotations.SerializedName

internal data class MessageMedia(
        @SerializedName("url")
        val url: String?,
        @SerializedName("thumbUrl")
        val thumbUrl: String?
)
