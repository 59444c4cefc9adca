/*
 * Gson model of one dialogue as the server sends it.
 */
package chat.anti.apiv2.dialogues.api

import chat.anti.apiv2.common.ParseDate
import com.google.gson.annotations.SerializedName

/**
 * toSDialogue reads only id, founder, friend, lastMessage, name, createdAt, updatedAt, msgCount,
 * flags, admins and type; the other fields are decoded but not copied into SDialogue. When
 * founder, friend or lastMessage is null, the fields taken from them fall back to null, 0 or
 * false, and a null flags becomes 0. Both dates go through ParseDate.toDate, and msgCount is
 * widened to Long.
 */
class DialogueDto(
    @SerializedName("admins")
    val admins: List<String>?,
    @SerializedName("badgeColor")
    val badgeColor: String,
    @SerializedName("categories")
    val categories: List<String>?,
    @SerializedName("channelId")
    val channelId: String,
    @SerializedName("createdAt")
    val createdAt: ParseDate,
    @SerializedName("description")
    val description: String?,
    @SerializedName("flags")
    val flags: Int?,
    @SerializedName("founder")
    val founder: DialogueMemberDto?,
    @SerializedName("friend")
    val friend: DialogueMemberDto?,
    @SerializedName("humanLink")
    val humanLink: String?,
    @SerializedName("id")
    val id: String,
    @SerializedName("lastMessage")
    val lastMessage: LastMessageDto?,
    @SerializedName("members")
    val members: DialogueMembersDto?,
    @SerializedName("minKarma")
    val minKarma: Int?,
    @SerializedName("msgCount")
    val msgCount: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("options")
    val options: DialogueOptionsDto?,
    @SerializedName("subType")
    val subType: DialogueSubTypeDto?,
    @SerializedName("title")
    val title: DialogueTitleDto?,
    @SerializedName("type")
    val type: DialogueTypeDto,
    @SerializedName("updatedAt")
    val updatedAt: ParseDate
)
