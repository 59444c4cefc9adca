/*
 * Turns incoming FCM data messages into local notifications. Fields are read from the data map,
 * and pushes whose sender is the signed-in user are dropped. The rest go to processNotification
 * with the quick-response flag off. New tokens are only logged.
 */
package chat.anti.receivers

import android.util.Log
import chat.anti.helpers.Utils
import chat.anti.helpers.processNotification
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        message.let {
            val senderId = it.data["senderId"]
            val title = it.data["title"]
            // From here on, message is the body text, shadowing the RemoteMessage parameter; the
            // log below prints this text.
            val message = it.data["body"]
            val senderAvatar = it.data["senderAvatar"]
            // No senderAvatar gives 0, and "7" gives 7.
            val avatarNumber = senderAvatar?.toInt() ?: 0
            val dialogueId = it.data["dialogueId"]
            val isPrivateMessage = it.data["notificationType"] == "message_private"
            // With no signed-in user the id is the text "null", which a senderId of "null" would
            // match.
            val currentUserId = Utils.getCurrentUser().let { user -> if (user == null) "null" else user.objectId }
            val isEventRequest = it.data["notificationType"] == "mate.event.request"

            Log.d("push_logging", "received FCM push with text $message currentUserId: $currentUserId, senderid: $senderId")
            if (senderId == currentUserId) { Log.d("push_logging", "push from self, not showing"); return } //never show self's notifications
            val isQuickResponse = false

            processNotification(applicationContext, dialogueId, message, title, avatarNumber, true, isQuickResponse, isPrivateMessage, isEventRequest)
        }
    }

    override fun onNewToken(token : String) {
        super.onNewToken(token)

        Log.d("push_logging", "received new FCM token")
    }

}
