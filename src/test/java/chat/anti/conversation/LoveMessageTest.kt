/*
 * In a group, the fan can love the poet's message but not their own. The love must be stored on
 * the message with a count of 1. After the chat redraws, the message's love count shows 1, and the
 * dialog it opens lists the fan. Love is then no longer offered for that message.
 */
package chat.anti.conversation

import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.getString
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Love another member's message once, not one's own, and see who loved it. */
class LoveMessageTest : AppTest() {

    @Test
    fun loveAnotherMembersMessageOnce() {
        val (me, friend) = users("fan", "poet")
        // "Fanny" is the name the list of lovers must show.
        AppRun.backend.userNamed("fan")!!.apply { addProperty("rating", 10); addProperty("profileName", "Fanny") }
        val group = dialogue("Verses", friend, null, false, members = listOf(me, friend))
        val poem = write("poet", group, "roses are red")["objectId"].asString
        write("fan", group, "nice")
        val chat = openChat(logInAs("fan"), "Verses")

        tapMessage(chat, "nice")
        // One's own message has no Love entry. Reply answers the menu so the next message can be
        // tapped.
        assertFalse(menuEntries().contains(getString(R.string.LOVE)))
        choose(getString(R.string.REPLY))

        tapMessage(chat, "roses are red")
        choose(getString(R.string.LOVE))
        // The stored message must gain a `lovers` field, and its `likes` must go from nothing to
        // 1.
        settle { AppRun.backend.objects("Messages").first { it["objectId"].asString == poem }.has("lovers") }
        assertEquals(1, AppRun.backend.objects("Messages").first { it["objectId"].asString == poem }["likes"].asInt)

        val list = chat.findViewById<android.widget.ListView>(android.R.id.list)
        // The chat's own copy of the message is marked as liked before the row redraws.
        settle { (0 until list.adapter.count).any { (list.adapter.getItem(it) as chat.anti.objects.Message).let { m -> m.text == "roses are red" && m.isLiked } } }
        // Once the chat shows anew (the poet writes again), its love count shows and lists who loved it.
        settle { AppRun.backend.subscribed(group) }
        write("poet", group, "thanks")
        // The new message redraws the list, and the row then shows the count "1".
        settle { messageRow(chat, "roses are red").findViewById<android.widget.TextView>(R.id.loveCount).let { it.isShown && it.text.toString() == "1" } }
        messageRow(chat, "roses are red").findViewById<android.view.View>(R.id.loveLayout).performClick()
        settle { shownDialog()?.let { org.robolectric.Shadows.shadowOf(it).title } == getString(R.string.USERS_WHO_LOVED_MESSAGE) }
        // The lovers dialog lists only the fan.
        assertEquals(listOf("Fanny"), shownProfiles(shownDialog()!!.listView))
        shownDialog()!!.cancel()

        // It is not offered a second time.
        tapMessage(chat, "roses are red")
        // After one love, the Love entry is gone from the menu. Reply closes the menu.
        assertFalse(menuEntries().contains(getString(R.string.LOVE)))
        choose(getString(R.string.REPLY))
    }
}
