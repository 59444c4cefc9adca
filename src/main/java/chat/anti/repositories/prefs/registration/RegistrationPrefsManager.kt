package chat.anti.repositories.prefs.registration

import android.content.SharedPreferences
import chat.anti.objects.SignupMethod
import chat.anti.repositories.prefs.PrefsManager

class RegistrationPrefsManager(
    preferences: SharedPreferences
) : PrefsManager(preferences), IRegistrationPrefsManager {

    fun isAutologin(): Boolean =
        preferences.getBoolean("autologin", false)

    fun isEverEditedProfile(): Boolean =
        preferences.getBoolean("ever_edited_profile", false)

    fun isForceAutoLogin(): Boolean =
        preferences.getBoolean("forceAutoLogin", false)

    fun getLastEmailSent(): Long =
        preferences.getLong("last_email_sent", 0)

    fun getLastRecoverPw(): Long =
        preferences.getLong("lastRecoverPw", 0)

    fun isLoggedIn(): Boolean =
        preferences.getBoolean("logged_in", false)

    fun isJustFinishedRegistration(uid: String): Boolean =
        preferences.getBoolean("did_${uid}_just_finish_registration", false)

    fun isPassedRegFive(): Boolean =
        preferences.getBoolean("passedregfive", false)

    fun isPassedRegFour(): Boolean =
        preferences.getBoolean("passedregfour", false)

    fun isPassedRegOne(): Boolean =
        preferences.getBoolean("passedregone", false)

    fun isPassedRegSix(): Boolean =
        preferences.getBoolean("passedregsix", false)

    fun isPassedRegThree(): Boolean =
        preferences.getBoolean("passedregthree", false)

    fun isPassedRegTwo(): Boolean =
        preferences.getBoolean("passedregtwo", false)

    fun getPassword(): String =
        preferences.getString("password", "") ?: ""

    fun getSignupMethod(): SignupMethod =
        try {
            SignupMethod.valueOf(preferences.getString("signupMethod", SignupMethod.Login.name)!!)
        } catch (_: Exception) {
            SignupMethod.Login
        }

    fun getTraceSignup(): Long = preferences.getLong("trace_signup", 0)

    fun getUsername(): String =
        preferences.getString("username", "") ?: ""

    fun markAllRegistrationStepsPassed() =
        preferences.commitValues(
            "passedregone" to true,
            "passedregtwo" to true,
            "passedregthree" to true,
            "passedregfour" to true,
            "passedregfive" to true,
            "passedregsix" to true,
            "logged_in" to true,
            "ever_edited_profile" to true,
            "did_login" to true,
            "saved_version" to 21080029
        )

    fun setAutologin(value: Boolean) =
        putAndApply(preferences, "autologin", value)

    fun setContactsSaved(value: Boolean) =
        putAndApply(preferences, "contacts_saved", value)

    fun setJustFinishedRegistration(uid: String) =
        putAndApply(preferences, "did_${uid}_just_finish_registration", true)

    fun clearJustFinishedRegistration(uid: String) =
        if (preferences.getBoolean("did_${uid}_just_finish_registration", false)) {
            putAndApply(preferences, "did_${uid}_just_finish_registration", false)
        } else {
            /* no-op */
        }


    fun setEverEditedProfile(value: Boolean) =
        putAndApply(preferences, "ever_edited_profile", value)

    fun setForceAutoLogin(value: Boolean) =
        putAndApply(preferences, "forceAutoLogin", value)

    fun setLastEmailSent(value: Long) =
        putAndApply(preferences, "last_email_sent", value)

    fun setLastRecoverPw(value: Long) =
        putAndApply(preferences, "lastRecoverPw", value)

    fun setLoggedIn(value: Boolean) =
        putAndApply(preferences, "logged_in", value)

    fun setPassedRegFour(value: Boolean) =
        preferences.run {
            if (value && !isPassedRegFour()) {
                applyValues(
                    "passedregone" to true,
                    "passedregtwo" to true,
                    "passedregthree" to true,
                    "passedregfour" to true
                )
            }
        }

    fun setPassedRegFive(value: Boolean) =
        preferences.run {
            if (value && !isPassedRegFive()) {
                applyValues(
                    "passedregone" to true,
                    "passedregtwo" to true,
                    "passedregthree" to true,
                    "passedregfour" to true,
                    "passedregfive" to true
                )
            }
        }

    fun setPassedRegOne(value: Boolean) =
        preferences.run {
            if (value && !isPassedRegOne()) {
                putAndApply(preferences, "passedregone", value)
            }
        }

    fun setPassedRegSix(value: Boolean) =
        preferences.run {
            if (value && !isPassedRegSix()) {
                applyValues(
                    "passedregone" to true,
                    "passedregtwo" to true,
                    "passedregthree" to true,
                    "passedregfour" to true,
                    "passedregfive" to true,
                    "passedregsix" to true
                )
            }
        }

    fun setPassedRegThree(value: Boolean) =
        preferences.run {
            if (value && !isPassedRegThree()) {
                applyValues(
                    "passedregone" to true,
                    "passedregtwo" to true,
                    "passedregthree" to true
                )
            }
        }

    fun setPassedRegTwo(value: Boolean) =
        preferences.run {
            if (value && !isPassedRegTwo()) {
                applyValues(
                    "passedregone" to true,
                    "passedregtwo" to true
                )
            }
        }

    fun setPassword(value: String) =
        putAndApply(preferences, "password", value)

    fun setSignupMethod(value: SignupMethod) =
        putAndApply(preferences, "signupMethod", value.name)

    fun setTraceSignup(value: Long) =
        putAndApply(preferences, "trace_signup", value)

    fun getEmailCount(): Int =
        preferences.getInt("email_count", 0)

    fun setEmailCount(value: Int) =
        putAndApply(preferences, "email_count", value)

    fun setUsername(value: String) =
        putAndApply(preferences, "username", value)

    fun incrementEmailCount() =
        setEmailCount(getEmailCount() + 1)

}
