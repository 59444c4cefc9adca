/*
 * Holds an optional media URL and an optional thumbnail URL with value equality; the thumbnail
 * maps to the JSON key "thumbUrl".
 */
package chat.anti.apiv2.dialogues.api

import com.google.gson.annotations.SerializedName

class MessageMediaEntityDto(
    @SerializedName("url")
    private val url: String? = null,
    @SerializedName("thumbUrl")
    private val thumbnailUrl: String? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MessageMediaEntityDto) return false

        if (url != other.url) return false
        if (thumbnailUrl != other.thumbnailUrl) return false

        return true
    }

    override fun hashCode(): Int {
        // Null fields count as 0, so a media entity with both URLs null hashes to 31 * 0 + 0 = 0.
        var result = url?.hashCode() ?: 0
        result = 31 * result + (thumbnailUrl?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "MessageMediaEntityDto(url=$url, thumbnailUrl=$thumbnailUrl)"
    }
}
