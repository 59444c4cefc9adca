/*
 * Per-dialogue history and content options; every field is nullable, so missing JSON keys decode
 * to null.
 */
package chat.anti.apiv2.dialogues.api

import chat.anti.apiv2.common.ParseDate
import com.google.gson.annotations.SerializedName

data class DialogueOptionsDto(
    @SerializedName("historySince")
    val historySince: ParseDate?,
    @SerializedName("historyLength")
    val historyLength: Int?,
    @SerializedName("contentSetup")
    val contentSetup: ContentSetupDto?
) {
    /**
     * Content rules nested in the options. filters and features are List<Any>, so Gson decodes
     * their elements as generic maps, strings or numbers, while customBlockedWords stays a list of
     * strings.
     */
    data class ContentSetupDto(
        @SerializedName("historyPeriodDays")
        val historyPeriodDays: Int?,
        @SerializedName("showHistoryItems")
        val showHistoryItems: Int?,
        @SerializedName("filters")
        val filters: List<Any>?,
        @SerializedName("features")
        val features: List<Any>?,
        @SerializedName("customBlockedWords")
        val customBlockedWords: List<String>?
    )
}
