/*
 * Bundles nine preference managers into one object through Kotlin interface delegation, so each
 * call on PrefsRepository is forwarded to the manager for that interface. Seven managers share the
 * "prefs" file, while the accessories and rate managers get their own files from the Context
 * extensions. One process-wide instance is built lazily from the application context on first
 * access, and the static accessors let Java reach it.
 */
package chat.anti.repositories

import android.content.Context

import chat.anti.MainApplication
import chat.anti.repositories.prefs.accs.AccessoriesPrefsManager
import chat.anti.repositories.prefs.accs.IAccessoriesPrefsManager
import chat.anti.repositories.prefs.betaalert.BetaAlertPrefsManager
import chat.anti.repositories.prefs.betaalert.IBetaAlertPrefsManager
import chat.anti.repositories.prefs.chat.ChatPrefsManager
import chat.anti.repositories.prefs.chat.IChatPrefsManager
import chat.anti.repositories.prefs.dev.DevPrefsManager
import chat.anti.repositories.prefs.dev.IDevPrefsManager
import chat.anti.repositories.prefs.eula.EULAPrefsManager
import chat.anti.repositories.prefs.eula.IEULAPrefsManager
import chat.anti.repositories.prefs.main.IMainPrefsManager
import chat.anti.repositories.prefs.main.MainPrefsManager
import chat.anti.repositories.prefs.rate.IRatePrefsManager
import chat.anti.repositories.prefs.rate.RatePrefsManager
import chat.anti.repositories.prefs.referral.IReferralPrefsManager
import chat.anti.repositories.prefs.referral.ReferralPrefsManager
import chat.anti.repositories.prefs.registration.IRegistrationPrefsManager
import chat.anti.repositories.prefs.registration.RegistrationPrefsManager

/**
 * Single entry point to all preference managers; every interface member is
 * delegated to the manager backed by its SharedPreferences file.
 */
class PrefsRepository(context: Context) :
    IRegistrationPrefsManager by RegistrationPrefsManager(context.getPrefs()),
    IMainPrefsManager by MainPrefsManager(context.getPrefs()),
    IChatPrefsManager by ChatPrefsManager(context.getPrefs()),
    IReferralPrefsManager by ReferralPrefsManager(context.getPrefs()),
    IBetaAlertPrefsManager by BetaAlertPrefsManager(context.getPrefs()),
    IDevPrefsManager by DevPrefsManager(context.getPrefs()),
    IAccessoriesPrefsManager by AccessoriesPrefsManager(context.getAccDbPrefs()),
    IRatePrefsManager by RatePrefsManager(context.getRatePrefs()),
    IEULAPrefsManager by EULAPrefsManager(context.getPrefs()) {

    /**
     * The companion object holds the single shared instance and the static ways to reach it.
     */
    companion object {
        /**
         * The lambda runs once, on the first read of instance, so MainApplication.getAppContext()
         * must already return a context by then; building it may also clear the rate prefs.
         * Kotlin's default lazy is synchronized, so two threads reading it at once still get one
         * object.
         */
        private val lazyInstance: Lazy<PrefsRepository> = lazy {
            val context = MainApplication.getAppContext()
            PrefsRepository(context)
        }

        @JvmStatic
        @get:JvmName("instance")
        val instance: PrefsRepository by lazyInstance

        /**
         * Lets Java callers reach the instance through a static getInstance(); Kotlin callers use
         * it too.
         */
        @JvmStatic
        fun getInstance(): PrefsRepository = instance

        /**
         * Returns the same singleton typed as the narrower interface, so callers see only the rate
         * members.
         */
        @JvmStatic
        fun getRatePrefs(): IRatePrefsManager = instance

        /**
         * Same singleton, typed so callers see only the EULA members.
         */
        @JvmStatic
        fun getEulaPrefsManager(): IEULAPrefsManager = instance
    }
}
