/*
 * Reports a spam message in a group twice through the message menu's complain entry. The first
 * time the reasons dialog is confirmed with no reason picked, which must leave the backend's
 * Complaints empty. The second time the spam reason is picked by its text and confirmed. The
 * stored complaint must name the message, the reason and the sender, and the chat then shows only
 * the masked text.
 */
package chat.anti.conversation

import android.app.AlertDialog
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.getString
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

/** A member reports another's message with a reason: it is stored for review and masked; OK without a reason reports nothing. */
class ReportMessageTest : AppTest() {

    @Test
    fun reportAMessageWithAReason() {
        val (me, other) = users("watcher", "spammer")
        val group = dialogue("Market", other, null, false, members = listOf(me, other))
        // Keeps the backend objectId of the written message so it can be matched with the
        // complaint's messageId.
        val spam = write("spammer", group, "buy cheap followers")["objectId"].asString
        val chat = openChat(logInAs("watcher"), "Market")

        // OK without a reason does nothing.
        tapMessage(chat, "buy cheap followers")
        choose(getString(R.string.COMPLAIN))
        var reasons = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        reasons.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets pending work run before checking that no complaint reached the backend.
        AppRun.idle()
        assertTrue(AppRun.backend.objects("Complaints").isEmpty())

        tapMessage(chat, "buy cheap followers")
        choose(getString(R.string.COMPLAIN))
        reasons = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Finds the spam reason's position by its label, not by a fixed index, among the adapter's
        // items.
        val spamReason = (0 until reasons.listView.adapter.count).first { reasons.listView.adapter.getItem(it).toString() == getString(R.string.BAN_SPAM) }
        reasons.listView.performItemClick(null, spamReason, 0)
        reasons.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { AppRun.backend.objects("Complaints").isNotEmpty() }
        val complaint = AppRun.backend.objects("Complaints").single()
        assertEquals(spam, complaint["messageId"].asString)
        assertEquals("spam", complaint["reason"].asString)
        assertEquals(other, complaint["violatorId"].asString)
        settle { "*****" in shownTexts(chat) }
        assertEquals(listOf("*****"), shownTexts(chat))
    }
}
