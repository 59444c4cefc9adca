/*
 * Holds a language's display name, enabled flag and code. toString returns the name, or "null"
 * when there is none.
 */
package chat.anti.objects

class Language(
    var name: String?,
    @get:JvmName("isEnabled")
    var enabled: Boolean,
    val code: String
) {
    /**
     * @return имя языка (тож самое что и [name])
     */
    override fun toString(): String {
        return name ?: "null"
    }

    companion object {
        /**
         * Matches on name and enabled flag only and ignores code. Two null names count as equal,
         * and an empty list returns false.
         */
        fun containsLanguage(list: List<Language>, sl: Language): Boolean {
            for (language in list) {
                if ((language.name == sl.name)) {
                    if (language.enabled == sl.enabled) {
                        return true
                    }
                }
            }
            return false
        }
    }
}
