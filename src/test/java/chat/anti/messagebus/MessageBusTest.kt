/*
 * Signs in bea, announces a network to the registered callbacks, and waits until her private
 * channel (pvtChannelId) is subscribed. A "friend_request" payload stored on that channel must
 * raise one notification. Its title is NEW_FRIEND_REQUEST, its text names the sender, and its
 * content intent carries isFriendRequest. A payload without that type must raise a notification on
 * the dialogue's own channel and land in DBHelper under that dialogue id.
 */
package chat.anti.messagebus

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.getString
import chat.anti.activities.signIn
import chat.anti.activities.waitFor
import chat.anti.helpers.DBHelper
import com.antiland.R
import com.parse.ParseUser
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * With the bus active in the remote config, the signed-in app subscribes to the user's private
 * channel, and what the server sends there reaches the app while it runs.
 */
class MessageBusTest : AppTest() {

    @Test
    fun aFriendRequestOnThePrivateChannelShowsANotification() {
        val main = signIn("bea")
        val channel = AppRun.backend.userNamed("bea")!!.get("pvtChannelId").asString
        // The system announces the default network to the callbacks registered for it.
        val connectivity = main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        // subscribed reports whether the app asked the backend for that channel.
        waitFor { AppRun.backend.subscribed(channel) }
        assertTrue(AppRun.backend.subscribed(channel))

        val request = JsonObject()
        request.addProperty("type", "friend_request")
        request.addProperty("friendId", "carl000001")
        request.addProperty("name", "Carl")
        request.addProperty("avatar", 0)
        // storeMessage puts the payload on the channel the app listens to.
        AppRun.backend.storeMessage(channel, request)

        val manager = shadowOf(main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        waitFor { manager.allNotifications.isNotEmpty() }
        assertEquals(1, manager.allNotifications.size)
        val notification = manager.allNotifications[0]
        assertEquals(getString(R.string.NEW_FRIEND_REQUEST), notification.extras.getCharSequence("android.title").toString())
        // The text is built from the payload's "name" field.
        assertEquals("Carl sent you a friend request", notification.extras.getCharSequence("android.text").toString())
        assertTrue(shadowOf(notification.contentIntent).savedIntent.getBooleanExtra("isFriendRequest", false))

        // A payload without a routed type is a new message: it is stored and notified on its dialogue.
        val message = JsonObject()
        // The receiver is the signed-in user, so the message counts as one for bea.
        message.addProperty("receiver", ParseUser.getCurrentUser().objectId)
        message.addProperty("sender", "carl000001")
        message.addProperty("senderId", "carl000001")
        message.addProperty("sendersName", "Carl")
        message.addProperty("message", "hi bea")
        message.addProperty("dialogue", "dlgCarlBea")
        message.addProperty("createdAt", System.currentTimeMillis())
        message.addProperty("blessed", false)
        message.addProperty("objectId", "msgCarl001")
        AppRun.backend.storeMessage(channel, message)
        waitFor { manager.allNotifications.size > 1 }
        assertEquals("hi bea", manager.allNotifications.last().extras.getCharSequence("android.text").toString())
        // The notification channel id is the message's dialogue id.
        assertEquals("dlgCarlBea", manager.allNotifications.last().channelId)
        waitFor { DBHelper.getInstance(main).getMessages("dlgCarlBea", 50).isNotEmpty() }
        // getMessages reads at most 50 stored messages of that dialogue.
        assertEquals("hi bea", DBHelper.getInstance(main).getMessages("dlgCarlBea", 50)[0].text)
    }
}
