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

    override fun isLoggedIn(): Boolean =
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

    override fun getPassword(): String =
        preferences.getString("password", "") ?: ""

    override fun getSignupMethod(): SignupMethod =
        try {
            SignupMethod.valueOf(preferences.getString("signupMethod", SignupMethod.Login.name)!!)
        } catch (_: Exception) {
            SignupMethod.Login
        }

    fun getTraceSignup(): Long = preferences.getLong("trace_signup", 0)

    override fun getUsername(): String =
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

    override fun setLoggedIn(value: Boolean) =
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

    override fun setSignupMethod(value: SignupMethod) =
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


    // The settings above under the names the app calls them by.
    override fun getRegistrationToken(): String = getUsername()
    override fun getLastUsername(): String = getUsername()
    override fun getName(): String = getUsername()
    override fun getSavedUsername(): String = getUsername()
    override fun setRegistrationString(value: String) = setUsername(value)
    override fun getRegistrationStringB(): String = getPassword()
    override fun getPass(): String = getPassword()
    override fun getSavedPassword(): String = getPassword()
    override fun setRegistrationValue(value: String) = setPassword(value)
    override fun isRemembered(): Boolean = isAutologin()
    override fun isRegistrationFlag(): Boolean = isAutologin()
    override fun setRegistrationFlagB(value: Boolean) = setAutologin(value)
    override fun setRegistrationFlagM(value: Boolean) = setLoggedIn(value)
    override fun setRegistrationFlagL(value: Boolean) = setForceAutoLogin(value)
    override fun setRegistrationFlagC(value: Boolean) = setContactsSaved(value)
    override fun hasProfile(): Boolean = isEverEditedProfile()
    override fun setRegistrationFlagG(value: Boolean) = setPassedRegOne(value)
    override fun setRegistrationFlagK(value: Boolean) = setPassedRegTwo(value)
    override fun setRegistrationFlagI(value: Boolean) = setPassedRegThree(value)
    override fun setRegistrationFlagF(value: Boolean) = setPassedRegFour(value)
    override fun setRegistrationFlagE(value: Boolean) = setPassedRegFive(value)
    override fun setRegistrationFlagH(value: Boolean) = setPassedRegSix(value)
    override fun isRegistrationVerified(): Boolean = isPassedRegOne()
    override fun isRegistrationSynced(): Boolean = isPassedRegTwo()
    override fun isRegistrationSent(): Boolean = isPassedRegThree()
    override fun isRegistrationLocked(): Boolean = isPassedRegFour()
    override fun isRegistrationActive(): Boolean = isPassedRegFive()
    override fun isRegistrationPending(): Boolean = isPassedRegSix()
    override fun isRegistrationComplete(): Boolean = isPassedRegSix()
    override fun isRegistrationFlagJ(): Boolean = isPassedRegSix()

    /** A login with an existing account counts every registration step as passed. */
    override fun clearRegistration() {
        markAllRegistrationStepsPassed()
    }

    override fun setRegistrationLong(value: Long) = setTraceSignup(value)
    override fun getRegistrationLongC(): Long = getTraceSignup()
    override fun getRegistrationLongF(): Long = getTraceSignup()

    // Password recovery: time of the last request, requests counted since, time the mail went out.
    override fun getRegistrationLongB(): Long = getLastRecoverPw()
    override fun setRegistrationLongD(value: Long) = setLastRecoverPw(value)
    override fun getRegistrationCount(): Int = getEmailCount()
    override fun setRegistrationInt(value: Int) = setEmailCount(value)
    override fun resetRegistration() = incrementEmailCount()
    override fun setRegistrationLongE(value: Long) = setLastEmailSent(value)

    /** The login screen starts logged out; leaving it through a login forces the automatic login again. */
    override fun initLoginState() = setLoggedIn(false)
    override fun restoreLoginState() = setForceAutoLogin(true)

    override fun isLoggedOut(value: Boolean) = putAndApply(preferences, "logout_requested", value)

    override fun setRegistrationEmailB(value: String) = putAndApply(preferences, "reg_email", value)

    /** The email of the last account whose registration was logged, so each is logged once. */
    override fun isNewRegEmail(email: String?): Boolean = preferences.getString("tracked_reg_email", null) != email
    override fun saveRegEmail(email: String?) = putAndApply(preferences, "tracked_reg_email", email ?: "")
    override fun shouldTrackReg(): Boolean = isPassedRegSix()
    override fun shouldTrackPassReg(): Boolean = isPassedRegSix() && getSignupMethod() == SignupMethod.Login
}
