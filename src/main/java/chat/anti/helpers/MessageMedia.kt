package chat.anti.helpers

import com.google.gson.annotations.SerializedName

private data class MessageMedia(
        @SerializedName("url")
        val url: String?,
        @SerializedName("thumbUrl")
        val thumbUrl: String?
)
