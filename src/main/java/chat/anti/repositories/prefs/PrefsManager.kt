/*
 * Base for preference managers: it turns key/value pairs into typed SharedPreferences editor calls
 * and saves them either with apply (asynchronous) or commit (synchronous, returns success). Each
 * writer opens a fresh editor, puts every pair and saves once, so a batch is written together. The
 * receiver-form extensions forward to the same writers.
 */
package chat.anti.repositories.prefs

import android.content.SharedPreferences

abstract class PrefsManager(@JvmField protected val preferences: SharedPreferences) {
    /**
     * Picks the editor method by the value's runtime type. Any other type, such as a Double or
     * null, throws IllegalArgumentException before apply or commit is reached, so nothing from
     * that batch is saved.
     */
    private fun SharedPreferences.Editor.putValue(key: String?, value: Any?): SharedPreferences.Editor = when (value) {
        is Boolean -> putBoolean(key, value)

        is Int -> putInt(key, value)

        is Long -> putLong(key, value)

        is Float -> putFloat(key, value)

        is String -> putString(key, value)

        is MutableSet<*> -> {
            // Sets are accepted only when every element is a String; an empty set passes, because
            // all is true on an empty set.
            if (value.all { it is String}) {
                @Suppress("UNCHECKED_CAST")
                putStringSet(key, value as MutableSet<String>)
            }
            else {
                throw IllegalArgumentException()
            }
        }

        else -> throw IllegalArgumentException()
    }

    protected fun applyValues(preferences: SharedPreferences, vararg keyToValue: Pair<String?, Any?>) {
        with(preferences.edit()) {
            for ((key, value) in keyToValue)
                this.putValue(key, value)
            apply()
        }
    }

    /**
     * Returns commit's result: true when the values were written to storage.
     */
    protected fun commitValues(preferences: SharedPreferences, vararg keyToValue: Pair<String?, Any?>): Boolean {
        with(preferences.edit()) {
            keyToValue.forEach { this.putValue(it.first, it.second) }
            return commit()
        }
    }

    protected fun putAndApply(preferences: SharedPreferences, key: String, value: Any) {
        preferences.edit()
            .putValue(key, value)
            .apply()
    }

    protected fun getPreferences() = preferences

    // The same three writers in the receiver form that the managers call: preferences.putAndApply(key, value)
    @JvmName("putAndApplyOn")
    protected fun SharedPreferences.putAndApply(key: String, value: Any) = putAndApply(this, key, value)

    /**
     * Each extension needs its own JVM name because it would compile to the same signature as the
     * member it forwards to.
     */
    @JvmName("applyValuesOn")
    protected fun SharedPreferences.applyValues(vararg keyToValue: Pair<String?, Any?>) = applyValues(this, *keyToValue)

    @JvmName("commitValuesOn")
    protected fun SharedPreferences.commitValues(vararg keyToValue: Pair<String?, Any?>) = commitValues(this, *keyToValue)
}
