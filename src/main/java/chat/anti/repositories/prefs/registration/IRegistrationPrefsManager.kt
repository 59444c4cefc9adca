package chat.anti.repositories.prefs.registration

import chat.anti.objects.SignupMethod

interface IRegistrationPrefsManager {

    fun isLoggedIn(): Boolean
    fun getPassword(): String
    fun getSignupMethod(): SignupMethod
    fun getUsername(): String
    fun setLoggedIn(value: Boolean)
    fun setSignupMethod(value: SignupMethod)
    fun getRegistrationToken(): String
    fun getLastUsername(): String
    fun getName(): String
    fun getSavedUsername(): String
    fun setRegistrationString(value: String)
    fun getRegistrationStringB(): String
    fun getPass(): String
    fun getSavedPassword(): String
    fun setRegistrationValue(value: String)
    fun isRemembered(): Boolean
    fun isRegistrationFlag(): Boolean
    fun setRegistrationFlagB(value: Boolean)
    fun setRegistrationFlagM(value: Boolean)
    fun setRegistrationFlagL(value: Boolean)
    fun setRegistrationFlagC(value: Boolean)
    fun hasProfile(): Boolean
    fun setRegistrationFlagG(value: Boolean)
    fun setRegistrationFlagK(value: Boolean)
    fun setRegistrationFlagI(value: Boolean)
    fun setRegistrationFlagF(value: Boolean)
    fun setRegistrationFlagE(value: Boolean)
    fun setRegistrationFlagH(value: Boolean)
    fun isRegistrationVerified(): Boolean
    fun isRegistrationSynced(): Boolean
    fun isRegistrationSent(): Boolean
    fun isRegistrationLocked(): Boolean
    fun isRegistrationActive(): Boolean
    fun isRegistrationPending(): Boolean
    fun isRegistrationComplete(): Boolean
    fun isRegistrationFlagJ(): Boolean
    fun clearRegistration()
    fun setRegistrationLong(value: Long)
    fun getRegistrationLongC(): Long
    fun getRegistrationLongF(): Long
    fun getRegistrationLongB(): Long
    fun setRegistrationLongD(value: Long)
    fun getRegistrationCount(): Int
    fun setRegistrationInt(value: Int)
    fun resetRegistration()
    fun setRegistrationLongE(value: Long)
    fun initLoginState()
    fun restoreLoginState()
    fun isLoggedOut(value: Boolean)
    fun setRegistrationEmailB(value: String)
    fun isNewRegEmail(email: String?): Boolean
    fun saveRegEmail(email: String?)
    fun shouldTrackReg(): Boolean
    fun shouldTrackPassReg(): Boolean
}
