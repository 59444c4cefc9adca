/*
 * Keeps login and registration state in SharedPreferences, one key per setting. When nothing is
 * stored, getters return false, 0 or an empty string. The six registration steps are cumulative:
 * marking a step passed also marks every earlier one, and markAllRegistrationStepsPassed marks
 * them all along with the logged-in and profile flags. Many interface getters are aliases of a
 * single stored value; getName, getSavedUsername and getLastUsername all read the username. The
 * tracking checks combine step six with the signup method, and they use a remembered email to
 * decide whether a registration is new.
 */
package chat.anti.repositories.prefs.registration

import android.content.SharedPreferences
import chat.anti.objects.SignupMethod
import chat.anti.repositories.prefs.PrefsManager

class RegistrationPrefsManager(
    preferences: SharedPreferences
) : PrefsManager(preferences), IRegistrationPrefsManager {

    /**
     * Also read through isRemembered.
     */
    override fun isAutologin(): Boolean =
        preferences.getBoolean("autologin", false)

    fun isEverEditedProfile(): Boolean =
        preferences.getBoolean("ever_edited_profile", false)

    fun isForceAutoLogin(): Boolean =
        preferences.getBoolean("forceAutoLogin", false)

    fun getLastEmailSent(): Long =
        preferences.getLong("last_email_sent", 0)

    override fun getLastRecoverPw(): Long =
        preferences.getLong("lastRecoverPw", 0)

    /**
     * initLoginState sets this to false and markAllRegistrationStepsPassed sets it to true.
     */
    override fun isLoggedIn(): Boolean =
        preferences.getBoolean("logged_in", false)

    /**
     * The key embeds the uid, so each account has its own flag.
     */
    fun isJustFinishedRegistration(uid: String): Boolean =
        preferences.getBoolean("did_${uid}_just_finish_registration", false)

    override fun isPassedRegFive(): Boolean =
        preferences.getBoolean("passedregfive", false)

    override fun isPassedRegFour(): Boolean =
        preferences.getBoolean("passedregfour", false)

    override fun isPassedRegOne(): Boolean =
        preferences.getBoolean("passedregone", false)

    fun isPassedRegSix(): Boolean =
        preferences.getBoolean("passedregsix", false)

    override fun isPassedRegThree(): Boolean =
        preferences.getBoolean("passedregthree", false)

    override fun isPassedRegTwo(): Boolean =
        preferences.getBoolean("passedregtwo", false)

    override fun getPassword(): String =
        preferences.getString("password", "") ?: ""

    override fun getSignupMethod(): SignupMethod =
        try {
            // The stored enum name is parsed back into a SignupMethod. An unknown name, or any
            // exception while parsing, falls back to Login, which is also the default when nothing
            // is stored.
            SignupMethod.valueOf(preferences.getString("signupMethod", SignupMethod.Login.name)!!)
        } catch (_: Exception) {
            SignupMethod.Login
        }

    override fun getTraceSignup(): Long = preferences.getLong("trace_signup", 0)

    override fun getUsername(): String =
        preferences.getString("username", "") ?: ""

    /** A login with an existing account counts every registration step as passed. */
    override fun markAllRegistrationStepsPassed() =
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

    override fun setAutologin(value: Boolean) =
        putAndApply(preferences, "autologin", value)

    override fun setContactsSaved(value: Boolean) =
        putAndApply(preferences, "contacts_saved", value)

    /**
     * Uses the same uid-specific key that isJustFinishedRegistration and
     * clearJustFinishedRegistration use.
     */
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

    override fun setForceAutoLogin(value: Boolean) =
        putAndApply(preferences, "forceAutoLogin", value)

    override fun setLastEmailSent(value: Long) =
        putAndApply(preferences, "last_email_sent", value)

    override fun setLastRecoverPw(value: Long) =
        putAndApply(preferences, "lastRecoverPw", value)

    override fun setLoggedIn(value: Boolean) =
        putAndApply(preferences, "logged_in", value)

    /**
     * Passing false does nothing, so steps cannot be cleared here. Passing true writes steps one
     * to four together, but only when step four is not yet stored. For example, with only step two
     * stored, setPassedRegFour(true) writes steps one to four.
     */
    override fun setPassedRegFour(value: Boolean) =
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

    /**
     * Follows the same pattern through step five. For example, with only step one stored,
     * setPassedRegFive(true) writes steps one to five in one applyValues call.
     */
    override fun setPassedRegFive(value: Boolean) =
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

    /**
     * Step one has no earlier steps, so only its own key is written.
     */
    override fun setPassedRegOne(value: Boolean) =
        preferences.run {
            if (value && !isPassedRegOne()) {
                putAndApply(preferences, "passedregone", value)
            }
        }

    /**
     * Writes all six step keys. isRegistrationComplete, shouldTrackReg and shouldTrackPassReg read
     * the step-six flag set here.
     */
    override fun setPassedRegSix(value: Boolean) =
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

    /**
     * Writes steps one to three when step three is not yet stored; false is ignored.
     */
    override fun setPassedRegThree(value: Boolean) =
        preferences.run {
            if (value && !isPassedRegThree()) {
                applyValues(
                    "passedregone" to true,
                    "passedregtwo" to true,
                    "passedregthree" to true
                )
            }
        }

    /**
     * Writes steps one and two when step two is not yet stored; false is ignored.
     */
    override fun setPassedRegTwo(value: Boolean) =
        preferences.run {
            if (value && !isPassedRegTwo()) {
                applyValues(
                    "passedregone" to true,
                    "passedregtwo" to true
                )
            }
        }

    override fun setPassword(value: String) =
        putAndApply(preferences, "password", value)

    override fun setSignupMethod(value: SignupMethod) =
        putAndApply(preferences, "signupMethod", value.name)

    override fun setTraceSignup(value: Long) =
        putAndApply(preferences, "trace_signup", value)

    override fun getEmailCount(): Int =
        preferences.getInt("email_count", 0)

    override fun setEmailCount(value: Int) =
        putAndApply(preferences, "email_count", value)

    override fun setUsername(value: String) =
        putAndApply(preferences, "username", value)

    /**
     * Reads the stored count, which is 0 when unset, and saves it plus one, so the first call
     * stores 1.
     */
    override fun incrementEmailCount() =
        setEmailCount(getEmailCount() + 1)


    // The settings above under the names the app calls them by.
    override fun getLastUsername(): String = getUsername()
    override fun getName(): String = getUsername()
    override fun getSavedUsername(): String = getUsername()
    override fun getPass(): String = getPassword()
    override fun getSavedPassword(): String = getPassword()
    override fun isRemembered(): Boolean = isAutologin()
    override fun hasProfile(): Boolean = isEverEditedProfile()
    /**
     * Registration counts as complete only once step six is stored.
     */
    override fun isRegistrationComplete(): Boolean = isPassedRegSix()

    /** The login screen starts logged out; leaving it through a login forces the automatic login again. */
    override fun initLoginState() = setLoggedIn(false)
    override fun restoreLoginState() = setForceAutoLogin(true)

    override fun setLogoutRequested(value: Boolean) = putAndApply(preferences, "logout_requested", value)

    /**
     * reg_email is kept apart from tracked_reg_email, which is the key isNewRegEmail compares
     * against.
     */
    override fun setRegEmail(value: String) = putAndApply(preferences, "reg_email", value)

    /** The email of the last account whose registration was logged, so each is logged once. */
    override fun isNewRegEmail(email: String?): Boolean = preferences.getString("tracked_reg_email", null) != email
    /**
     * A null email is saved as an empty string.
     */
    override fun saveRegEmail(email: String?) = putAndApply(preferences, "tracked_reg_email", email ?: "")
    /**
     * A registration is trackable once step six is passed, whatever the signup method.
     */
    override fun shouldTrackReg(): Boolean = isPassedRegSix()
    /**
     * Narrower than shouldTrackReg: it also requires the stored signup method to be Login. Login
     * is also the fallback for a missing or unreadable method.
     */
    override fun shouldTrackPassReg(): Boolean = isPassedRegSix() && getSignupMethod() == SignupMethod.Login
}
