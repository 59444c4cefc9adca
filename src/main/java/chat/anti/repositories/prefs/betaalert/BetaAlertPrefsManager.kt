/*
 * Stores a beta alert timestamp under one key; this class offers no way to read it back.
 */
package chat.anti.repositories.prefs.betaalert

import android.content.SharedPreferences
import chat.anti.repositories.prefs.PrefsManager

class BetaAlertPrefsManager(preferences: SharedPreferences) : PrefsManager(preferences),
    IBetaAlertPrefsManager {

    fun setBetaAlertTimestamp(value: Long) = preferences.putAndApply("BETA_ALERT_TIMESTAMP", value)

}
