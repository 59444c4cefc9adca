/*
 * Defines the closed set of bodies the message bus carries: authentication, subscription with or
 * without authentication, delivery statistics and a ping. @Keep stops code shrinking from removing
 * or renaming these types.
 */
package chat.anti.messagebus

import androidx.annotation.Keep

@Keep
sealed interface Payload {
    @Keep
    data class AuthPayload(val sessionId: String) : Payload

    @Keep
    data class AuthAndSubscribePayload(
        val sessionId: String,
        val channels: List<Channel>,
        val deactivatedChannels: List<Channel>,
        val verbose: Boolean,
    ) : Payload

    @Keep
    data class SubscribePayload(
        val channels: List<Channel>,
        val deactivatedChannels: List<Channel>,
        val verbose: Boolean,
    ) : Payload

    @Keep
    data class DeliveryStatPayload(
        val messages: List<StatItem>,
    ) : Payload

    /**
     * A ping carries no data, so one object serves for every ping.
     */
    @Keep
    data object Ping : Payload
}
