package chat.anti.conversation

import chat.anti.AppRun
import chat.anti.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test

/** A group chat opened from the main screen shows its name and history, then what another member writes. */
class ReadChatTest : AppTest() {

    @Test
    fun openAGroupSeeItsHistoryAndANewMessageArrive() {
        val (reader, writer) = users("reader", "writer")
        val group = dialogue("Night owls", writer, null, false, members = listOf(reader, writer))
        write("writer", group, "who is awake?")
        Thread.sleep(10)
        write("writer", group, "anyone?")

        val chat = openChat(logInAs("reader"), "Night owls")
        assertEquals("Night owls", chat.supportActionBar?.title.toString().trim())
        settle { shownTexts(chat).size == 2 }
        assertEquals(listOf("who is awake?", "anyone?"), shownTexts(chat))

        // Once the reader's device listens on the chat's channel, a new message reaches it there.
        settle { AppRun.backend.subscribed(group) }
        write("writer", group, "good night then")
        settle { shownTexts(chat).size == 3 }
        assertEquals("good night then", shownTexts(chat).last())
    }
}
