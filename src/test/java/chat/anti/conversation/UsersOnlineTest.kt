package chat.anti.conversation

import android.widget.ListView
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.UsersActivity
import com.antiland.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J38: a public chat's info lists the members who are online in it now, with no invitation. */
class UsersOnlineTest : AppTest() {

    @Test
    fun seeWhoIsOnlineInAPublicChat() {
        val (me, host, away) = users("visitor", "host", "away")
        AppRun.backend.userNamed("host")!!.addProperty("profileName", "Harry")
        AppRun.backend.userNamed("away")!!.addProperty("profileName", "Anna")
        val lobby = dialogue("Lobby", host, null, false, public = true, members = listOf(me, host, away))
        restAs("host", "POST", "functions/v1:dialogue.presence.ping", """{"dialogueId":"$lobby"}""") // their device in the chat

        val chat = openChat(logInAs("visitor"), "Lobby")
        shadowOf(chat).clickMenuItem(R.id.info)
        val users = AppRun.next(chat) as UsersActivity
        // The visitor's own device may have pinged from the chat meanwhile; the member away is not listed.
        val shown = shownProfiles(users.findViewById<ListView>(R.id.list))
        assertTrue(shown.toString(), "Harry" in shown && "Anna" !in shown)
        // A public chat offers no invitation.
        assertTrue(users.findViewById<android.view.View>(R.id.invite_friends_button).visibility != android.view.View.VISIBLE)
    }
}
