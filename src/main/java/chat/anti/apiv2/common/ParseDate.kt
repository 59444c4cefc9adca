/*
 * Holds a Parse JSON date and converts it to and from java.util.Date in UTC. For example,
 * formatDate(new Date(0)) gives iso "1970-01-01T00:00:00.000Z".
 */
package chat.anti.apiv2.common

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A date as Parse encodes it in JSON: {"__type":"Date","iso":"2024-05-02T10:11:12.013Z"}, always
 * in UTC with milliseconds.
 */
data class ParseDate(
    @SerializedName("__type")
    val type: String = "Date",
    @SerializedName("iso")
    val iso: String
) {
    /**
     * Throws ParseException if iso does not match the pattern exactly.
     */
    fun toDate(): Date = isoFormat().parse(iso)!!

    companion object {
        /**
         * A new formatter is made on each call because SimpleDateFormat is not thread-safe.
         */
        private fun isoFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        @JvmStatic
        fun formatDate(date: Date): ParseDate = ParseDate(iso = isoFormat().format(date))
    }
}
