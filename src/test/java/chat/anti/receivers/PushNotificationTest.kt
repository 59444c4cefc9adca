package chat.anti.receivers

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.MainSliderActivity
import chat.anti.activities.signIn
import chat.anti.activities.waitFor
import chat.anti.helpers.DBHelper
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * A push arrives from FCM while the signed-in user is away and shows on its dialogue's channel;
 * dismissing it clears what was stored for it.
 */
class PushNotificationTest : AppTest() {

    private fun push(vararg data: Pair<String, String>): RemoteMessage {
        val bundle = Bundle()
        bundle.putString("from", "/topics/pvt")
        data.forEach { bundle.putString(it.first, it.second) }
        return RemoteMessage(bundle)
    }

    @Test
    fun aPrivateMessagePushShowsAndOpensTheMainScreen() {
        val main = signIn("pia")
        // The login registered this device's push token with the server.
        waitFor { AppRun.backend.userNamed("pia")!!.has("fcmTokens") }
        assertEquals(1, AppRun.backend.userNamed("pia")!!.getAsJsonArray("fcmTokens").size())
        // The user leaves the app: while it shows, pushes are left to the in-app bus.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main)
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val system = main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val manager = shadowOf(system)

        // The user's own message comes back as a push too: it is not shown.
        service.onMessageReceived(push("senderId" to ParseUser.getCurrentUser().objectId, "title" to "pia",
            "body" to "mine", "dialogueId" to "dlgPia1", "notificationType" to "message_private"))
        service.onMessageReceived(push("senderId" to "bob00001", "title" to "Bob", "body" to "hello pia",
            "senderAvatar" to "3", "dialogueId" to "dlgPia1", "notificationType" to "message_private"))
        waitFor { manager.allNotifications.isNotEmpty() }
        Thread.sleep(300)
        AppRun.idle()

        assertEquals(1, manager.allNotifications.size)
        val notification = manager.allNotifications[0]
        assertEquals("dlgPia1", notification.channelId)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, system.getNotificationChannel("dlgPia1").importance)
        assertEquals("hello pia", notification.extras.getCharSequence("android.text").toString())
        assertEquals(listOf("hello pia"), notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() })

        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainSliderActivity::class.java.name, tap.component!!.className)
        assertEquals("dlgPia1", tap.data.toString())
        assertTrue(tap.getBooleanExtra("from_notification", false))

        // Swiping it away forgets the dialogue's stored notification lines.
        val stored = { DBHelper.getInstance(main).getNotifications("dlgPia1") }
        assertEquals(1, stored().size)
        notification.deleteIntent.send()
        waitFor { stored().isEmpty() }
        assertTrue(stored().isEmpty())
    }
}
