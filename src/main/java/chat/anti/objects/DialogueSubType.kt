/*
 * Lists four dialogue subtypes. The parse method maps an exact, case-sensitive constant name to
 * its value and returns null for null or unknown names.
 */
package chat.anti.objects

enum class DialogueSubType {
    GROUP_OPEN,
    GROUP_PRIVATE,
    PRIVATE_ACCEPTED,
    PRIVATE_AWAITING_ACCEPT;

    companion object {
        fun parse(s: String?): DialogueSubType? {
            if (s == null) return null
            return try {
                valueOf(s)
            } catch (e: Exception) {
                null
            }
        }
    }
}
