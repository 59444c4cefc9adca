package chat.anti.conversation.domain

import chat.anti.conversation.model.ChatTrackingState
import chat.anti.objects.LastBanInfo
import chat.anti.objects.SDialogue

interface IRepository {
    suspend fun loadTrackingState(): LastBanInfo?

    suspend fun insertTrackingState(state: ChatTrackingState, dialogueId: String): Result<Any?>

    suspend fun updateTrackingState(state: ChatTrackingState, dialogueId: String): Boolean

    suspend fun fetchDialogue(dialogueId: String): Result<SDialogue>

    suspend fun saveDialogue(dialogue: SDialogue)

    suspend fun acceptChat(dialogue: SDialogue): Result<SDialogue>

    /**
     * Unlike the other members, this does not suspend, so it runs on the caller's thread.
     */
    fun getDialogues(dialogueId: String): List<String>
}
