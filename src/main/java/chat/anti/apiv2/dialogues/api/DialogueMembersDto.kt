/*
 * Total and online member counts of a dialogue, decoded from JSON.
 */
package chat.anti.apiv2.dialogues.api

import com.google.gson.annotations.SerializedName

data class DialogueMembersDto(
    @SerializedName("total")
    val total: Int,
    @SerializedName("online")
    val online: Int
)
