/*
 * Dialogue title text, with an optional glyph, decoded from JSON.
 */
package chat.anti.apiv2.dialogues.api

import com.google.gson.annotations.SerializedName

data class DialogueTitleDto(
    @SerializedName("glyph")
    val glyph: String?,
    @SerializedName("text")
    val text: String
)
