/*
 * Drives the long-press menu of chat messages end to end. It seeds a group with one message from
 * each member and opens the group as the reader. For each action it taps the message, chooses the
 * menu entry by its string resource and checks the visible effect: the clipboard, the input field,
 * the shown error or the share intent. Every action starts with its own tapMessage before choose.
 */
package chat.anti.conversation

import android.content.ClipboardManager
import android.content.Context
import android.widget.EditText
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.getString
import chat.anti.activities.shownMessage
import chat.anti.activities.waitFor
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A message's actions: copy its text, reply quoting it, translate it (no translation service here), not one's own, and share it. */
class MessageActionsTest : AppTest() {

    @Test
    fun copyReplyTranslateAndShareAMessage() {
        val (me, friend) = users("reader", "talker")
        val group = dialogue("Words", friend, null, false, members = listOf(me, friend))
        write("talker", group, "see you at noon")
        write("reader", group, "me too")
        val chat = openChat(logInAs("reader"), "Words")

        // One's own message is not offered for translation.
        tapMessage(chat, "me too")
        assertFalse(menuEntries().contains(getString(R.string.TRANSLATE)))
        choose(getString(R.string.REPLY))

        tapMessage(chat, "see you at noon")
        choose(getString(R.string.COPY_MESSAGE_TEXT))
        val clipboard = chat.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text is read from the first item of the primary clip; the !! fails the test
        // if nothing was copied.
        assertEquals("see you at noon", clipboard.primaryClip!!.getItemAt(0).text)

        tapMessage(chat, "see you at noon")
        choose(getString(R.string.REPLY))
        assertTrue(chat.findViewById<EditText>(R.id.messageInputField).text.contains("see you at noon"))

        tapMessage(chat, "see you at noon")
        choose(getString(R.string.TRANSLATE))
        // There is no translation service to reach, so the chat shows the try-later error; waitFor
        // holds until some message is shown before it is compared.
        waitFor { shownMessage() != null }
        assertEquals(getString(R.string.ERROR_TRY_LATER), shownMessage())

        // Share shows a picture of the message; its share button sends the picture's link.
        tapMessage(chat, "see you at noon")
        choose(getString(R.string.SHARE))
        var share: android.view.View? = null
        // The share dialog may not exist at once, so settle polls the latest dialog until it has
        // the share button, and the lambda keeps that view for the click.
        settle { share = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.findViewById(R.id.imageShare); share != null }
        share!!.performClick()
        // The share button starts a chooser. The intent actually sent is wrapped in its
        // EXTRA_INTENT, and that intent's EXTRA_TEXT must start with the test backend's URL.
        val sent = org.robolectric.Shadows.shadowOf(chat).nextStartedActivity.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        assertTrue(sent.getStringExtra(android.content.Intent.EXTRA_TEXT)!!.startsWith(AppRun.backend.url()))
    }
}
