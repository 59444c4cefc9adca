package chat.anti.objects

import android.graphics.Bitmap

/**
 * Generated equals and hashCode compare data by array reference, not content.
 */
data class Sticker (val image: Bitmap?,
                    val id: String,
                    val data: ByteArray?) {
    // A sticker is named by its id, as in "[sticker=<id>]" messages
    val name: String get() = id

}
