/*
 * Decides whether to show the EULA from the current EULA version and the acceptance state kept in
 * the EULA prefs, which are looked up again on each read. If there is no current version, it
 * returns false.
 */
package chat.anti.usecases

import chat.anti.RemoteConfigManager
import chat.anti.helpers.extensions.getCurrentEulaVersion
import chat.anti.repositories.PrefsRepository
import chat.anti.repositories.prefs.eula.IEULAPrefsManager

object DoNeedToShowEULA {

    private val prefsManager: IEULAPrefsManager
        get() = PrefsRepository.getEulaPrefsManager()

    @JvmStatic
    fun shouldShow(): Boolean {
        val currentVersion = getCurrentEulaVersion() ?: return false
        val remoteConfig = RemoteConfigManager.getInstance()
        
        val storedVersion = prefsManager.acceptedAgreementVersion
        val isAccepted = prefsManager.isAgreementAccepted
        
        // A version mismatch or a missing acceptance is enough to show it. Otherwise the new EULA
        // must still be unaccepted and the new-popup flag enabled, and a missing config counts as
        // disabled.
        val shouldShow = currentVersion != storedVersion || !isAccepted || 
            (!prefsManager.isNewEulaAccepted && (remoteConfig?.isNewEulaPopupEnabled() ?: false))
        
        return shouldShow
    }
}
