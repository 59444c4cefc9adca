/*
 * Gson wrapper mapping the JSON "messages" array to history messages.
 */
package chat.anti.helpers

import com.google.gson.annotations.SerializedName

internal data class MessagesList(
        @SerializedName("messages")
        val messages: List<HistoryMessage>
)
