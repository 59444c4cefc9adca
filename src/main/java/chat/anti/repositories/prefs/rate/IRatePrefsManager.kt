/*
 * Declares the stored state behind the app-rating prompt. This covers whether the user rated
 * positively or negatively or skipped, a per-session limit on how often the prompt may appear, the
 * launch-count target that triggers it, and the chat tracking state kept for each dialogue.
 * RatePrefsManager implements it over SharedPreferences.
 */
package chat.anti.repositories.prefs.rate

import chat.anti.conversation.model.ChatTrackingState

interface IRatePrefsManager {
    fun setRatedNegative(boolean: Boolean)
    fun decrementRateLimit()
    fun saveTrackingState(selectedDialogueID: String, trackingState: ChatTrackingState)
    fun isRatedPositive(): Boolean

    fun setRatedPositive(boolean: Boolean)
    fun isRateLimitExceeded(): Boolean

    fun getTrackingState(dialogueID: String): ChatTrackingState

    fun isSessionActive(): Boolean
    fun setSessionActive(value: Boolean)

    fun isRateLaunchTimesOff(): Boolean
    fun getRateLaunchedTimeTarget(): Int
    fun getAppRateShowCount(): Int
    fun isRateDialogShown(): Boolean
    fun setRateDialogShown(value: Boolean)
    fun advanceLaunchTimeTarget()
    fun setAppRated(value: Boolean)
    fun setRateSkipped(value: Boolean)
}
