/*
 * Numeric codes for message-bus frames; fromValue maps a code back to its entry, or null if none
 * matches.
 */
package chat.anti.messagebus

import androidx.annotation.Keep

@Keep
enum class MessageType(val value: Int) {
    Ping(0),
    Pong(1),
    Auth(2),
    AuthResult(3),
    AuthFailResult(4),
    Subscribe(5),
    ChannelMessages(6),
    SubscriptionResult(7),
    Delivery(8),
    Ack(9),
    AuthAndSubscribe(10);

    companion object {
        fun fromValue(value: Int): MessageType? {
            return MessageType.entries.firstOrNull { it.value == value }
        }
    }

    /**
     * Interpolation yields the code, for example 7 rather than SubscriptionResult.
     */
    override fun toString(): String {
        return this.value.toString()
    }
}
