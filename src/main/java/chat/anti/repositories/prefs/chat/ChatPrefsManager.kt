/*
 * Stores chat flags and counters in SharedPreferences, one key per property, each written through
 * the base class's putAndApply helper. The public interface reaches most of them only through the
 * alias methods near the end, which forward to the properties or to the increment helpers. Every
 * counter increment reads the current stored value and then writes that value plus one.
 */
package chat.anti.repositories.prefs.chat

import android.content.SharedPreferences
import chat.anti.repositories.prefs.PrefsManager

class ChatPrefsManager(preferences: SharedPreferences) : PrefsManager(preferences),
    IChatPrefsManager {

    override var onlyAllowedPhotos: Boolean
        get() = preferences.getBoolean("only_allowed_photos", false)
        set(value) = preferences.putAndApply("only_allowed_photos", value)

    var parseHistory: Int
        get() = preferences.getInt("parse_history", 0)
        set(value) = preferences.putAndApply("parse_history", value)

    /**
     * The ++ reads parse_history through the getter and stores the value plus one. For example, 2
     * becomes 3, and a missing key becomes 1.
     */
    fun incrementParseHistory() {
        parseHistory++
    }

    var privateOpened: Int
        get() = preferences.getInt("private_opened", 0)
        set(value) = preferences.putAndApply("private_opened", value)

    fun incrementPrivateOpened() {
        privateOpened ++
    }

    var groupOpened: Int
        get() = preferences.getInt("group_opened", 0)
        set(value) = preferences.putAndApply("group_opened", value)

    fun incrementGroupOpened() {
        groupOpened++
    }

    var conversationOpen: Int
        get() = preferences.getInt("conversation_open", 0)
        set(value) = preferences.putAndApply("conversation_open", value)

    fun incrementConversationOpen() {
        conversationOpen++
    }

    override var dialogueNotifications: Int
        get() = preferences.getInt("dialogue_notifications", 0)
        set(value) = preferences.putAndApply("dialogue_notifications", value)


    // The settings above under the names the app calls them by.
    override fun isPhotoAllowed(): Boolean = onlyAllowedPhotos
    /**
     * Only dialogueNotifications is zeroed; the parse, open and conversation counters keep their
     * values.
     */
    override fun clearChatCounters() { dialogueNotifications = 0 }
    override fun resetParseHistory() { parseHistory = 0 }
    override fun onHistoryFetch() = incrementParseHistory()
    /**
     * Counts only conversation_open; private_opened and group_opened change only through their own
     * increment methods.
     */
    override fun incrementChatOpens() = incrementConversationOpen()

    override fun setWaitingCount(value: Int) = preferences.putAndApply("waiting_count", value)

    /** Unsent private messages are shown in the chat unless this is turned off. */
    override fun isPendingMessagesEnabled(): Boolean = preferences.getBoolean("pending_messages_enabled", true)
}
