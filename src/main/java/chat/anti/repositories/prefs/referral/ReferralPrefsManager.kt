/*
 * Stores the referral code in SharedPreferences under one key. referralCode reads and writes
 * through getReferral and setReferral, which returns "none" when nothing is stored.
 */
package chat.anti.repositories.prefs.referral

import android.content.SharedPreferences
import chat.anti.repositories.prefs.PrefsManager

class ReferralPrefsManager(
    preferences: SharedPreferences
) : PrefsManager(preferences), IReferralPrefsManager {

    fun getReferral(): String = preferences.getString("referral", "none") ?: "none"

    fun setReferral(value: String) =
        putAndApply(preferences, "referral", value)

    override var referralCode: String
        get() = getReferral()
        set(value) = setReferral(value)

}
