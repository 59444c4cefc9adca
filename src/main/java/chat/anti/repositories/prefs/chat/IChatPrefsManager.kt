package chat.anti.repositories.prefs.chat

/**
 * The chat settings that callers reach through PrefsRepository.
 */
interface IChatPrefsManager {

    fun isChatFlag(): Boolean
    fun setChatFlag(value: Boolean)
    fun isPhotoAllowed(): Boolean
    fun getChatCount(): Int
    fun setChatCountValue(value: Int)
    fun clearChatCounters()
    fun clearChatHistory()
    fun onHistoryFetch()
    fun incrementChatOpens()
    fun setWaitingCount(value: Int)
    fun isPendingMessagesEnabled(): Boolean
}
