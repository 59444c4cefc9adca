/*
 * Stores accessory version numbers and the last-check time in the supplied preferences, and each
 * setter writes one key with apply. hasUpdate compares the stored available and current versions,
 * both of which read as 0 when absent.
 */
package chat.anti.repositories.prefs.accs

import android.content.SharedPreferences
import chat.anti.repositories.prefs.PrefsManager

class AccessoriesPrefsManager(preferences: SharedPreferences): PrefsManager(preferences), IAccessoriesPrefsManager {
    override val availableVersion: Int
        get() = getPreferences().getInt("availableVersion", 0)

    override fun setCurrentVersion(version: Int) {
        putAndApply(
            getPreferences(),
            "currentVersion",
            version
        )
    }

    override val currentVersion: Int
        get() = getPreferences().getInt("currentVersion", 0)

    override fun setAvailableVersion(version: Int) {
        putAndApply(
            getPreferences(),
            "availableVersion",
            version
        )
    }

    override fun setLastCheck(time: Long) {
        putAndApply(
            getPreferences(),
            "lastCheck",
            time
        )
    }

    /**
     * For example, available 5 and current 3 gives true, while two unset versions give 0 > 0,
     * which is false.
     */
    override fun hasUpdate(): Boolean = availableVersion > currentVersion
}
