package chat.anti.conversation

import android.content.Intent
import android.widget.ListView
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.UsersActivity
import com.antiland.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A public chat's info lists the members who are online in it now, with no invitation; a group's member list invites with its link. */
class UsersOnlineTest : AppTest() {

    @Test
    fun seeWhoIsOnlineInAPublicChat() {
        val (me, host, away) = users("visitor", "host", "away")
        AppRun.backend.userNamed("host")!!.addProperty("profileName", "Harry")
        AppRun.backend.userNamed("away")!!.addProperty("profileName", "Anna")
        val garden = dialogue("Garden", host, null, false, members = listOf(me, host))
        val lobby = dialogue("Lobby", host, null, false, public = true, members = listOf(me, host, away))
        online("host", lobby)

        val main = logInAs("visitor")
        val chat = openChat(main, "Lobby")
        tapActionBarItem(chat, R.id.info)
        val users = AppRun.next(chat) as UsersActivity
        // The visitor's own device may have pinged from the chat meanwhile; the member away is not listed.
        val shown = shownProfiles(users.findViewById<ListView>(R.id.list))
        assertTrue(shown.toString(), "Harry" in shown && "Anna" !in shown)
        // A public chat offers no invitation.
        assertTrue(users.findViewById<android.view.View>(R.id.invite_friends_button).visibility != android.view.View.VISIBLE)

        // A group that is not public: its member list (the empty input's send button) invites with the group's link.
        val group = openChat(main, "Garden")
        group.findViewById<android.view.View>(R.id.sendMessageButton).performClick()
        val members = AppRun.next(group) as UsersActivity
        members.findViewById<android.view.View>(R.id.invite_friends_button).performClick()
        val invite = shadowOf(members).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(" https://demoapp.example/g/$garden"))
    }
}
