package chat.anti.conversation

import android.widget.EditText
import android.widget.ImageView
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.getString
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A member writes in a group; too long a text can't be sent, a repeated one stays local as flood. */
class SendTextTest : AppTest() {

    @Test
    fun sendATextThenTooLongAndRepeatedOnes() {
        val (me, other) = users("talker", "listener")
        val group = dialogue("Tea room", other, null, false, members = listOf(me, other))
        val chat = openChat(logInAs("talker"), "Tea room")
        val input = chat.findViewById<EditText>(R.id.messageInputField)
        val send = chat.findViewById<ImageView>(R.id.sendMessageButton)

        input.setText("a".repeat(500))
        assertFalse(send.isEnabled)

        input.setText("hello everyone here")
        send.performClick()
        settle { saved(group).isNotEmpty() && "hello everyone here" in shownTexts(chat) }
        assertEquals(listOf("hello everyone here" to me), saved(group))

        Thread.sleep(1100) // one send a second
        input.setText("hello everyone here")
        send.performClick()
        // The notice is local: a reload of the chat (the bus echoing the first message) may drop it again.
        var flooded = false
        settle { flooded = flooded || getString(R.string.BLOCKED_FOR_FLOOD) in shownTexts(chat); flooded }
        assertTrue(flooded)
        assertEquals(1, saved(group).size)
    }

    private fun saved(dialogueId: String) = AppRun.backend.objects("Messages")
        .filter { it["dialogue"].asString == dialogueId }.map { it["message"].asString to it["senderId"].asString }
}
