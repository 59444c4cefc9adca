/*
 * Body for getPrivateDialogue: the target userId and a createIfNotExists flag.
 */
package chat.anti.apiv2.dialogues.api

import com.google.gson.annotations.SerializedName

data class GetPrivateDialogueRequest(
    @SerializedName("userId")
    val userId: String,
    @SerializedName("createIfNotExists")
    val createIfNotExists: Boolean
)
