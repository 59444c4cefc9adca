/*
 * Keeps app-rating state in SharedPreferences, with defaults taken from the remote app-rate
 * config, which is read fresh through RemoteConfigManager on every access. The show limit counts
 * down through decrementRateLimit, is exhausted at zero or below, and refills to the configured
 * session limit when the session turns from inactive to active. The launch-count target steps
 * through the configured appStartTimesToTrigger array via advanceLaunchTimeTarget. When the array
 * runs out, launch-time rating is switched off. Chat tracking states are stored as JSON under the
 * dialogue id itself as the key, in the same preferences as the settings.
 */
package chat.anti.repositories.prefs.rate

import android.content.SharedPreferences
import chat.anti.RemoteConfigManager
import chat.anti.conversation.model.ChatTrackingState
import chat.anti.objects.AppRateConfig
import chat.anti.repositories.prefs.PrefsManager

class RatePrefsManager(
    preferences: SharedPreferences
) : PrefsManager(preferences), IRatePrefsManager {
    /**
     * This is re-read on each access, so a config that arrives later changes the defaults below.
     * It is null when RemoteConfigManager has no instance or returns no config.
     */
    private val appRateConfig: AppRateConfig? get() = RemoteConfigManager.instance?.getAppRateConfig()
    private val rateLaunchTimes: IntArray? get() = appRateConfig?.appStartTimesToTrigger

    /**
     * Without a config the default limit is Int.MAX_VALUE, far from the zero at which
     * rateLimitExhausted turns true.
     */
    private val defaultRateLimit: Int get() = appRateConfig?.sessionLimit ?: Int.MAX_VALUE
    private val rateLimitExhausted: Boolean get() = rateLimit <= 0
    /**
     * Until a limit has been written, the current default is returned, so a changed config also
     * changes a limit that was never saved.
     */
    private val rateLimit: Int get() = preferences.getInt("show_rate_limit", defaultRateLimit)

    override fun isRateLaunchTimesOff(): Boolean =
        preferences.getBoolean("rate_launch_times_off", false)
    override fun getRateLaunchedTimeTarget(): Int = run {
        // The first configured launch count is the default target. A missing config, an empty
        // array or a first entry of 0 all give 0.
        val defaultRateLaunchedTimeTarget = rateLaunchTimes?.getOrNull(0) ?: 0
        // Reading the target has a side effect: a zero default turns launch-time rating off, even
        // when a stored target exists.
        if (defaultRateLaunchedTimeTarget == 0) {
            setRateLaunchTimesOff(true)
        }
        preferences.getInt("rate_launched_time_target", defaultRateLaunchedTimeTarget)
    }
    override fun getAppRateShowCount(): Int = preferences.getInt("app_rate_show_count", 0)

    fun isRateShownOnLaunchedTime(): Boolean =
        preferences.getBoolean("rate_shown_on_launched_time", false)

    fun setRateLaunchTimesOff(boolean: Boolean) =
        putAndApply(preferences, "rate_launch_times_off", boolean)
    private fun setRateLaunchedTimeTarget(int: Int) =
        putAndApply(preferences, "rate_launched_time_target", int)
    fun setRateShownOnLaunchedTime(boolean: Boolean) =
        putAndApply(preferences, "rate_shown_on_launched_time", boolean)
    private fun setRateLimit(int: Int) =
        putAndApply(preferences, "show_rate_limit", int)

    override fun setRatedNegative(boolean: Boolean) =
        putAndApply(preferences, "rated_negative", boolean)
    /**
     * Reads the current limit, or the default if none is stored, and saves one less. For example,
     * a session limit of 3 becomes 2. There is no floor, so the value can go below zero.
     */
    override fun decrementRateLimit() = setRateLimit(rateLimit - 1)

    private fun resetRateLimit() = setRateLimit(defaultRateLimit)

    // Moves the target to the next configured launch count; past the last one, launch-time rating is turned off.
    override fun advanceLaunchTimeTarget() {
        val launchTimes = rateLaunchTimes
        if (launchTimes != null) {
            // Example: with launch times [3, 10, 25], a target of 10 gives index 1, so the new
            // target is 25. A target of 25, or one not in the array, falls through to 0 with
            // launch-time rating off.
            val index = launchTimes.indexOf(getRateLaunchedTimeTarget())
            val nextIndex = index.takeIf { it != -1 && it != launchTimes.lastIndex }
            if (nextIndex != null) {
                setRateLaunchedTimeTarget(launchTimes[nextIndex + 1])
                setRateLaunchTimesOff(false)
                return
            }
        }
        setRateLaunchedTimeTarget(0)
        setRateLaunchTimesOff(true)
    }

    /**
     * The dialogue id is used as the key without any prefix.
     */
    override fun saveTrackingState(dialogueId: String, chatTrackingState: ChatTrackingState) =
        putAndApply(preferences, dialogueId, chatTrackingState.toJson())
    override fun isRatedPositive(): Boolean =
        preferences.getBoolean("rated_positive", false)

    override fun setRatedPositive(boolean: Boolean) =
        putAndApply(preferences, "rated_positive", boolean)

    override fun isRateLimitExceeded(): Boolean = rateLimitExhausted

    override fun getTrackingState(dialogueID: String): ChatTrackingState {
        // A dialogue with no stored entry gets a fresh default ChatTrackingState.
        return preferences.getString(dialogueID, null)
            ?.let { ChatTrackingState.fromJson(it) }
            ?: ChatTrackingState()
    }

    /**
     * Defaults to true, so a first setSessionActive(true) on empty preferences does not reset the
     * limit.
     */
    override fun isSessionActive(): Boolean =
        preferences.getBoolean("is_session_active", true)

    override fun setSessionActive(value: Boolean) {
        // The limit is refilled only on an inactive-to-active change, so repeated true calls keep
        // the current count.
        if (!isSessionActive() && value) resetRateLimit()
        putAndApply(preferences, "is_session_active", value)
    }

    // The settings above under the names the app calls them by.
    override fun isRateDialogShown(): Boolean = isRateShownOnLaunchedTime()
    override fun setRateDialogShown(value: Boolean) = setRateShownOnLaunchedTime(value)
    override fun setAppRated(value: Boolean) = setRatedPositive(value)
    override fun setRateSkipped(value: Boolean) = putAndApply(preferences, "rate_skipped", value)

}
