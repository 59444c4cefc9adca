/*
 * Source of the moderator profiles for a dialogue, by dialogue id.
 */
package chat.anti.repositories

import chat.anti.objects.SProfile

interface DialogueModeratorsRepository {

    fun getModerators(dialogueId: String): List<SProfile>
}
