package chat.anti.conversation.domain

import chat.anti.conversation.model.ChatTrackingState
import chat.anti.objects.LastBanInfo
import chat.anti.objects.SDialogue

interface IRepository {
    /** The user's last ban (server "getBan", or the local cache); null when unknown. */
    suspend fun loadTrackingState(): LastBanInfo?

    /** Registers the chat rating of the current round. */
    suspend fun insertTrackingState(state: ChatTrackingState, dialogueId: String): Result<Any?>

    /** Whether the server lets this dialogue be rated now. */
    suspend fun updateTrackingState(state: ChatTrackingState, dialogueId: String): Boolean

    /** Joins the group chat and returns its stored dialogue. */
    suspend fun fetchDialogue(dialogueId: String): Result<SDialogue>

    suspend fun saveDialogue(dialogue: SDialogue)

    suspend fun acceptChat(dialogue: SDialogue): Result<SDialogue>

    /**
     * Avatar urls of the dialogue's moderators. Unlike the other members, this does not suspend,
     * so it runs on the caller's thread.
     */
    fun getDialogues(dialogueId: String): List<String>
}
