/*
 * Checks the contacts page: its paired, awaiting and requested tabs, accepting and rejecting,
 * search, opening a profile, and the invite link it shares. The helpers user and mate write users
 * and "Mates" records straight into the test backend before the page loads them. rows forces the
 * RecyclerView through measure and layout between idles so that it has child views to read. mates
 * and row read the shown names off those children. Each list assertion follows a waitFor on the
 * same names, because the list fills only after the backend answers.
 */
package chat.anti.fragments

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.ProfileView
import chat.anti.activities.getString
import chat.anti.activities.seed
import chat.anti.activities.signIn
import chat.anti.activities.waitFor
import com.antiland.R
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The contacts page lists paired, awaiting and requested mates; the user accepts and rejects, and
 * opens a mate's profile. From the same page, the invite button shares the user's link.
 */
class MatesTest : AppTest() {

    @Test
    fun acceptAndRejectAwaitingMatesThenOpenAMate() {
        val main = signIn("ann")
        val ann = AppRun.backend.userNamed("ann")
        // Bob is paired with ann. Carl and Eve each sent ann a request (from them to her), so they
        // show under Awaiting. Ann sent Dan one (from her to him), so he shows under Requested.
        mate(user("bob", "Bob").apply { addProperty("rating", 432) }, ann, "paired")
        mate(user("carl", "Carl"), ann, "requested")
        mate(user("eve", "Eve"), ann, "requested")
        mate(ann, user("dan", "Dan"), "requested")

        shadowOf(main).clickMenuItem(R.id.new_chat)
        // Drains every activity the new_chat item started, so the next nextStartedActivity read
        // returns only the invite button's intent.
        while (shadowOf(main).nextStartedActivity != null) continue
        main.findViewById<View>(R.id.invite_friends_button).performClick()
        // The invite button starts an intent that wraps the share intent in EXTRA_INTENT, so the
        // text is read from the inner intent.
        val invite = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Expected text is INVITE_FRIENDS_TEXT3, a colon, then a link ending in ann's objectId.
        assertEquals(getString(R.string.INVITE_FRIENDS_TEXT3) + ": https://demoapp.example/" + ann.get("objectId").asString,
            invite.getStringExtra(Intent.EXTRA_TEXT))

        main.findViewById<View>(R.id.tabAwaiting).performClick()
        waitFor { mates(main) == listOf("Carl", "Eve") }
        assertEquals(listOf("Carl", "Eve"), mates(main))

        // Accepting Carl takes him off Awaiting and later puts him under Paired. Rejecting Eve
        // empties the tab, and she never appears under Paired.
        row(main, "Carl").findViewById<View>(R.id.accept).performClick()
        waitFor { mates(main) == listOf("Eve") }
        row(main, "Eve").findViewById<View>(R.id.reject).performClick()
        waitFor { mates(main).isEmpty() }
        assertEquals(emptyList<String>(), mates(main))

        main.findViewById<View>(R.id.tabRequested).performClick()
        waitFor { mates(main) == listOf("Dan") }
        // Dan is someone ann asked, so his row hides the accept and reject buttons.
        assertEquals(View.GONE, row(main, "Dan").findViewById<View>(R.id.mate_request_buttons).visibility)

        main.findViewById<View>(R.id.tabPaired).performClick()
        waitFor { mates(main) == listOf("Bob", "Carl") }
        assertEquals(listOf("Bob", "Carl"), mates(main))
        // Bob's line starts with his rating 432 after the ₭ sign, then a fixed separator and a
        // zero.
        assertEquals("₭432 /\uD83D\uDEB9/ 0", row(main, "Bob").findViewById<TextView>(R.id.contactNumberSingle).text.toString())

        // The search filters from three letters on: two show every mate.
        shadowOf(main).clickMenuItem(R.id.contactSearch)
        val search = main.findViewById<EditText>(R.id.search_field)
        // Matching ignores case: "CAR" finds Carl alone.
        search.setText("CAR")
        waitFor { mates(main) == listOf("Carl") }
        assertEquals(listOf("Carl"), mates(main))
        search.setText("ca")
        waitFor { mates(main) == listOf("Bob", "Carl") }
        assertEquals(listOf("Bob", "Carl"), mates(main))
        search.setText("")

        row(main, "Bob").performClick()
        // AppRun.next returns the activity that the row click started.
        val profile = AppRun.next(main) as ProfileView
        waitFor { profile.findViewById<TextView>(R.id.profile_name).text.toString() == "Bob" }
        assertEquals("Bob", profile.findViewById<TextView>(R.id.profile_name).text.toString())
    }

    /**
     * Seeds a user with the shared test password and sets the profileName the rows display, then
     * returns that user's backend record.
     */
    private fun user(username: String, profileName: String): JsonObject {
        seed(username, "secret77", "")
        return AppRun.backend.userNamed(username).apply { addProperty("profileName", profileName) }
    }

    /**
     * One "Mates" record links two users by objectId with a state. For "requested" the direction
     * decides which tab shows it.
     */
    private fun mate(from: JsonObject, to: JsonObject, state: String) {
        AppRun.backend.create("Mates", JsonObject().apply {
            add("from", from.get("objectId"))
            add("to", to.get("objectId"))
            addProperty("state", state)
        })
    }

    /**
     * A RecyclerView binds no child views until it is measured and laid out, so it gets a
     * 1080×1920 box here. Idling before and after lets pending binds run.
     */
    private fun rows(activity: Activity): List<View> {
        AppRun.idle()
        val list = activity.findViewById<RecyclerView>(R.id.rvMateList)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        AppRun.idle()
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun mates(activity: Activity) = rows(activity).map { it.findViewById<TextView>(R.id.contactNameSingle).text.toString() }

    private fun row(activity: Activity, name: String) =
        rows(activity).first { it.findViewById<TextView>(R.id.contactNameSingle).text.toString() == name }
}
