/*
 * Holds the Gson-parsed summary of a dialogue's latest message, with value equality over all six
 * fields. Outside code can read only text, senderId and superMessage, and Gson fills every field
 * through reflection without using the private setters.
 */
package chat.anti.apiv2.dialogues.api

import chat.anti.apiv2.common.ParseDate
import com.google.gson.annotations.SerializedName

class LastMessageDto {
    @SerializedName("type")
    private lateinit var type: DialogueMessageTypeDto
    @SerializedName("text")
    var text: String? = null
        private set
    @SerializedName("senderId")
    var senderId: String? = null
        private set
    @SerializedName("createdAt")
    private lateinit var createdAt: ParseDate
    @SerializedName("id")
    private var id: String? = null
    @SerializedName("superMessage")
    var superMessage: Boolean? = null
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LastMessageDto) return false

        if (type != other.type) return false
        if (text != other.text) return false
        if (senderId != other.senderId) return false
        if (createdAt != other.createdAt) return false
        if (id != other.id) return false
        if (superMessage != other.superMessage) return false

        return true
    }

    override fun hashCode(): Int {
        // Mixes the same six fields that equals compares, so equal objects hash equal; a null
        // nullable field adds 0 before the next multiply by 31.
        var result = type.hashCode()
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + (senderId?.hashCode() ?: 0)
        result = 31 * result + createdAt.hashCode()
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + (superMessage?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "LastMessageDto(type=$type, text=$text, senderId=$senderId, createdAt=$createdAt, id=$id, superMessage=$superMessage)"
    }
}
