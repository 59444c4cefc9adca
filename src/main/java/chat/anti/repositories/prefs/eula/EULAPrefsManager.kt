/*
 * Persists agreement acceptance as two Boolean flags and a version string; each is read fresh on
 * every access and written with applyValues. isEulaAccepted reflects only the original agreement
 * flag, while the new-EULA flag and the version are exposed separately.
 */
package chat.anti.repositories.prefs.eula

import android.content.SharedPreferences
import chat.anti.repositories.prefs.PrefsManager

class EULAPrefsManager(preferences: SharedPreferences) : PrefsManager(preferences), IEULAPrefsManager {

    override val isAgreementAccepted: Boolean
        get() = preferences.getBoolean("didUserAcceptedAgreement", false)

    override fun setAgreementAccepted(value: Boolean) {
        preferences.applyValues("didUserAcceptedAgreement" to value)
    }

    override val isNewEulaAccepted: Boolean
        get() = preferences.getBoolean("didUserAcceptedNewEula", false)

    /**
     * A missing key or a stored null both read as an empty string.
     */
    override val acceptedAgreementVersion: String
        get() = preferences.getString("acceptedAgreementVersion", "") ?: ""


    override fun setNewEulaAccepted(value: Boolean) {
        preferences.applyValues("didUserAcceptedNewEula" to value)
    }

    override fun setAcceptedAgreementVersion(value: String) {
        preferences.applyValues("acceptedAgreementVersion" to value)
    }

    override fun isEulaAccepted(): Boolean = isAgreementAccepted

}
