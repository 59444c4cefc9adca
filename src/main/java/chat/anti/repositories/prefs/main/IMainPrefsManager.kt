package chat.anti.repositories.prefs.main

/**
 * Exposes only setCountry; every other setting needs MainPrefsManager itself.
 */
interface IMainPrefsManager {

    fun setCountry(value: String)
}
