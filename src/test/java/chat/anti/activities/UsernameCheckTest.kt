/*
 * Checks RegOne's username field against a backend that already holds "taken_tom". The test types
 * bad, long and taken names, one after another, into the same screen. Each name is checked for the
 * status text and for the disabled state that `enabled` reads. A taken name also brings up a
 * dialog of suggestions.
 */
package chat.anti.activities

import android.view.View
import android.widget.ListView
import android.widget.TextView
import chat.anti.AppRun
import com.antiland.R
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

/** The username checks of RegOne. */
class UsernameCheckTest : RegScreens() {
    @Test
    fun usernameFormatLengthAndTakenName() {
        val created = JsonObject()
        created.addProperty("username", "taken_tom")
        AppRun.backend.create("_User", created)
        // Two letters are too short, but no status shows yet. The status view stays invisible and
        // the next step stays disabled.
        val one = regOneWith("ab")
        assertEquals(View.INVISIBLE, one.findViewById<TextView>(R.id.username_available_status).visibility)
        assertFalse(enabled(one))
        for (name in listOf("12345", "anna!x")) {
            type(one, R.id.username_field, name)
            pauseTyping()
            // The name is the assertion message, so a failure shows which of the two names was not
            // rejected.
            assertEquals(name, one.getString(R.string.USERNAME_FORMAT_ERROR), status(one))
            assertFalse(enabled(one))
        }
        // No `pauseTyping` comes before this check, so the too-long status must appear as soon as
        // the text is typed.
        type(one, R.id.username_field, "a".repeat(30))
        assertEquals(one.getString(R.string.USERNAME_TOO_LONG), status(one))
        assertFalse(enabled(one))

        type(one, R.id.username_field, "Taken_Tom")
        pauseTyping()
        // The taken check runs asynchronously, so the status is polled. "Taken_Tom" differs from
        // the stored "taken_tom" only in case, yet it must count as taken.
        assertTrue(waitFor { status(one) == one.getString(R.string.USERNAME_TAKEN) })
        assertFalse(enabled(one))
        val suggestions = ShadowAlertDialog.getLatestAlertDialog().findViewById<ListView>(R.id.listview).adapter
        // The list has five rows: four suggested names, then `LET_ME_CHOOSE` at index 4.
        assertEquals(5, suggestions.count)
        assertEquals(one.getString(R.string.LET_ME_CHOOSE), suggestions.getItem(4))
    }
}
