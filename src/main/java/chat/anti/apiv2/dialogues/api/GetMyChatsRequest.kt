/*
 * Body for getMyChats, sent as JSON.
 */
package chat.anti.apiv2.dialogues.api

import chat.anti.apiv2.common.ParseDate
import com.google.gson.annotations.SerializedName

/**
 * The laterThen property goes out under the JSON key "since"; version and androidFlavor keep their
 * own names.
 */
data class GetMyChatsRequest(
    @SerializedName("since")
    val laterThen: ParseDate,
    @SerializedName("version")
    val version: String,
    @SerializedName("androidFlavor")
    val androidFlavor: String
)
