/*
 * Carries the server's reply to a sent message as Gson-parsed fields: identity and timestamps,
 * dialogue, type, sender, text, sticker and gift content, and counters. Every field is nullable
 * with a null default, so a reply missing any key still parses, and equals, hashCode and toString
 * never touch an uninitialized field of their own. Equality and hashing cover all sixteen fields
 * in the same order, and nested DTOs are compared through their own equals.
 */
package chat.anti.apiv2.dialogues.api

import chat.anti.apiv2.common.ParseDate
import com.google.gson.annotations.SerializedName

class SendMessageResponse {
    /**
     * Only id, createdAt, dialogueId, type, sender, text and sticker have public getters; the
     * other fields are private and are read only by equals, hashCode and toString.
     */
    @SerializedName("id")
    var id: String? = null
        private set
    @SerializedName("createdAt")
    var createdAt: ParseDate? = null
        private set
    @SerializedName("updatedAt")
    private var updatedAt: ParseDate? = null
    @SerializedName("dialogueId")
    var dialogueId: String? = null
        private set
    @SerializedName("type")
    var type: DialogueMessageTypeDto? = null
        private set
    @SerializedName("sender")
    var sender: DialogueMemberDto? = null
        private set
    @SerializedName("media")
    private var media: MessageMediaEntityDto? = null
    @SerializedName("text")
    var text: String? = null
        private set
    @SerializedName("color")
    private var color: String? = null
    @SerializedName("sticker")
    var sticker: String? = null
        private set
    @SerializedName("gift")
    private var gift: String? = null
    @SerializedName("karma")
    private var karma: Int? = null
    @SerializedName("likesCount")
    private var likes: Int? = null
    @SerializedName("presenter")
    private var giftPresenter: DialogueMemberDto? = null
    @SerializedName("receiver")
    private var giftReceiver: DialogueMemberDto? = null
    @SerializedName("s")
    private var s: Boolean? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SendMessageResponse) return false

        if (id != other.id) return false
        if (createdAt != other.createdAt) return false
        if (updatedAt != other.updatedAt) return false
        if (dialogueId != other.dialogueId) return false
        if (type != other.type) return false
        if (sender != other.sender) return false
        if (media != other.media) return false
        if (text != other.text) return false
        if (color != other.color) return false
        if (sticker != other.sticker) return false
        if (gift != other.gift) return false
        if (karma != other.karma) return false
        if (likes != other.likes) return false
        if (giftPresenter != other.giftPresenter) return false
        if (giftReceiver != other.giftReceiver) return false
        if (s != other.s) return false

        return true
    }

    override fun hashCode(): Int {
        // Starts from id, or 0 when it is null, then for each later field multiplies by 31 and
        // adds that field's hash or 0; Int arithmetic wraps on overflow.
        var result = id?.hashCode() ?: 0
        result = 31 * result + (createdAt?.hashCode() ?: 0)
        result = 31 * result + (updatedAt?.hashCode() ?: 0)
        result = 31 * result + (dialogueId?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (sender?.hashCode() ?: 0)
        result = 31 * result + (media?.hashCode() ?: 0)
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + (color?.hashCode() ?: 0)
        result = 31 * result + (sticker?.hashCode() ?: 0)
        result = 31 * result + (gift?.hashCode() ?: 0)
        result = 31 * result + (karma?.hashCode() ?: 0)
        result = 31 * result + (likes?.hashCode() ?: 0)
        result = 31 * result + (giftPresenter?.hashCode() ?: 0)
        result = 31 * result + (giftReceiver?.hashCode() ?: 0)
        result = 31 * result + (s?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // Prints every field, private ones included, in declaration order, with nested objects
        // shown through their own toString.
        return "SendMessageResponse(id=$id, createdAt=$createdAt, updatedAt=$updatedAt, dialogueId=$dialogueId, type=$type, sender=$sender, media=$media, text=$text, color=$color, sticker=$sticker, gift=$gift, karma=$karma, likes=$likes, giftPresenter=$giftPresenter, giftReceiver=$giftReceiver, s=$s)"
    }
}
