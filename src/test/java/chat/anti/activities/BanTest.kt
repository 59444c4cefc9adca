package chat.anti.activities

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import backend.Backend
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.conversation.ConversationActivityOldUI
import chat.anti.helpers.Utils
import com.antiland.R
import com.google.firebase.FirebaseApp
import com.google.gson.JsonObject
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import java.time.Instant

/** A banned user sees the ban (reason, time left) and appeals it. */
class BanTest : AppTest() {

    private val backend: Backend get() = AppRun.backend

    /** A logged-in user (cached by the app as the main screen does), banned for the time given (a past ban when negative). */
    private fun logIn(name: String, banFor: Duration): ParseUser {
        // Firebase starts as its provider does on a device. Robolectric binds its sessions service to
        // no binder, and the sessions client's failure on its thread would end the JVM through
        // Crashlytics' handler, which exits when no default handler is there: one that logs is set.
        AppRun.startHostServices()
        ParseUser().apply { username = name; setPassword("secret-1") }.signUp()
        val user = ParseUser.getCurrentUser()
        backend.create("Bans", JsonObject().apply {
            addProperty("blockedId", user.objectId)
            add("endsAt", JsonObject().apply {
                addProperty("__type", "Date")
                addProperty("iso", Instant.now().plus(banFor).toString())
            })
            addProperty("reason", "spam")
            addProperty("karmaBack", 30)
            addProperty("karmaNeeded", 200)
        })
        Utils.clearSession() // the app's cache outlives a test; the last user's session is gone
        Utils.getCachedUser()
        return user
    }

    /** In a chat, the server's ban error makes the app broadcast BAN_SCREEN, and the chat opens the ban screen. */
    private fun openBanScreen(): BanActivity {
        val chat = Robolectric.buildActivity(ConversationActivityOldUI::class.java,
            Intent().putExtra("dialogueId", "d1")).setup().get()
        Utils.sendBanScreenBroadcast(chat)
        AppRun.idle()
        return AppRun.next(chat) as BanActivity
    }

    private fun waitFor(condition: () -> Boolean): Boolean {
        repeat(100) {
            AppRun.idle()
            if (condition()) return true
            Thread.sleep(50)
        }
        return false
    }

    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun seeTheBanAndAppeal() {
        val user = logIn("banned", Duration.ofDays(2).plusHours(3))
        val screen = openBanScreen()
        val text = screen.findViewById<TextView>(R.id.bantext)
        assertTrue(waitFor { text.text.isNotEmpty() })
        assertTrue(text.text.toString(), text.text.contains(string(R.string.BAN_SPAM)))
        assertTrue(text.text.toString(), text.text.contains("2 " + string(R.string.DAYS) + " 2 " + string(R.string.HOURS)))

        screen.findViewById<Button>(R.id.appeal).performClick()
        assertTrue(waitFor { backend.objects("BanAppeals").isNotEmpty() })
        val appeal = backend.objects("BanAppeals").last()
        assertEquals(user.objectId, appeal.getAsJsonObject("user").get("objectId").asString)
        assertEquals(string(R.string.BAN_SPAM), appeal.get("reason").asString)
        var opened: Intent? = null
        assertTrue(waitFor { opened = shadowOf(screen).nextStartedActivity; opened != null })
        assertEquals(backend.url() + "classes/BanAppeals/" + appeal.get("objectId").asString,
            opened!!.getStringExtra("link") ?: opened!!.dataString)
    }

    @Test
    fun noActiveBanShowsNoAppealAndClosingAsks() {
        logIn("expired", Duration.ofHours(-1))
        val screen = openBanScreen()
        val text = screen.findViewById<TextView>(R.id.bantext)
        assertFalse(waitFor { text.text.isNotEmpty() })
        assertEquals(View.INVISIBLE, screen.findViewById<Button>(R.id.appeal).visibility)

        screen.findViewById<View>(R.id.closeBancreen).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(string(R.string.UNDERSTOOD_BAN), shadowOf(dialog).message.toString())
        assertFalse(shadowOf(dialog).isCancelable)
    }
}
