/*
 * A giver opens a group where a member is online. Tapping the send button with nothing typed opens
 * the list of members, where the giver picks that member. The gift screen that follows must carry
 * the group's id and the picked member's id as extras.
 */
package chat.anti.conversation

import android.widget.ImageView
import android.widget.ListView
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.SendGiftActivity
import chat.anti.activities.UsersActivity
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** In a group, the send button of an empty input opens the members online, and one of them gets a gift. */
class GiftFromChatTest : AppTest() {

    @Test
    fun pickAMemberOfAGroupForAGift() {
        val (me, friend) = users("giver", "taker")
        // This overrides the profile name `users` set, so the member shows as "Tina" in the list.
        AppRun.backend.userNamed("taker")!!.addProperty("profileName", "Tina")
        // A non-private group with no guest, founded by the friend, that holds both users.
        val group = dialogue("Garden", friend, null, false, members = listOf(me, friend))
        // The presence ping is what makes the friend count as online in this dialogue.
        online("taker", group)

        val chat = openChat(logInAs("giver"), "Garden")
        chat.findViewById<ImageView>(R.id.sendMessageButton).performClick()
        val users = AppRun.next(chat) as UsersActivity
        val list = users.findViewById<ListView>(R.id.list)
        val tina = shownProfiles(list).indexOf("Tina")
        assertTrue(tina >= 0)

        // The row is clicked by position only, so no view and an id of 0 are passed.
        list.performItemClick(null, tina, 0)
        val gift = AppRun.next(users)
        assertTrue(gift?.javaClass?.name, gift is SendGiftActivity)
        assertEquals(group, gift!!.intent.getStringExtra("dialogue"))
        // `receiversId` must be the friend's user id, not the name shown in the row.
        assertEquals(friend, gift.intent.getStringExtra("receiversId"))
    }
}
