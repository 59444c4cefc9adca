/*
 * Declares the dialogue operations the app uses: sending a text message, finding or creating a
 * private dialogue with a friend, fetching chats changed since a date, loving a message and
 * marking a dialogue read.
 */
package chat.anti.apiv2.dialogues

import android.app.Activity
import chat.anti.apiv2.dialogues.api.LoveMessageResponse
import chat.anti.objects.Message
import chat.anti.objects.SDialogue
import chat.anti.apiv2.dialogues.api.DialogueDto
import java.util.Date

interface DialogueRepository {

    suspend fun sendTextMessage(
        dialogueId: String,
        message: String,
        messageUid: String,
        isSuperMessage: Boolean,
        userId: String,
        activity: Activity
    ): Result<Message>

    /**
     * A null result means no dialogue was found or created.
     */
    suspend fun createPrivateDialogueIfNotExists(myId: String, friendId: String): SDialogue?

    fun getMyChatsSync(sinceDate: Date): List<DialogueDto>?

    suspend fun loveMessage(message: Message, likedByMe: Boolean): Result<LoveMessageResponse>

    suspend fun setDialogueRead(dialogueId: String)
}
