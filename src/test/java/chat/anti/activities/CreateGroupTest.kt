/*
 * Checks group creation from the main menu. The create button stays disabled until the agreement
 * box is ticked. The created group is stored in the backend's Dialogues with the default name and
 * the user as founder, and the starter then opens the old conversation screen. A ban ending an
 * hour ahead then makes a second attempt fail with a message and leaves only one group.
 */
package chat.anti.activities

import android.widget.Button
import android.widget.CheckBox
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.conversation.ConversationActivityOldUI
import chat.anti.conversation.ConversationActivityStarter
import chat.anti.conversation.logInAs
import chat.anti.conversation.settle
import chat.anti.conversation.users
import com.antiland.R
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Instant

/** A group made from the main menu, after agreeing to the founders' rules, gets the default name; not while banned. */
class CreateGroupTest : AppTest() {

    @Test
    fun createAGroupWithTheDefaultNameThenNotWhileInPrison() {
        // The first element of users(...) is the id that the group's founderId and the ban's
        // blockedId are compared with.
        val (me) = users("founder")
        val main = logInAs("founder")

        val create = openCreateGroup(main)
        val button = create.findViewById<Button>(R.id.createGroupButton)
        assertFalse(button.isEnabled)
        create.findViewById<CheckBox>(R.id.agreeCheckbox).isChecked = true
        assertTrue(button.isEnabled)
        button.performClick()
        settle { create.isFinishing }
        val group = AppRun.backend.objects("Dialogues").single()
        assertEquals(getString(R.string.MY_GROUP_CHAT_NAME), group["guestname"].asString)
        assertEquals(me, group["founderId"].asString)
        assertFalse("made private, as its box is ticked", group["public"].asBoolean)
        // The intent the create screen started is replayed into a real
        // ConversationActivityStarter, which is expected to start the old conversation screen.
        val starter = Robolectric.buildActivity(ConversationActivityStarter::class.java, shadowOf(create).nextStartedActivity).setup().get()
        settle { shadowOf(starter).peekNextStartedActivity() != null }
        assertEquals(ConversationActivityOldUI::class.java.name, shadowOf(starter).nextStartedActivity.component!!.className)

        // The end time is an hour past now, in Parse's Date form, so the user is still banned when
        // the second attempt runs.
        AppRun.backend.create("Bans", JsonParser.parseString(
            """{"blockedId":"$me","endsAt":{"__type":"Date","iso":"${Instant.now().plusSeconds(3600)}"}}""").asJsonObject)
        val again = openCreateGroup(main)
        again.findViewById<CheckBox>(R.id.agreeCheckbox).isChecked = true
        again.findViewById<Button>(R.id.createGroupButton).performClick()
        settle { shownMessage() != null }
        assertEquals("You are in prison, you can't create group chats now", shownMessage())
        // Still one, because the refused attempt stored nothing.
        assertEquals(1, AppRun.backend.objects("Dialogues").size)
    }

    private fun openCreateGroup(main: MainSliderActivity): CreateGroupActivity {
        // Clears earlier started activities so AppRun.next sees the one this menu click starts.
        while (shadowOf(main).nextStartedActivity != null) continue
        shadowOf(main).clickMenuItem(R.id.createGroupChat)
        return AppRun.next(main) as CreateGroupActivity
    }
}
