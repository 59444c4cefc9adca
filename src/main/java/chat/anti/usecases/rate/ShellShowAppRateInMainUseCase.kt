/*
 * Decides whether the app-rate prompt is shown on the main screen, using the PrefsRepository
 * instance captured when the object is first used. shouldShowAppRate asks the provider for the
 * user once. It then requires the ban and VIP check, a low enough show count, no positive rating,
 * a rate limit not exceeded, no shown flag and a launch count at the target. When the prompt is
 * not shown, a set shown flag is cleared.
 */
package chat.anti.usecases.rate

import android.util.Log
import chat.anti.objects.LastBanInfo
import chat.anti.objects.wrappers.ParseUserWrapper
import chat.anti.repositories.PrefsRepository
import java.util.Date

object ShellShowAppRateInMainUseCase {
    private val prefsRepository = PrefsRepository.getInstance()

    private fun isRatingAllowedByLaunches(currentUser: ParseUserWrapper,
                                          lastBanInfo: LastBanInfo?,
                                          now: Date,
                                          mainActivityLaunchTime: Int) =
        lastBanInfo?.let {
            // More than 10 recorded launches from getAppRateShowCount blocks rating, so 11 fails.
            currentUser.canRate(lastBanInfo, now) && mainActivityLaunchTime <= 10
        } ?: false

    private fun hasReachedLaunchTarget(prefsRepository: PrefsRepository): Boolean {
        // Needs isRateLaunchTimesOff false and launch at least getRateLaunchedTimeTarget: 5 of 5
        // passes, 4 of 5 fails.
        // The target is read first: with no launch times configured it turns the targets off.
        val target = prefsRepository.getRateLaunchedTimeTarget()
        val result = !prefsRepository.isRateLaunchTimesOff() && prefsRepository.launch >= target
        // The log reads the preferences again rather than reusing target and result.
        Log.d("RateMain", """{reached=$result} Launch times [${prefsRepository.launch}],
               | targets off [${prefsRepository.isRateLaunchTimesOff()}], 
               | target [${prefsRepository.getRateLaunchedTimeTarget()}]
            """.trimMargin())
        return result
    }

    @JvmStatic
    fun shouldShowAppRate(lastBanInfo: LastBanInfo,
                          currentUserProvider: () -> ParseUserWrapper?): Boolean {
        val rateUsPrefsManager = prefsRepository
        val uncertainCurrentUser = currentUserProvider()

        // A null user from the provider gives false without reading or changing any preference.
        return if (uncertainCurrentUser != null) {
            val now = Date()
            val canRate = isRatingAllowedByLaunches(currentUser = uncertainCurrentUser,
                lastBanInfo = lastBanInfo,
                now = now,
                mainActivityLaunchTime = rateUsPrefsManager.getAppRateShowCount())
            val hasReachedTargetDialogueCount = hasReachedLaunchTarget(rateUsPrefsManager)
            // The && chain short-circuits left to right, so with canRate false the later
            // preference reads are skipped. hasReachedLaunchTarget has already run and logged by
            // then.
            val shouldShow = canRate &&
                    !rateUsPrefsManager.isRatedPositive() &&
                    !rateUsPrefsManager.isRateLimitExceeded() &&
                    !rateUsPrefsManager.isRateDialogShown() &&
                    hasReachedTargetDialogueCount
            Log.d("RateMain", """"{show=$shouldShow} Can user rate [$canRate],
                |was rate shown [${rateUsPrefsManager.isRateDialogShown()}],
                |target reached [$hasReachedTargetDialogueCount],
                |has rated [${rateUsPrefsManager.isRatedPositive()}]
            """".trimMargin())
            if (shouldShow) {
                // Showing calls advanceLaunchTimeTarget and spends one unit of the rate limit.
                rateUsPrefsManager.advanceLaunchTimeTarget()
                rateUsPrefsManager.decrementRateLimit()
            } else {
                val isRateDialogShown = rateUsPrefsManager.isRateDialogShown()
                // Clearing the shown flag lets a later call pass the isRateDialogShown check; this
                // function itself never sets the flag to true.
                if (isRateDialogShown) rateUsPrefsManager.setRateDialogShown(false)
            }
            shouldShow
        } else {
            false
        }

    }
}
