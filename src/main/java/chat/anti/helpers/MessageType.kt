/*
 * Message kinds, each serialised by Gson as its uppercase name.
 */
package chat.anti.helpers

import com.google.gson.annotations.SerializedName

internal enum class MessageType {
    @SerializedName("TEXT")
    TEXT,
    @SerializedName("PHOTO")
    PHOTO,
    @SerializedName("VIDEO")
    VIDEO,
    @SerializedName("STICKER")
    STICKER
}
