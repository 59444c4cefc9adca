/*
 * Keeps housekeeping timestamps in SharedPreferences, each a Long under its own key and written
 * with putAndApply. Most of them default to 0 when unset, so on a fresh install they read as if
 * the event happened at the epoch.
 */
package chat.anti.repositories.prefs.dev

import android.content.SharedPreferences
import chat.anti.repositories.prefs.PrefsManager
import java.util.Date

class DevPrefsManager(preferences: SharedPreferences) : PrefsManager(preferences), IDevPrefsManager {

    override var installDate: Long
        get() = preferences.getLong("install_date", 0)
        set(value) = preferences.putAndApply("install_date", value)


    /**
     * An unset value reads as the current time, so a cache that was never cleared looks freshly
     * cleared on every read until a date is stored.
     */
    override var imageCacheClearDate: Long
        get() = preferences.getLong("image_cache_clear_date", System.currentTimeMillis())
        set(value) = preferences.putAndApply("image_cache_clear_date", value)

    /**
     * With the default 0, isGmcCheckDue reports due at once. After time T is stored, it turns true
     * at T plus 20,000 ms.
     */
    var lastGmc: Long
        get() = preferences.getLong("lastgmc", 0)
        set(value) = preferences.putAndApply("lastgmc", value)

    /**
     * Reports whether at least 20 seconds have passed since the stored GMC timestamp
     */
    fun isGmcCheckDue(): Boolean = (Date().time - lastGmc) >= 20000

    override var lastReceiptsSend: Long
        get() = preferences.getLong("last_receipts_send", 0)
        set(value) = preferences.putAndApply("last_receipts_send", value)

    override var lastLogDump: Long
        get() = preferences.getLong("last_log_dump", 0)
        set(value) = preferences.putAndApply("last_log_dump", value)


    /** When the prefs backup timestamp was last refreshed. */
    override fun getPrefsTimestamp(): Long = preferences.getLong("prefs_timestamp", 0)
    override fun setPrefsTimestamp(value: Long) = preferences.putAndApply("prefs_timestamp", value)
}
