package chat.anti.conversation

import android.view.View
import android.widget.Button
import chat.anti.AppRun
import chat.anti.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import com.antiland.R

/**
 * The guest of a private chat request accepts one and opens the asker's profile from the
 * chat; the delete button of another asks for a reason: OK without one keeps the chat, leaving the
 * menu leaves the chat.
 */
class ChatRequestTest : AppTest() {

    @Test
    fun acceptOneRequestAndLeaveAnother() {
        val (me, asker, pest) = users("answerer", "asker", "pest")
        val wanted = dialogue("answerer", asker, me, true, subType = "PRIVATE_AWAITING_ACCEPT")
        write("asker", wanted, "hi there, fancy a chat?")
        val unwanted = dialogue("answerer", pest, me, true, subType = "PRIVATE_AWAITING_ACCEPT")
        write("pest", unwanted, "hey you")
        val main = logInAs("answerer")

        val chat = openChat(main, "asker")
        val bar = chat.findViewById<View>(R.id.accept_delete_layout)
        assertEquals(View.VISIBLE, bar.visibility)
        chat.findViewById<Button>(R.id.accept_chat_button).performClick()
        settle { bar.visibility == View.GONE }
        assertEquals(View.GONE, bar.visibility)
        assertEquals("PRIVATE_ACCEPTED", stored(wanted)["subType"].asString)
        // The guest's chat is titled with the asker, and its profile item opens the asker's profile.
        assertEquals("asker", chat.supportActionBar!!.title.toString().trim())
        tapActionBarItem(chat, R.id.profile)
        settle { shadowOf(chat).peekNextStartedActivity() != null }
        assertEquals(asker, shadowOf(chat).nextStartedActivity.getStringExtra("userId"))
        chat.finish()

        val other = openChat(main, "pest")
        other.findViewById<Button>(R.id.delete_chat_button).performClick()
        val reasons = ShadowAlertDialog.getLatestAlertDialog()
        reasons.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        settle { other.isFinishing }
        assertFalse(other.isFinishing)
        assertTrue(me in sides(unwanted))

        other.findViewById<Button>(R.id.delete_chat_button).performClick()
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        settle { other.isFinishing }
        assertTrue(other.isFinishing)
        assertFalse(me in sides(unwanted))
    }

    private fun sides(dialogueId: String) = listOf("founderId", "guestId").mapNotNull { stored(dialogueId)[it]?.asString }

    private fun stored(dialogueId: String) = AppRun.backend.objects("Dialogues").first { it["objectId"].asString == dialogueId }
}
