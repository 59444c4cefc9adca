/*
 * Pairs a channel id with an offset; @Keep keeps it through shrinking.
 */
package chat.anti.messagebus

import androidx.annotation.Keep

@Keep
data class Channel(val channelId: String, val offset: String)
