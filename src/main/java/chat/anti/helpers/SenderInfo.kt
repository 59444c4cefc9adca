/*
 * Gson model pairing a nullable id with a SenderAvatar.
 */
package chat.anti.helpers

import com.google.gson.annotations.SerializedName

internal data class SenderInfo(
    @SerializedName("id")
    val id: String?,
    @SerializedName("avatar")
    val avatar: SenderAvatar
)
