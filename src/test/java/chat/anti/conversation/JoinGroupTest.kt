/*
 * A user who is not a member opens a group through its shared link. The chat shows a join button
 * and a locked input. A first join is made while a ban is active: the server refuses, a toast
 * shows, and the membership does not change. Once the ban has ended, a second join unlocks the
 * input. It adds the user to the stored members and marks the local copy of the dialogue as
 * joined. A message sent then reaches the backend with this user as sender.
 */
package chat.anti.conversation

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.getString
import chat.anti.activities.tapLink
import chat.anti.helpers.DBHelper
import chat.anti.objects.SDialogue
import com.antiland.R
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Instant

/** A shared group link opens a group the user is not in; writing waits until they join (not while banned). */
class JoinGroupTest : AppTest() {

    @Test
    fun joinAGroupFromItsLinkThenWrite() {
        val (me, founder) = users("newcomer", "host")
        // Only the founder is a member, so the newcomer opens a group they are not in.
        val group = dialogue("Book club", founder, null, false, members = listOf(founder))
        logInAs("newcomer")
        val chat = openLink("https://demoapp.example/g/$group")
        assertEquals(group, chat.intent.getStringExtra("dialogueId"))
        val input = chat.findViewById<EditText>(R.id.messageInputField)
        val join = chat.findViewById<TextView>(R.id.joinToChat)
        assertEquals(View.VISIBLE, join.visibility)
        assertFalse(input.isEnabled)
        // While locked, the input holds the `PRESS_JOIN` hint as its text.
        assertEquals(getString(R.string.PRESS_JOIN), input.text.toString())

        // Banned meanwhile: the server refuses, the input stays locked.
        val ban = AppRun.backend.create("Bans", JsonParser.parseString(
            """{"blockedId":"$me","endsAt":{"__type":"Date","iso":"${Instant.now().plusSeconds(3600)}"}}""").asJsonObject)
        // The ban ends an hour from now, so this join is expected to be refused.
        join.performClick()
        settle { ShadowToast.showedToast(getString(R.string.ERROR_TRY_LATER)) }
        // `settle` returns silently on timeout, so the toast is asserted again after it.
        assertTrue(ShadowToast.showedToast(getString(R.string.ERROR_TRY_LATER)))
        assertFalse(input.isEnabled)
        assertFalse(me in members(group))

        // The ban's end moves one second into the past, so the next join is expected to pass.
        ban.add("endsAt", JsonParser.parseString("""{"__type":"Date","iso":"${Instant.now().minusSeconds(1)}"}"""))
        join.performClick()
        settle { input.isEnabled }
        assertTrue(me in members(group))
        assertEquals(View.GONE, join.visibility)
        // Joining must also reach the local database copy of the dialogue, which updates after the
        // server call.
        settle { (DBHelper.getInstance(chat).getDialoguesById(group, me).first() as SDialogue).isJoined }
        assertTrue((DBHelper.getInstance(chat).getDialoguesById(group, me).first() as SDialogue).isJoined)

        input.setText("hello book lovers")
        chat.findViewById<ImageView>(R.id.sendMessageButton).performClick()
        settle { AppRun.backend.objects("Messages").any { it["dialogue"].asString == group } }
        // Exactly one message is stored for the group, with this text and this user as sender.
        assertEquals(listOf("hello book lovers" to me), AppRun.backend.objects("Messages")
            .filter { it["dialogue"].asString == group }.map { it["message"].asString to it["senderId"].asString })
    }

    /**
     * The members are read from the stored dialogue, not from the app's state.
     */
    private fun members(group: String) =
        AppRun.backend.objects("Dialogues").first { it["objectId"].asString == group }.getAsJsonArray("members").map { it.asString }

    /** The link tapped: the main screen gets it, fetches the group and opens it through the starter. */
    private fun openLink(link: String): ConversationActivityOldUI {
        // `tapLink` hands the link to the main screen, which fetches the group before it starts
        // anything.
        val main = tapLink(link)
        var starter: Intent? = null
        settle {
            // Reading started intents consumes them, so the starter's intent is kept once found
            // and not searched again.
            starter = starter ?: generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.component?.className == ConversationActivityStarter::class.java.name }
            starter != null
        }
        // The starter needs the network reported as up, and Robolectric does not report it by
        // itself.
        networkUp(main)
        val activity = Robolectric.buildActivity(ConversationActivityStarter::class.java, starter).setup().get()
        // The starter opens the chat from a background thread, so its start is awaited.
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        return AppRun.launch(shadowOf(activity).nextStartedActivity) as ConversationActivityOldUI
    }
}
