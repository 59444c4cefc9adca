/*
 * Declares the stored login and registration state. It covers credentials and signup method, login
 * and autologin flags, six ordered registration steps, a timestamp and a counter for sent emails,
 * and which registration email was already tracked. In RegistrationPrefsManager several getters
 * alias one setting; for example, getName and getSavedUsername both return the username. Step six
 * has no isPassed getter here; its state is read through isRegistrationComplete, shouldTrackReg
 * and shouldTrackPassReg.
 */
package chat.anti.repositories.prefs.registration

import chat.anti.objects.SignupMethod

interface IRegistrationPrefsManager {

    fun isLoggedIn(): Boolean
    fun getPassword(): String
    fun getSignupMethod(): SignupMethod
    fun getUsername(): String
    fun setLoggedIn(value: Boolean)
    fun setSignupMethod(value: SignupMethod)
    fun getLastUsername(): String
    fun getName(): String
    fun getSavedUsername(): String
    fun setUsername(value: String)
    fun getPass(): String
    fun getSavedPassword(): String
    fun setPassword(value: String)
    fun isRemembered(): Boolean
    fun isAutologin(): Boolean
    fun setAutologin(value: Boolean)
    fun setForceAutoLogin(value: Boolean)
    fun setContactsSaved(value: Boolean)
    fun hasProfile(): Boolean
    fun setPassedRegOne(value: Boolean)
    fun setPassedRegTwo(value: Boolean)
    fun setPassedRegThree(value: Boolean)
    fun setPassedRegFour(value: Boolean)
    fun setPassedRegFive(value: Boolean)
    fun setPassedRegSix(value: Boolean)
    fun isPassedRegOne(): Boolean
    fun isPassedRegTwo(): Boolean
    fun isPassedRegThree(): Boolean
    fun isPassedRegFour(): Boolean
    fun isPassedRegFive(): Boolean
    fun isRegistrationComplete(): Boolean
    /**
     * Returns the Boolean result of writing all step flags in one commitValues call.
     */
    fun markAllRegistrationStepsPassed(): Boolean
    fun setTraceSignup(value: Long)
    fun getTraceSignup(): Long
    fun getLastRecoverPw(): Long
    fun setLastRecoverPw(value: Long)
    fun getEmailCount(): Int
    fun setEmailCount(value: Int)
    fun incrementEmailCount()
    fun setLastEmailSent(value: Long)
    fun initLoginState()
    fun restoreLoginState()
    fun setLogoutRequested(value: Boolean)
    fun setRegEmail(value: String)
    fun isNewRegEmail(email: String?): Boolean
    fun saveRegEmail(email: String?)
    fun shouldTrackReg(): Boolean
    fun shouldTrackPassReg(): Boolean
}
