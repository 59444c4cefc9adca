package chat.anti.repositories.prefs.main

/**
 * The settings that callers reach through PrefsRepository.
 */
interface IMainPrefsManager {

    fun setCountry(value: String)

    fun setAvatar(value: Int)
    fun setLanguage(value: String)
    fun addAccount(newAcc: String)
    fun getMainStringK(): String
    fun setMainStringF(value: String)
    fun getMainList(): List<String>
    fun setMainInt(value: Int)
    fun getMainListB(): List<String>
    fun addChannel(channel: String)
    fun removeChannel(channel: String)
    fun setMainStringD(value: String)
    fun getMainStringM(): String?
    fun getTheme(): String?
    fun getThemeName(): String?
    fun setMainFlagSix(value: Boolean)
    fun isIntroSeen(): Boolean
    fun setMainFlagThree(value: Boolean)
    fun isMainAvailable(): Boolean
    fun setMainFlagFive(value: Boolean)
    fun isMainFlagEnabled(): Boolean
    fun setMainFlagSeven(value: Boolean)
    fun isMainEnabled(): Boolean
    fun setMainStringL(value: String)
    fun getMainStringE(): String?
    fun isSuperpowerEnabled(): Boolean
    fun isLoveConfirmed(): Boolean
    fun setLoveConfirmed(value: Boolean)
    fun getMainIntC(): Int
    fun incrementLaunch()
    fun getMainIntD(): Int
    fun setMainString(value: String)
    fun setMainStringB(value: String)
    fun setMainStringC(value: String)
    fun setMainTimestamp(value: Long)
    fun getMainStringH(): String
    fun getMainStringI(): String
    fun getMainStringJ(): String
    fun getMainLongE(): Long
    fun getMainMap(): Map<String, Any>
    fun setMainMap(value: Map<String, Any>)
    fun setLastPauseTime(value: Long)
    fun getPowersDialogShowCount(): Int
    fun incrementPowersDialogShowCount()
    fun clearMainData()
    fun clearMainState()
    fun clearMainExtra()
    fun clearMainExtra2()
    fun setLastDialogueSync(value: Long)
    fun getClientTime(): Long
    fun getLastUpdateTime(): Long
    fun shouldSyncDialogues(): Boolean
    fun getMainLongC(): Long
    fun setMainLongF(value: Long)
    fun getPowersDialogCounter(): Int
    fun onVipConfirmed()
    fun setMainFlagTwo(value: Boolean)
    fun setMainIntF(value: Int)
    fun setMainOpened(value: Boolean)
    fun setAnotherVersionClosedAt(value: Long)
    fun isPushable(value: Boolean)
    fun isOnline(value: Boolean)
}
