/*
 * Exposes the housekeeping timestamps and prefs-backup timestamp that DevPrefsManager stores.
 */
package chat.anti.repositories.prefs.dev

interface IDevPrefsManager {

    var imageCacheClearDate: Long
    var installDate: Long
    var lastLogDump: Long
    var lastReceiptsSend: Long
    fun getPrefsTimestamp(): Long
    fun setPrefsTimestamp(value: Long)
}
