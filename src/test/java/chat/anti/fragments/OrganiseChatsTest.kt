/*
 * Dora favourites chats, marks all read and deletes a group. Her user record points to a "More"
 * object whose favorites array is the server copy. After Bob is favourited, that array is emptied
 * and the app restarts. Favouriting Hikers then uploads both ids, which shows the device's own
 * list survived the restart. Marking all read clears Hikers' unread icon. Deleting the selected
 * group keeps its backend record but moves her id from members to leftIds.
 */
package chat.anti.fragments

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.MainSliderActivity
import chat.anti.activities.getString
import com.antiland.R
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The user favourites a chat, marks all read, and deletes a selected chat; a favourite that the
 * server has lost stays on the next start and goes up with the next one.
 */
class OrganiseChatsTest : AppTest() {

    @Test
    fun favouritesMarksReadAndDeletesSelected() {
        val bob = userId("bob")
        var hikers = ""
        var bobChat = ""
        // The chats are created inside the lambda, before login, so the first sync already finds
        // them.
        val first = mainScreenWith("dora") { me ->
            hikers = chat("Hikers", bob, null, me)
            bobChat = chat("Bob", me, bob)
            // Her favourites already have a place on the server, as after an earlier backup.
            val more = AppRun.backend.create("More", JsonObject().apply { add("favorites", JsonArray()) })
            // The user points to More through a Pointer object (__type, className, objectId).
            AppRun.backend.userNamed("dora")!!.add("more", JsonObject().apply {
                addProperty("__type", "Pointer"); addProperty("className", "More"); add("objectId", more["objectId"]) })
        }
        val me = AppRun.backend.userNamed("dora")!!
        settle { chatNames(first).size == 2 }

        chooseFromMenu(first, "Bob", getString(R.string.FAVOURITE))
        settle { mainFragment(first).requireView().findViewById<View>(R.id.select_favs).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, row(first, "Bob").findViewById<View>(R.id.fav_star).visibility)
        // more and favourites are lambdas, so each call reads the backend again. more finds the
        // More record whose objectId her user's pointer holds.
        val more = { AppRun.backend.objects("More").firstOrNull { it.get("objectId") == me.getAsJsonObject("more")?.get("objectId") } }
        val favourites = { more()?.getAsJsonArray("favorites") }
        // The upload follows the UI change, so this waits until the array holds one id.
        settle { favourites()!!.size() == 1 }
        assertEquals(listOf(bobChat), favourites()!!.map { it.asString })

        // Another device of hers backs up none, so only this one still holds Bob.
        more()!!.add("favorites", JsonArray())
        // The first screen is closed and the app relaunched from the launcher intent. She is still
        // logged in, so it comes up on the main screen.
        first.finish()
        val main = AppRun.launch(AppRun.launcherIntent()) as MainSliderActivity
        val root = mainFragment(main).requireView()
        settle { chatNames(main).size == 2 }
        chooseFromMenu(main, "Hikers", getString(R.string.FAVOURITE))
        settle { favourites()!!.size() == 2 }
        // Bob can only come from this device's stored favourites, since the server array was
        // emptied. Hikers comes from the new choice.
        assertEquals(setOf(bobChat, hikers), favourites()!!.map { it.asString }.toSet())

        assertEquals(View.VISIBLE, row(main, "Hikers").findViewById<View>(R.id.unreadMessagesIcon).visibility)
        // A long press on the All tab asks to mark everything read. After confirming, its label
        // settles to plain CHATS_ALL.
        root.findViewById<TextView>(R.id.select_all).performLongClick()
        confirm(AlertDialog.BUTTON_POSITIVE)
        settle { root.findViewById<TextView>(R.id.select_all).text.toString() == getString(R.string.CHATS_ALL) }
        assertEquals(View.INVISIBLE, row(main, "Hikers").findViewById<View>(R.id.unreadMessagesIcon).visibility)

        // Tapping the thumbnail selects the row instead of opening it, and that selection is what
        // the delete menu item acts on.
        row(main, "Hikers").findViewById<View>(R.id.thumb_layout).performClick()
        shadowOf(main).clickMenuItem(R.id.chat_delete_button)
        confirm(AlertDialog.BUTTON_POSITIVE)
        settle { chatNames(main) == listOf("Bob") }
        assertEquals(listOf("Bob"), chatNames(main))
        // Deleting a group leaves it rather than removing the record: her id leaves members and is
        // added to leftIds.
        val group = AppRun.backend.objects("Dialogues").first { it.get("objectId").asString == hikers }
        assertFalse(group.getAsJsonArray("members").contains(JsonPrimitive(me.get("objectId").asString)))
        assertTrue(group.getAsJsonArray("leftIds").contains(JsonPrimitive(me.get("objectId").asString)))
    }
}
