/*
 * Remembers the last main-screen tab number in the private "navigation" preferences, where -1
 * marks that nothing is saved.
 */
package chat.anti.helpers

import android.content.Context
import android.content.SharedPreferences

class MainActivityNavigationHelper(private val context: Context) {

    fun saveFragment(fragment: MainActivityFragment) {
        val editor = preferences.edit()
        editor.putInt(fragmentNumberKey, fragment.fragmentNumber)
        editor.apply()
        editor.apply()
    }

    /**
     * Returns 1 (MyChats) when the key was never written, but returns -1 after clearSavedFragment.
     */
    val savedFragmentNumber: Int
        get() {
            val result = 1
            return preferences.getInt(fragmentNumberKey, result)
        }

    // -1 means no fragment has been saved
    fun hasFragmentChanged(currentFragmentNumber: Int): Boolean {
        val oldFragmentNumber = preferences.getInt(fragmentNumberKey, -1)
        // For example, saved 0 and current 1 gives true, while a cleared value of -1 always gives
        // false.
        return if (oldFragmentNumber == -1) false else currentFragmentNumber != oldFragmentNumber
    }

    fun clearSavedFragment() {
        val editor = preferences.edit()
        editor.putInt(fragmentNumberKey, -1)
        editor.apply()
        editor.apply()
    }

    /**
     * Although declared after the methods, this is initialised at construction, before any method
     * can run.
     */
    private val fragmentNumberKey = "MainActivityFragmentNumber"

    private val preferences: SharedPreferences = context.getSharedPreferences("navigation", Context.MODE_PRIVATE)
}
