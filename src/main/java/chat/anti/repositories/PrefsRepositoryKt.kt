/*
 * Opens the app's SharedPreferences files by name in private mode and exposes them as public
 * Context extensions. The rate file may be cleared each time it is opened, depending on the
 * version stored in "prefs".
 */
@file:JvmName("PrefsRepositoryKt")

package chat.anti.repositories

import android.content.Context
import android.content.SharedPreferences

// Rate preferences are wiped when the version saved in the main prefs differs from this build's
private fun Context.loadRatePrefs(): SharedPreferences {
    val cpcApplicationVersion = 21080029

    return getSharedPreferences("ratePreferences", Context.MODE_PRIVATE).also { sharedPreferences ->
        val savedVersion = loadPrefs().getInt("saved_version", cpcApplicationVersion)

        // A missing saved_version falls back to this build's number, counts as a match and leaves
        // the rate prefs untouched.
        if (cpcApplicationVersion.compareTo(savedVersion) != 0) {
            sharedPreferences.edit().clear().apply()
        }
    }
}

private fun Context.loadAccDbPrefs() = getSharedPreferences("accDbPrefs", Context.MODE_PRIVATE)
private fun Context.loadPrefs() = getSharedPreferences("prefs", Context.MODE_PRIVATE)

fun Context.getPrefs(): SharedPreferences = loadPrefs()
fun Context.getAccDbPrefs(): SharedPreferences = loadAccDbPrefs()
fun Context.getRatePrefs(): SharedPreferences = loadRatePrefs()
