/*
 * Founder or friend of a dialogue; toSDialogue reads id and avatar, and profileName only for the
 * founder.
 */
package chat.anti.apiv2.dialogues.api

import com.google.gson.annotations.SerializedName

data class DialogueMemberDto(
    @SerializedName("id")
    val id: String,
    @SerializedName("avatar")
    val avatar: AvatarDto,
    @SerializedName("profileName")
    val profileName: String?
)
