package chat.anti.apiv2.profile.api

import com.google.gson.annotations.SerializedName

/** Wrapper body for profile.options requests. */
data class UserOptionsRequest(
    @SerializedName("options") val options: List<String>
)
