/*
 * Contract for accessory version values, the last-check time and an update test.
 */
package chat.anti.repositories.prefs.accs

interface IAccessoriesPrefsManager {
    val availableVersion: Int
    fun setCurrentVersion(version: Int)
    val currentVersion: Int
    fun setAvailableVersion(version: Int)
    fun setLastCheck(time: Long)
    fun hasUpdate(): Boolean
}
