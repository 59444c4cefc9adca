/*
 * Member avatar: toSDialogue copies idx and accs and turns blessed into 1 or 0.
 */
package chat.anti.apiv2.dialogues.api

import com.google.gson.annotations.SerializedName

data class AvatarDto(
    @SerializedName("idx")
    val idx: Int,
    @SerializedName("blessed")
    val blessed: Boolean,
    @SerializedName("accs")
    val accs: List<String>
)
