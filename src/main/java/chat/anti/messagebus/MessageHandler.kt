/*
 * Reads a payload's type field, strips its quotes and routes it to a notification helper, all on
 * the IO dispatcher. Payloads without a usable type are checked for block and delete-chat keys and
 * otherwise treated as an incoming message.
 */
package chat.anti.messagebus

import android.app.Activity
import chat.anti.helpers.Utils
import chat.anti.helpers.applyBlockNotification
import chat.anti.helpers.handleDeleteChatPush
import chat.anti.helpers.showFriendAcceptedNotification
import chat.anti.helpers.showFriendRequestNotification
import chat.anti.helpers.showLikeNotification
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Processes parsed push notification JSON payloads from the message bus,
 * routing them to the correct notification handler based on their `type` field.
 */
class MessageHandler(
    private val userId: String,
) {
    suspend fun dispatch(jsonObject: JsonObject, activity: Activity): Unit = withContext(Dispatchers.IO) {
        var type: String? = null
        if (jsonObject.has("type")) {
            try {
                // JsonElement.toString gives JSON text, so a string value keeps its quotes. For
                // example, "mention" with quotes becomes mention after the replace.
                type = jsonObject["type"].toString()
                if (type.isNotEmpty()) {
                    type = type.replace("\"", "")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (type != null) {
            when (type) {
                "dialogue.presence.screenCapture", "dialogue.presence.screenShot" -> {
                    Utils.showScreenshotNotification(activity, jsonObject)
                }

                "message_like" -> showLikeNotification(jsonObject, activity)

                "profile.emailVerified" -> {
                    Utils.confirmEmail(activity, jsonObject)
                    Utils.handleIncomingMessage(jsonObject, activity, userId, false)
                }

                "join_notification" -> Utils.handleInAppNotification(jsonObject, activity, userId)
                "mention" -> Utils.handleInAppNotification(jsonObject, activity, userId)
                "friend_request" -> showFriendRequestNotification(jsonObject, activity)
                "friend_request_accepted" -> showFriendAcceptedNotification(
                    jsonObject,
                    activity
                )

                "private_notification" -> Utils.handleIncomingMessage(jsonObject, activity, userId, false)
                else -> Utils.handleIncomingMessage(jsonObject, activity, userId, false)
            }
        } else if (jsonObject.has("blocked") && (jsonObject.has("by") || jsonObject.has("whom"))) {
            applyBlockNotification(jsonObject, activity, userId)
        } else if (jsonObject.has("deleteChat")) {
            handleDeleteChatPush(jsonObject, activity, userId)
        } else {
            Utils.handleIncomingMessage(jsonObject, activity, userId, false)
        }
    }
}
