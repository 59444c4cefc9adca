/*
 * Drives the main screen's per-chat menu for three seeded chats. After each confirm dialog it
 * checks both the chat list and the stored Dialogues. Cancelling the delete leaves everything as
 * it was. Confirming the delete of the private chat drops it and removes its founderId. Confirming
 * the exit from the group adds the user's id to leftIds.
 */
package chat.anti.fragments

import android.app.AlertDialog
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.getString
import com.antiland.R
import com.google.gson.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Checks on organising chats: deleting a private chat and leaving a group wait for the user's confirmation. */
class ChatConfirmationsTest : AppTest() {

    @Test
    fun deleteAndLeaveAskFirst() {
        val bob = userId("bob")
        var hikers = ""
        var bobChat = ""
        val main = mainScreenWith("erin") { me ->
            hikers = chat("Hikers", bob, null, me)
            bobChat = chat("Bob", me, bob)
            chat("Cats", bob, null, me)
        }
        // Holds the user's id as a JsonPrimitive so it compares equal to the stored founderId and
        // to the elements of leftIds.
        val me = JsonPrimitive(AppRun.backend.userNamed("erin")!!.get("objectId").asString)
        val stored = { id: String -> AppRun.backend.objects("Dialogues").first { it.get("objectId").asString == id } }
        settle { chatNames(main).size == 3 }

        chooseFromMenu(main, "Bob", getString(R.string.DELETE_ALERT))
        confirm(AlertDialog.BUTTON_NEGATIVE)
        // This condition never holds, so settle runs for its whole wait; a cancelled delete that
        // still acted would show in the checks below.
        settle { false }
        assertEquals(setOf("Hikers", "Bob", "Cats"), chatNames(main).toSet())
        assertEquals(me, stored(bobChat).get("founderId"))

        chooseFromMenu(main, "Bob", getString(R.string.DELETE_ALERT))
        confirm(AlertDialog.BUTTON_POSITIVE)
        settle { "Bob" !in chatNames(main) }
        assertEquals(setOf("Hikers", "Cats"), chatNames(main).toSet())
        assertFalse(stored(bobChat).has("founderId"))

        chooseFromMenu(main, "Hikers", getString(R.string.EXIT_GROUP))
        confirm(AlertDialog.BUTTON_POSITIVE)
        // Waits until exactly Cats is left, not just until Hikers is gone.
        settle { chatNames(main) == listOf("Cats") }
        assertEquals(listOf("Cats"), chatNames(main))
        assertTrue(stored(hikers).getAsJsonArray("leftIds").contains(me))
    }
}
