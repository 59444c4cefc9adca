/*
 * Gson model of one dialogue history message, mapped to its JSON keys by SerializedName. The key
 * "s" maps to suspicious, and createdAt is read by IsoDateSerializer as epoch milliseconds.
 * Sender, receiver and presenter share SenderInfo, while text, type, sticker, media and gift may
 * be null.
 */
package chat.anti.helpers

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.util.Date

internal data class HistoryMessage (

	@SerializedName("id") val id : String,
	@SerializedName("text") val text : String?,
	@SerializedName("type") val type : MessageType?,
	@SerializedName("createdAt") @JsonAdapter(IsoDateSerializer::class) val createdAt : Date,
	@SerializedName("likesCount") val likesCount : Int,
	@SerializedName("dialogueId") val dialogueId : String,
	@SerializedName("s") val suspicious : Boolean,
	@SerializedName("color") val color : String,
	@SerializedName("sender") val sender : SenderInfo?,
	@SerializedName("sticker") val sticker : String?,
	@SerializedName("media") val media : MessageMedia?,
	@SerializedName("receiver") val receiver : SenderInfo?,
	@SerializedName("presenter") val presenter : SenderInfo?,
	@SerializedName("gift") val gift : String?
)
