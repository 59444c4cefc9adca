/*
 * Turns a v2 chat history payload, given as a map, into Message objects and stores them for one
 * dialogue. execute launches a coroutine in the supplied scope that calls parseHistory, marks
 * pinned and liked messages, drops hidden messages from other senders, and records the newest
 * timestamp and any deletions through DBHelper. The kept messages then go to AsyncMessagePersister
 * on the main thread. A parse failure is logged to Crashlytics and yields an empty response, so
 * the persister still runs, with an empty list.
 */
package chat.anti.helpers

import android.app.Activity

import chat.anti.asynctasks.AsyncMessagePersister
import chat.anti.objects.Message

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.GsonBuilder

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class V2HistoryParser(
    private val requestParams: Map<String, Any>,
    private val dialogueId: String,
    private val silent: Boolean,
    private val activity: Activity,
    private val pinnedIds: List<String>?,
    private val scope: CoroutineScope
) {
    private fun applyMediaText(message: Message, historyMessage: HistoryMessage) {
        // Messages without a type keep their text and dataUrl unchanged.
        val type = historyMessage.type ?: return

        try {
            when (type) {
                MessageType.TEXT -> {
                    return
                }
                MessageType.PHOTO -> {
                    val media = historyMessage.media

                    // Photos take the thumbnail URL and videos the full URL, and missing media
                    // leaves an empty string. The text becomes a placeholder, so the raw body of a
                    // media message is never shown.
                    message.dataUrl = media?.thumbUrl ?: ""
                    message.text = "[photo]"
                }
                MessageType.VIDEO -> {
                    val media = historyMessage.media

                    message.dataUrl = media?.url ?: ""
                    message.text = "[video]"
                }
                MessageType.STICKER -> {
                    // A null sticker is written literally, giving "[sticker=null]".
                    message.text = "[sticker=${historyMessage.sticker}]"
                }
            }
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun parseHistory(): HistoryResponse {
        try {
            // Date fields go through IsoDateSerializer both ways, so createdAt survives the round
            // trip from map to JSON to typed object.
            val gson = GsonBuilder().registerTypeAdapter(Date::class.java, IsoDateSerializer()).create()
            val jsonTree = gson.toJson(requestParams)
            // A null parse result becomes an empty list, so the mapping below runs on nothing.
            val messages = gson.fromJson(jsonTree, MessagesList::class.java) ?: MessagesList(emptyList())
            val results = messages.messages.map {
                // Messages from this sender get the gift and both avatar indices appended
                val text = if (it.sender?.id == "sDQnEsu6TC")
                {
                    val orig = it.text
                    val listener = it.gift
                    val presenter = it.presenter?.avatar?.idx
                    val admins = it.receiver?.avatar?.idx

                    "$orig<\n[$listener][$presenter][$admins]"
                }
                else {
                    it.text
                }

                // The !! on sender and sender avatar throw when either is missing. The catch below
                // then drops the whole batch, not just that message.
                val serialized = Message(null, it.sender!!.id, text, it.dialogueId, it.createdAt, null, it.id)
                serialized.likes = it.likesCount
                serialized.isSuspicious = it.suspicious
                serialized.senderId = it.sender!!.id
                serialized.avatar = it.sender!!.avatar!!.idx
                serialized.blessed  = if (it.sender!!.avatar!!.blessed) 1 else 0
                serialized.accessories = it.sender!!.avatar!!.accs
                serialized.hexColor = it.color

                if (it.sender!!.id == "sDQnEsu6TC")
                {
                    // Accessory lists are joined with commas, so [3, 7] becomes "3,7". They stay
                    // null when the presenter or receiver data is absent.
                    serialized.giftSenderAccessories = it.presenter?.avatar?.accs?.joinToString(",")
                    serialized.giftReceiverAccessories = it.receiver?.avatar?.accs?.joinToString(",")
                }

                applyMediaText(serialized, it)

                return@map serialized
            }

            // The first argument is read back as deletes. If "removes" is not a list, there are no
            // deletes, and null entries are discarded.
            return HistoryResponse((requestParams["removes"] as? List<*>)?.filterNotNull() ?: emptyList(), results)
        }
        catch (ex: Exception) {
            ex.printStackTrace()

            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.log("Error parsing history from v2")
            crashlytics.recordException(ex)

            return HistoryResponse(emptyList(), emptyList())
        }
    }

    fun execute(): Job {
        return scope.launch {
            // Parsing runs on whatever dispatcher the supplied scope uses.
            val result = parseHistory()
            val messages = ArrayList<Message>()
            val helper = DBHelper.getInstance(activity)

            if (result.messages.isNotEmpty()) {
                var lastDate: Date? = null
                val currentUser = Utils.getCurrentUser()
                val likedIds = helper.getLikedMessageIds(dialogueId)

                for (message in result.messages.filterIsInstance<Message>()) {
                    if (pinnedIds?.contains(message.messageId) == true) {
                        message.live = true
                    }
                    if (likedIds.contains(message.messageId)) {
                        message.isLiked = true
                    }

                    // Hidden messages ("<#") are only kept for their own sender
                    if (!message.text.startsWith("<#")) {
                        messages.add(message)
                    }
                    else {
                        // Logged-out users never see hidden messages.
                        if (currentUser != null && currentUser.objectId == message.senderId) {
                            messages.add(message)
                        }
                    }

                    // A missing createdAt counts as the current time. Hidden messages that were
                    // dropped still advance lastDate.
                    val messageTime = message.createdAt ?: Date()

                    if (lastDate == null || messageTime.after(lastDate)) {
                        lastDate = messageTime
                    }
                }

                if (lastDate != null) {
                    // Only the newest time is saved. For messages at 10:00, 10:05 and 10:02, it
                    // stores 10:05.
                    helper.saveLaterThan(dialogueId, lastDate)
                }
            }

            // Deletions are masked even when the batch has no messages.
            if (result.deletes.isNotEmpty()) {
                helper.maskMessages(dialogueId, result.deletes)
            }

            withContext (Dispatchers.Main) {
                // The persister is created and started on the main thread even when the message
                // list is empty.
                AsyncMessagePersister(messages, dialogueId, silent, activity).execute()
            }
        }
    }
}
