/*
 * Gives carol a group chat ("Hikers", founded by bob, carol a member) and a private chat with bob,
 * then checks the tab counts. It then filters to groups and taps the remaining row. The tap must
 * start the conversation starter with the group's objectId as "dialogueId", the id chat() returned
 * and the test kept in hikers.
 */
package chat.anti.fragments

import android.widget.TextView
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.conversation.ConversationActivityStarter
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The user sees their chats on the main screen, narrows them by tab and opens one. */
class OpenChatsTest : AppTest() {

    @Test
    fun seesMyChatsByTabAndOpensOne() {
        val bob = userId("bob")
        var hikers = ""
        val main = mainScreenWith("carol") { me ->
            hikers = chat("Hikers", bob, null, me)
            chat("Bob", me, bob)
        }
        val root = mainFragment(main).requireView()
        settle { chatNames(main).size == 2 }
        // Compared as a set because the order of the two rows is not checked.
        assertEquals(setOf("Hikers", "Bob"), chatNames(main).toSet())
        assertEquals("All(2)", root.findViewById<TextView>(R.id.select_all).text.toString())
        assertEquals("Groups(1)", root.findViewById<TextView>(R.id.select_groups).text.toString())
        assertEquals("Private(1)", root.findViewById<TextView>(R.id.select_privates).text.toString())

        // The Groups tab leaves only the chat created without a guest.
        root.findViewById<TextView>(R.id.select_groups).performClick()
        settle { chatNames(main) == listOf("Hikers") }
        assertEquals(listOf("Hikers"), chatNames(main))

        val list = chatList(main)
        list.performItemClick(list.getChildAt(0), 0, 0)
        // peek reads the started intent without taking it off the queue.
        val started = shadowOf(main).peekNextStartedActivity()
        assertEquals(ConversationActivityStarter::class.java.name, started.component!!.className)
        assertEquals(hikers, started.getStringExtra("dialogueId"))
    }
}
