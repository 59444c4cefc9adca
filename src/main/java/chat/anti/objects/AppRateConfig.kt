/*
 * Holds settings that Gson reads from JSON: nullable counters, nullable int arrays and boolean
 * flags. Every setter is private, so values come only from parsing and never from outside code.
 * The hand-written equals, hashCode and toString cover all nine fields and treat the arrays by
 * their contents.
 */
package chat.anti.objects

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AppRateConfig {
    /**
     * Keys missing from the JSON keep these initial values: null for the counters and arrays, and
     * false for the flags.
     */
    @Expose
    @SerializedName("sessionLimit")
    var sessionLimit: Int? = null
        private set

    @Expose
    @SerializedName("chatRateResultToTrigger")
    var chatRateResultToTrigger: Int? = null
        private set

    @Expose
    @SerializedName("chatRateTimings")
    var chatRateTimings: IntArray? = null
        private set

    @Expose
    @SerializedName("appStartTimesToTrigger")
    var appStartTimesToTrigger: IntArray? = null
        private set

    @Expose
    @SerializedName("showOnFirstMessageInOwnNewChat")
    var showOnFirstMessageInOwnNewChat = false
        private set

    /**
     * This flag has no getter, so outside code cannot read it; like the other two private flags,
     * it only affects equals, hashCode and toString.
     */
    @Expose
    @SerializedName("showOnGiftSent")
    private var showOnGiftSent = false

    @Expose
    @SerializedName("showOnGiftCollected")
    var showOnGiftCollected = false
        private set

    @Expose
    @SerializedName("showOnAvatarPurchased")
    private var showOnAvatarPurchased = false

    @Expose
    @SerializedName("showOnAccessoryPurchased")
    private var showOnAccessoryPurchased = false

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AppRateConfig

        if (sessionLimit != other.sessionLimit) return false
        if (chatRateResultToTrigger != other.chatRateResultToTrigger) return false
        // contentEquals compares elements, so separately parsed arrays with the same numbers
        // match. Two null arrays also match, but a null array never matches a non-null one.
        if (!chatRateTimings.contentEquals(other.chatRateTimings)) return false
        if (!appStartTimesToTrigger.contentEquals(other.appStartTimesToTrigger)) return false
        if (showOnFirstMessageInOwnNewChat != other.showOnFirstMessageInOwnNewChat) return false
        if (showOnGiftSent != other.showOnGiftSent) return false
        if (showOnGiftCollected != other.showOnGiftCollected) return false
        if (showOnAvatarPurchased != other.showOnAvatarPurchased) return false
        if (showOnAccessoryPurchased != other.showOnAccessoryPurchased) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the same fields as equals and counts null as 0, so equal objects hash alike. For
        // example, sessionLimit 2 and chatRateResultToTrigger 5 give 31*2+5 = 67 after the first
        // two steps.
        var result = sessionLimit ?: 0
        result = 31 * result + (chatRateResultToTrigger ?: 0)
        result = 31 * result + (chatRateTimings?.contentHashCode() ?: 0)
        result = 31 * result + (appStartTimesToTrigger?.contentHashCode() ?: 0)
        result = 31 * result + showOnFirstMessageInOwnNewChat.hashCode()
        result = 31 * result + showOnGiftSent.hashCode()
        result = 31 * result + showOnGiftCollected.hashCode()
        result = 31 * result + showOnAvatarPurchased.hashCode()
        result = 31 * result + showOnAccessoryPurchased.hashCode()
        return result
    }

    override fun toString(): String {
        return "AppRateConfig(" +
                "sessionLimit=$sessionLimit, " +
                "chatRateResultToTrigger=$chatRateResultToTrigger, " +
                "chatRateTimings=${chatRateTimings.contentToString()}, " +
                "appStartTimesToTrigger=${appStartTimesToTrigger.contentToString()}, " +
                "showOnFirstMessageInOwnNewChat=$showOnFirstMessageInOwnNewChat, " +
                "showOnGiftSent=$showOnGiftSent, " +
                "showOnGiftCollected=$showOnGiftCollected, " +
                "showOnAvatarPurchased=$showOnAvatarPurchased, " +
                "showOnAccessoryPurchased=$showOnAccessoryPurchased" +
                ")"
    }

    companion object {
        private val gson = Gson()

        fun fromJson(json: String): AppRateConfig {
            // Malformed JSON throws from Gson. An empty string makes Gson return null, which !!
            // turns into a NullPointerException.
            return gson.fromJson(json, AppRateConfig::class.java)!!
        }
    }
}
