package chat.anti.repositories.prefs.chat

/**
 * The chat settings that callers reach through PrefsRepository.
 */
interface IChatPrefsManager {

    var onlyAllowedPhotos: Boolean
    fun isPhotoAllowed(): Boolean
    var dialogueNotifications: Int
    fun clearChatCounters()
    fun resetParseHistory()
    fun onHistoryFetch()
    fun incrementChatOpens()
    fun setWaitingCount(value: Int)
    fun isPendingMessagesEnabled(): Boolean
}
