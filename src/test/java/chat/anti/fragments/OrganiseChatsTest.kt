package chat.anti.fragments

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.getString
import com.antiland.R
import com.google.gson.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The user favourites a chat, marks all read, and deletes a selected chat. */
class OrganiseChatsTest : AppTest() {

    @Test
    fun favouritesMarksReadAndDeletesSelected() {
        val bob = userId("bob")
        var hikers = ""
        var bobChat = ""
        val main = mainScreenWith("dora") { me ->
            hikers = chat("Hikers", bob, null, me)
            bobChat = chat("Bob", me, bob)
        }
        val me = AppRun.backend.userNamed("dora")!!
        val root = mainFragment(main).requireView()
        settle { chatNames(main).size == 2 }

        chooseFromMenu(main, "Bob", getString(R.string.FAVOURITE))
        settle { root.findViewById<View>(R.id.select_favs).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, row(main, "Bob").findViewById<View>(R.id.fav_star).visibility)
        val favourites = { AppRun.backend.objects("More").firstOrNull { it.get("objectId") == me.getAsJsonObject("more")?.get("objectId") }?.getAsJsonArray("favorites") }
        settle { favourites() != null }
        assertEquals(listOf(bobChat), favourites()!!.map { it.asString })

        assertEquals(View.VISIBLE, row(main, "Hikers").findViewById<View>(R.id.unreadMessagesIcon).visibility)
        root.findViewById<TextView>(R.id.select_all).performLongClick()
        confirm(AlertDialog.BUTTON_POSITIVE)
        settle { root.findViewById<TextView>(R.id.select_all).text.toString() == getString(R.string.CHATS_ALL) }
        assertEquals(View.INVISIBLE, row(main, "Hikers").findViewById<View>(R.id.unreadMessagesIcon).visibility)

        row(main, "Hikers").findViewById<View>(R.id.thumb_layout).performClick()
        shadowOf(main).clickMenuItem(R.id.chat_delete_button)
        confirm(AlertDialog.BUTTON_POSITIVE)
        settle { chatNames(main) == listOf("Bob") }
        assertEquals(listOf("Bob"), chatNames(main))
        val group = AppRun.backend.objects("Dialogues").first { it.get("objectId").asString == hikers }
        assertFalse(group.getAsJsonArray("members").contains(JsonPrimitive(me.get("objectId").asString)))
        assertTrue(group.getAsJsonArray("leftIds").contains(JsonPrimitive(me.get("objectId").asString)))
    }
}
