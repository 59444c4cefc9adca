/*
 * Models a server error payload with code, subCode and message. Gson fills it from JSON, and two
 * errors are equal only when all three fields match.
 */
package chat.anti.objects

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class ParseError {
    /**
     * The SerializedName keys match the JSON field names. With private setters, Gson, which writes
     * fields reflectively, is the only writer.
     */
    @SerializedName("code")
    private var code = 0
    @SerializedName("subCode")
    private var subCode = 0
    @SerializedName("message")
    var message: String? = null
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ParseError) return false
        if (code != other.code) return false
        if (subCode != other.subCode) return false
        if (message != other.message) return false
        return true
    }

    override fun hashCode(): Int {
        var result = code
        result = 31 * result + subCode
        result = 31 * result + (message?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ParseError(code=$code, subCode=$subCode, message=$message)"
    }

    companion object {
        /**
         * An exception's message carries the same error JSON that parse reads.
         */
        fun fromMessage(message: String?): ParseError? = parse(message)

        /**
         * Returns null instead of throwing. Malformed JSON is caught, its stack trace is printed
         * and result stays unset. Gson also yields null for a null input.
         */
        fun parse(errorString: String?): ParseError? {
            var result: ParseError? = null
            try {
                val gson = Gson()
                result = gson.fromJson(errorString, ParseError::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return result
        }
    }
}
