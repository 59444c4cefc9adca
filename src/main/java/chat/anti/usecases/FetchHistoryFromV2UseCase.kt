/*
 * Fetches a dialogue's message history from the "v2:chat.message.history" cloud function and hands
 * a map result to V2HistoryParser. When the fetch is silent, or the current user has sent a
 * message, only messages after DBHelper's stored date are requested. The callback receives the
 * exception on failure or null on success.
 */
package chat.anti.usecases

import android.app.Activity
import chat.anti.helpers.DBHelper
import chat.anti.helpers.Utils
import chat.anti.helpers.V2HistoryParser
import chat.anti.helpers.getDottedVersion
import chat.anti.objects.Message
import com.parse.ParseCloud
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FetchHistoryFromV2UseCase(private val scope: CoroutineScope) {
    fun fetch(
        activity: Activity,
        dialogueId: String?,
        activeMessages: MutableList<Message>,
        dbHelper: DBHelper,
        silent: Boolean,
        callback: (Throwable?) -> Unit
    ) {
        // A null dialogue id, or no signed-in user, returns without calling the callback at all.
        if (dialogueId == null) return

        val user = Utils.getCurrentUser()
        val myId = user?.objectId ?: return

        val activeMessagesIds = Utils.filterMessageTexts(activeMessages)

        val hasMsgFromMe = Utils.hasMessageFromSender(activeMessages, myId)

        val params = hashMapOf<String, Any>(
            "dialogueId" to dialogueId,
            "version" to "android/antiland/${getDottedVersion()}",
        )

        // The deletion is launched on the scope and not awaited, so it may still be running while
        // the history call is made.
        scope.launch {
            dbHelper.deleteMessagesWithoutId()
        }

        if (silent || hasMsgFromMe) {
            dbHelper.getLaterThanDate(dialogueId)?.let {
                params["since"] = it
            }
        }

        try {
            when (val result = ParseCloud.callFunction<Any>("v2:chat.message.history", params)) {
                is HashMap<*, *> -> {
                    V2HistoryParser(result as Map<String, Any>, dialogueId, false, activity, activeMessagesIds, scope).execute()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback(e)
            return
        }

        callback(null)
    }
}
