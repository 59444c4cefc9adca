/*
 * Models the replies a message bus can send as a closed set of types. Each subclass passes its own
 * fixed MessageType to the base, so callers can branch on either the type field or the subclass.
 */
package chat.anti.messagebus

import androidx.annotation.Keep

import com.google.gson.JsonObject

@Keep
sealed class MessageBusResponse(
    val type: MessageType,
) {

    data object Pong : MessageBusResponse(MessageType.Pong)

    @Keep
    data class AuthResult(
        val connectionId: String,
        val sessionId: String,
        val userId: String,
    ) : MessageBusResponse(MessageType.AuthResult)

    @Keep
    data class AuthFailResultPayload(
        val sessionId: String,
        val error: String? = null,
    ) : MessageBusResponse(MessageType.AuthFailResult)

    @Keep
    data class SubscriptionResult(
        val channels: List<Channel>,
    ) : MessageBusResponse(MessageType.SubscriptionResult)

    /**
     * Message bodies stay as raw Gson JsonObjects, so decoding them is left to whoever receives
     * this reply.
     */
    @Keep
    data class ChannelMessages(
        val channelId: String,
        val offset: String,
        val messages: List<JsonObject>,
    ) : MessageBusResponse(MessageType.ChannelMessages)
}
