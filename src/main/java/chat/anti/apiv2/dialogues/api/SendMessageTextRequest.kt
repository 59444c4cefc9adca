/*
 * Request body for sending a text message to a dialogue; Gson writes all three constructor values,
 * and Kotlin callers cannot pass null for any of them.
 */
package chat.anti.apiv2.dialogues.api

import com.google.gson.annotations.SerializedName

class SendMessageTextRequest(
    @SerializedName("dialogueId")
    private val dialogueId: String,
    @SerializedName("text")
    private val text: String,
    @SerializedName("superMessage")
    private val superMessage: Boolean
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SendMessageTextRequest) return false

        if (dialogueId != other.dialogueId) return false
        if (text != other.text) return false
        if (superMessage != other.superMessage) return false

        return true
    }

    override fun hashCode(): Int {
        // Two requests with the same dialogueId and text but different superMessage differ only in
        // the last Boolean hash term, so they are unequal and hash differently.
        var result = dialogueId.hashCode()
        result = 31 * result + text.hashCode()
        result = 31 * result + superMessage.hashCode()
        return result
    }

    override fun toString(): String {
        return "SendMessageTextRequest(dialogueId=$dialogueId, text=$text, superMessage=$superMessage)"
    }
}
