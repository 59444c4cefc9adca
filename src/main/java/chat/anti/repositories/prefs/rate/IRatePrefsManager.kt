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

    fun isRateEnabled(): Boolean
    fun getRateInt(): Int
    fun getRateIntB(): Int
    fun isRateFlag(): Boolean
    fun setRateFlagB(value: Boolean)
    fun setRateDialogShown(value: Boolean)
    fun resetRate()
    fun setAppRated(value: Boolean)
    fun setRateSkipped(value: Boolean)
}
