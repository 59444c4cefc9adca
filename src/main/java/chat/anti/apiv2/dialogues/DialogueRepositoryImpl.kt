/*
 * Implements the dialogue repository by joining the remote dialogue API with the local DBHelper
 * store. Each suspending operation moves to the IO dispatcher, calls the API and, on success,
 * writes the result back to the database. Request failures become null for chat and dialogue
 * lookups and a failed Result for sending and loving. getMyChatsSync blocks its thread on the
 * suspending fetch so code outside coroutines can call it.
 */
package chat.anti.apiv2.dialogues

import android.app.Activity
import chat.anti.apiv2.common.ParseDate
import chat.anti.apiv2.common.ServerExceptionResponse
import chat.anti.apiv2.dialogues.api.DialogueApi
import chat.anti.apiv2.dialogues.api.DialogueDto
import chat.anti.apiv2.dialogues.api.DialogueMessageTypeDto
import chat.anti.apiv2.dialogues.api.GetMyChatsRequest
import chat.anti.apiv2.dialogues.api.GetPrivateDialogueRequest
import chat.anti.apiv2.dialogues.api.LoveMessageRequest
import chat.anti.apiv2.dialogues.api.LoveMessageResponse
import chat.anti.apiv2.dialogues.api.LoveReactionType
import chat.anti.apiv2.dialogues.api.SendMessageResponse
import chat.anti.apiv2.dialogues.api.SendMessageTextRequest
import chat.anti.helpers.DBHelper
import chat.anti.objects.Message
import chat.anti.objects.SDialogue
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class DialogueRepositoryImpl internal constructor(
    private val dialogueApi: DialogueApi,
    private val appVersion: String,
    private val appFlavor: String,
    private val dbHelper: DBHelper
) : DialogueRepository {

    /**
     * Looks up a stored dialogue with the ids in one order and then the reverse, so either
     * participant order matches; only when both find nothing is the server asked.
     */
    override suspend fun createPrivateDialogueIfNotExists(
        myId: String,
        friendId: String
    ): SDialogue? = withContext(Dispatchers.IO) {
        // find out whether the dialog already exists
        val dialogues = dbHelper.getLatestDialogue(myId, friendId, false).let { dialogues ->
            if (dialogues.any()) dialogues else dbHelper.getLatestDialogue(
                friendId,
                myId,
                false
            )
        }
        if (dialogues.isNullOrEmpty()) {
            //call API
            getPrivateDialogue(friendId, true)?.let { dialogueDto ->
                val list = listOf(dialogueDto)
                // The fetched dialogue is merged into the database, and the last merged entry is
                // taken as the result and cast to SDialogue.
                val parsedDialogue = dbHelper.mergeDialogues(list, myId, false, false)
                return@withContext parsedDialogue.last() as SDialogue
            }

        } else {
            // we already have the dialog in our DB
            return@withContext dialogues.first()

        }
        // Reached only when the server lookup gave null, which includes any failed request.
        return@withContext null
    }

    /**
     * runBlocking holds the calling thread until the fetch finishes.
     */
    override fun getMyChatsSync(sinceDate: Date): List<DialogueDto>? = runBlocking {
        getMyChats(sinceDate)
    }

    /**
     * Any Throwable from the request is caught and returned as null, just like a missing result.
     */
    suspend fun getMyChats(sinceDate: Date): List<DialogueDto>? = try {
         dialogueApi.getMyChats(GetMyChatsRequest(ParseDate.formatDate(sinceDate), appVersion, appFlavor)).result
    } catch (e : Throwable) { null }

    suspend fun getPrivateDialogue(userId: String, accessFromStretch: Boolean): DialogueDto? = try {
        dialogueApi.getPrivateDialogue(GetPrivateDialogueRequest(userId, accessFromStretch)).result
    } catch (e: Throwable) { null }

    override suspend fun loveMessage(
        message: Message,
        likedByMe: Boolean
    ): Result<LoveMessageResponse> = withContext(Dispatchers.IO) {
        // The request carries the message id; without one no request is made and a failure is
        // returned.
        val messageName = message.messageId ?: return@withContext Result.failure(IllegalArgumentException())
        val reaction = if (likedByMe) LoveReactionType.LIGHTNING else LoveReactionType.HEART
        val result = kotlin.runCatching {
            dialogueApi.loveMessage(LoveMessageRequest(messageName, reaction)).result
        }
        // AlreadyLovedMessageError still means the server holds the love, so the message is marked
        // liked and saved in that case too; the result, even a failure, is returned unchanged.
        if (result.isSuccess || (result.exceptionOrNull() is ServerExceptionResponse.AlreadyLovedMessageError)) {
            message.isLiked = true
            dbHelper.saveMessages(listOf(message), false)
            result
        } else {
            result
        }
    }


    override suspend fun sendTextMessage(
        dialogueId: String,
        message: String,
        messageUid: String,
        isSuperMessage: Boolean,
        userId: String,
        activity: Activity
    ): Result<Message> = withContext(Dispatchers.IO) {
        val result = kotlin.runCatching {
            // Errors from the API call and from the database writes are all captured in the
            // returned Result.
            val response = dialogueApi.sendTextMessage(SendMessageTextRequest(dialogueId, message, isSuperMessage)).result
            // The caller's messageUid is stored as replyTo on the converted message.
            response.toMessage(messageUid).also {
                // update DB
                val likedIds = dbHelper.getLikedMessageIds(dialogueId)
                // isLiked marks a loved message: it is true when this message's id is
                // among the dialogue's liked ids.
                it.isLiked = likedIds.contains(it.messageId)
                // Stored messages lacking an id are cleared before the server copy is saved.
                dbHelper.deleteMessagesWithoutId()
                dbHelper.saveMessages(listOf(it), false)
            }
        }

        return@withContext result
    }

    /**
     * Stickers become text such as [sticker=x]; a missing sender or avatar leaves avatar at 0 and
     * blessed at 0.
     */
    private fun SendMessageResponse.toMessage(
        replyTo: String
    ) = Message(
        "",
        sender?.id,
        if (type == DialogueMessageTypeDto.STICKER) "[sticker=$sticker]" else text,
        dialogueId,
        createdAt?.toDate(),
        null,
        id
    ).also {
        it.senderId = sender?.id
        it.accessories = sender?.avatar?.accs
        it.avatar = sender?.avatar?.idx ?: 0
        it.blessed = if (sender?.avatar?.blessed == true) 1 else 0
        it.senderName = sender?.profileName
        it.replyTo = replyTo
    }

    /**
     * Only the local database is updated; no API request is made.
     */
    override suspend fun setDialogueRead(dialogueId: String) {
        withContext(Dispatchers.IO) {
            dbHelper.markDialogueReadAsync(dialogueId)
        }
    }
}
