package chat.anti.apiv2.common

import com.google.gson.annotations.SerializedName

/**
 * A v2 function answers like any Parse cloud function: its payload comes under "result".
 */
data class ResultResponse<T>(
    @SerializedName("result")
    val result: T
)
