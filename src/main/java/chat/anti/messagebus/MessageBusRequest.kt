/*
 * Pairs a numeric request type with an optional payload, and @Keep stops code shrinking from
 * removing the class.
 */
package chat.anti.messagebus

import androidx.annotation.Keep

@Keep
data class MessageBusRequest(
    val type: Int,
    val payload: Payload?
)
