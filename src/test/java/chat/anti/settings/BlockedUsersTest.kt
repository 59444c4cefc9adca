/*
 * Checks unblocking and re-blocking from the blocked users list, with the block relation written
 * directly into both users' backend JSON records before the screen opens. The two top-level
 * helpers are used by other settings tests too. preference idles the app and then finds a
 * preference by key in the AppCompatActivity's PreferenceFragmentCompat. tap clicks that
 * preference and returns the activity it started.
 */
package chat.anti.settings

import android.app.Activity
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.openSetting
import chat.anti.activities.seed
import chat.anti.activities.signIn
import chat.anti.activities.waitFor
import chat.anti.helpers.DBHelper
import com.antiland.R
import com.google.gson.JsonArray
import com.google.gson.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The user unblocks a blocked user from Settings → Security → blocked users, then blocks again. */
class BlockedUsersTest : AppTest() {

    @Test
    fun unblockAndBlockAgainFromTheBlockedList() {
        val main = signIn("ann")
        seed("bob", "secret77", "")
        val ann = AppRun.backend.userNamed("ann")
        val bob = AppRun.backend.userNamed("bob").apply { addProperty("profileName", "Bob") }
        // Both sides are written, ann's blocked array and bob's blockedBy array, and the test
        // later expects them to change together.
        ann.add("blocked", JsonArray().apply { add(bob.get("objectId")) })
        bob.add("blockedBy", JsonArray().apply { add(ann.get("objectId")) })

        val security = openSetting(main, "privacy_security")
        val blocked = tap(security, "unblock_users") as BlockedUsersActivity
        val list = blocked.findViewById<ListView>(android.R.id.list)
        waitFor { list.adapter?.count == 1 }
        // The ListView is measured and laid out at a phone-sized frame, so its first row exists as
        // a child view.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        val row = list.getChildAt(0)
        assertEquals("Bob", row.findViewById<TextView>(R.id.username).text.toString())

        row.findViewById<View>(R.id.unblock).performClick()
        waitFor { ann.getAsJsonArray("blocked").isEmpty }
        assertEquals(JsonArray(), bob.getAsJsonArray("blockedBy"))
        // After unblocking, the row stays in the list and offers its block button again.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.block).visibility)

        row.findViewById<View>(R.id.block).performClick()
        waitFor { !ann.getAsJsonArray("blocked").isEmpty }
        assertEquals(JsonArray().apply { add(JsonPrimitive(ann.get("objectId").asString)) }, bob.getAsJsonArray("blockedBy"))
        // The local database's blocked ids for ann are awaited separately from the server records.
        waitFor { blockedIds(ann.get("objectId").asString).isNotEmpty() }
        assertEquals(listOf(bob.get("objectId").asString), blockedIds(ann.get("objectId").asString))
    }

    private fun blockedIds(me: String): List<String> = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getBlockedIds(me)
}

/** The preference of the settings screen shown. */
internal fun preference(screen: Activity, key: String): Preference {
    AppRun.idle()
    val fragment = (screen as AppCompatActivity).supportFragmentManager.fragments.first { it is PreferenceFragmentCompat }
    // The first fragment that is a PreferenceFragmentCompat is used, and the !! fails the test if
    // the key is absent.
    return (fragment as PreferenceFragmentCompat).findPreference(key)!!
}

/** Taps the preference of the settings screen shown, and follows the screen it opens. */
internal fun tap(screen: Activity, key: String): Activity {
    preference(screen, key).performClick()
    return AppRun.next(screen)!!
}
