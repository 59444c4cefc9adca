package chat.anti.interfaces

import chat.anti.objects.Message

/**
 * Contract for a conversation screen whose message list can be read, replaced or cleared.
 */
interface ConversationActivityUtils {
    fun addMessage(message: Message)

    fun refresh()

    fun clearMessages()

    fun getMessages(): List<Message>

    fun setMessages(messages: List<Message>)

    fun isActive(): Boolean

    /** Whether the other side of a private chat has blocked the user. */
    fun isBlocked(): Boolean

    val isLoading: Boolean
}
