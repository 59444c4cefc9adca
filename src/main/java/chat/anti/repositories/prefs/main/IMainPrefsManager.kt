/*
 * Declares the main-settings contract that MainPrefsManager implements, with one SharedPreferences
 * key per member plus alias methods for its named properties. Several members share storage there:
 * getTheme and getThemeName return the same value, getClientTime and getLastUpdateTime both return
 * the last dialogue sync time, and getPowersDialogShowCount and clearMainData act on one counter.
 */
package chat.anti.repositories.prefs.main

/**
 * The settings that callers reach through PrefsRepository.
 */
interface IMainPrefsManager {

    fun setCountry(value: String)

    fun setAvatar(value: Int)
    fun setLanguage(value: String)
    fun addAccount(newAcc: String)
    val country: String
    fun getAccounts(): List<String>
    /**
     * MainPrefsManager rejects negative values with IllegalArgumentException.
     */
    fun setSentSms(value: Int)
    fun getSubscribedPushChannels(): List<String>
    fun addChannel(channel: String)
    fun removeChannel(channel: String)
    fun setTheme(value: String)
    fun getTheme(): String?
    fun getThemeName(): String?
    fun setIntroSeen(value: Boolean)
    fun isIntroSeen(): Boolean
    var enableNotificationSpamFilter: Boolean
    var useNewDesign: Boolean
    var showDesignSwitcher: Boolean
    val testcase: Boolean
    /**
     * MainPrefsManager returns null until a value is written, and stores an assigned null as an
     * empty string.
     */
    var lastSentDesignVariant: String?
    fun isSuperpowerEnabled(): Boolean
    fun isLoveConfirmed(): Boolean
    fun setLoveConfirmed(value: Boolean)
    val launch: Int
    fun incrementLaunch()
    val retnotShown: Int
    var retnotMessage: String
    var retnotTitle: String
    var retnotType: String
    var retnotHours: Long
    fun getGroupOpens(): Map<String, Any>
    fun setGroupOpens(value: Map<String, Any>)
    fun setLastPauseTime(value: Long)
    fun getPowersDialogShowCount(): Int
    fun incrementPowersDialogShowCount()
    fun clearMainData()
    fun resetRatingDefaults()
    fun markRetnotShown()
    fun resetRetentionNotificationUnregistered()
    fun setLastDialogueSync(value: Long)
    fun getClientTime(): Long
    fun getLastUpdateTime(): Long
    fun shouldSyncDialogues(): Boolean
    fun getLastChatNotification(): Long
    fun setLastChatNotification(value: Long)
    fun getPowersDialogCounter(): Int
    fun onVipConfirmed()
    fun setMainFlagTwo(value: Boolean)
    fun setRegProgress(value: Int)
    fun setMainOpened(value: Boolean)
    fun setAnotherVersionClosedAt(value: Long)
    fun setPushable(value: Boolean)
    fun setOnline(value: Boolean)
}
