package chat.anti.conversation.domain

import chat.anti.conversation.model.ChatTrackingState
import chat.anti.objects.SDialogue

interface IRepository {
    suspend fun loadTrackingState(): ChatTrackingState

    suspend fun insertTrackingState(state: ChatTrackingState, userId: String)

    suspend fun updateTrackingState(state: ChatTrackingState, userId: String)

    suspend fun fetchDialogue(userId: String): SDialogue?

    suspend fun saveDialogue(dialogue: SDialogue)

    /**
     * Unlike the other members, this does not suspend, so it runs on the caller's thread.
     */
    fun getDialogues(userId: String): List<SDialogue>
}
