/*
 * Parses a reaction result: a total count plus a list of per-type Reactions entries, each with its
 * own count, type and icon. Both levels use value equality, and the outer equals compares the
 * lists element by element through Reactions.equals.
 */
package chat.anti.apiv2.dialogues.api

import com.google.gson.annotations.SerializedName

class LoveMessageResponse {
    class Reactions {
        @SerializedName("count")
        private var count = 0
        @SerializedName("type")
        private lateinit var type: LoveReactionType
        @SerializedName("icon")
        private lateinit var icon: String

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Reactions) return false

            if (count != other.count) return false
            if (type != other.type) return false
            if (icon != other.icon) return false

            return true
        }

        override fun hashCode(): Int {
            var result = count.hashCode()
            result = 31 * result + type.hashCode()
            result = 31 * result + icon.hashCode()
            return result
        }

        override fun toString(): String {
            return "Reactions(count=$count, type=$type, icon=$icon)"
        }
    }

    @SerializedName("count")
    private var count = 0

    @SerializedName("reactions")
    private lateinit var reactions: List<Reactions>

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LoveMessageResponse) return false

        if (count != other.count) return false
        if (reactions != other.reactions) return false

        return true
    }

    override fun hashCode(): Int {
        var result = count.hashCode()
        // List.hashCode depends on order, so the same reactions in a different order give a
        // different hash, which matches how list equals behaves.
        result = 31 * result + reactions.hashCode()
        return result
    }

    override fun toString(): String {
        return "LoveMessageResponse(count=$count, reactions=$reactions)"
    }
}
