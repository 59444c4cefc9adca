/*
 * In a private chat between writer and reader, the writer opens the chat and taps each message in
 * turn. The reader's message has no Delete entry in its menu. The writer's own message is deleted
 * after the confirmation dialog. The stored message is then marked `removed`, and the chat shows
 * only the other message.
 */
package chat.anti.conversation

import android.app.AlertDialog
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.getString
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

/** In a private chat one deletes one's own message after confirming; the other's is not offered. */
class DeleteMessageTest : AppTest() {

    @Test
    fun deleteMyMessageInAPrivateChat() {
        val (me, friend) = users("writer", "reader")
        // The writer founds the chat and the reader is its guest. "Reader" is the name `openChat`
        // looks for in the chat list.
        val chatId = dialogue("Reader", me, friend, true)
        write("reader", chatId, "hello there")
        // `write` returns the saved object's JSON, so the id of the message to delete is kept from
        // it.
        val mine = write("writer", chatId, "wrong chat, sorry")["objectId"].asString
        val chat = openChat(logInAs("writer"), "Reader")

        tapMessage(chat, "hello there")
        assertFalse(menuEntries().contains(getString(R.string.DELETE)))
        // Picking Reply answers the open menu before the next message is tapped.
        choose(getString(R.string.REPLY))

        tapMessage(chat, "wrong chat, sorry")
        choose(getString(R.string.DELETE))
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Deletion is expected to mark the stored message with a `removed` field rather than drop
        // the object.
        settle { AppRun.backend.objects("Messages").first { it["objectId"].asString == mine }.has("removed") }
        settle { "wrong chat, sorry" !in shownTexts(chat) }
        // Only the reader's message is left shown.
        assertEquals(listOf("hello there"), shownTexts(chat))
    }
}
