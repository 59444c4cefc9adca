/*
 * Reports the joined flag of the first entry whose id matches. A null list or no match returns
 * false.
 */
package chat.anti.objects

class JoinFlagList(private val flags: List<DialogueJoinFlag>?) {
    fun isJoined(dialogueId: String?): Boolean {
        return flags?.find { it.dialogueId == dialogueId }?.joined ?: false
    }
}
