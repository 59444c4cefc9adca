/*
 * Gson model mapping the JSON keys blessed, idx and accs to same-named fields.
 */
package chat.anti.helpers

import com.google.gson.annotations.SerializedName

internal data class SenderAvatar(
    @SerializedName("blessed")
    val blessed: Boolean,
    @SerializedName("idx")
    val idx: Int,
    @SerializedName("accs")
    val accs: List<String>
)
