/*
 * Request body for reacting to a message: Gson writes messageId and reactionType under the keys
 * shown, and the class compares and hashes by both values.
 */
package chat.anti.apiv2.dialogues.api

import com.google.gson.annotations.SerializedName

class LoveMessageRequest(
    @SerializedName("messageId")
    private val messageId: String,
    @SerializedName("reactionType")
    private val reactionType: LoveReactionType
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LoveMessageRequest) return false

        if (messageId != other.messageId) return false
        if (reactionType != other.reactionType) return false

        return true
    }

    override fun hashCode(): Int {
        // Result is 31 * messageId.hashCode() + reactionType.hashCode(); an enum's hashCode is
        // identity-based, so this value can differ between runs.
        var result = messageId.hashCode()
        result = 31 * result + reactionType.hashCode()
        return result
    }

    override fun toString(): String {
        return "LoveMessageRequest(messageId=$messageId, reactionType=$reactionType)"
    }
}
