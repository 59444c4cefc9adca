/*
 * Immutable tracking state that round-trips through JSON with Gson. Only the @Expose-marked
 * constructor properties are written or read, so the computed shouldTrack is never stored.
 */
package chat.anti.conversation.model

import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose

data class ChatTrackingState(
    @Expose val presenceTime: Long = 0,
    @Expose val lastRateResult: Int = 0,
    @Expose val currentRound: Int = 1,
    @Expose val newRoundReached: Boolean = false,
    @Expose val hasServerApproveForRateFeature: Boolean = false,
    @Expose val trackFinished: Boolean = false,
) {
    /**
     * Computed on each read: Gson fills a restored state's fields without running the initializers.
     */
    val shouldTrack get() = newRoundReached && !trackFinished

    companion object {
        /**
         * Builds a fresh Gson with the same exclusion setting as toJson, so both directions handle
         * the same fields.
         */
        fun fromJson(json: String): ChatTrackingState {
            return GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, ChatTrackingState::class.java)
        }
    }

    fun toJson(): String = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this)
}
