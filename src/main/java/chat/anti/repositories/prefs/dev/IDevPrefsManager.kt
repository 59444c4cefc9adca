package chat.anti.repositories.prefs.dev

interface IDevPrefsManager {

    fun getDevLong(): Long
    fun setDevLong(value: Long)
    fun getDevLongB(): Long
    fun setDevLongB(value: Long)
    fun getDevLongD(): Long
    fun setDevLongD(value: Long)
    fun getDevLongE(): Long
    fun setDevLongE(value: Long)
    fun getDevLongC(): Long
    fun setDevLongC(value: Long)
}
