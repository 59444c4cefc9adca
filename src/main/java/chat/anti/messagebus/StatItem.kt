/*
 * Holds one message's delivery record for a channel, with the names Gson reads and writes for each
 * field.
 */
package chat.anti.messagebus

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class StatItem(
    @SerializedName("channelId")
    val channelId: String,
    @SerializedName("messageId")
    val messageId: String,
    @SerializedName("ts")
    val timestamp: Long,
    @SerializedName("transport")
    val transport: Transport,
) {
    /**
     * Gson writes the transport as "pn" or "anti", not as the constant names.
     */
    enum class Transport {
        @SerializedName("pn")
        PubNub,

        @SerializedName("anti")
        MessageBus,
    }
}
