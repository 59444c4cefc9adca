package chat.anti.activities

import android.app.AlertDialog
import android.view.View
import android.widget.ListView
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.conversation.dialogue
import chat.anti.conversation.logInAs
import chat.anti.conversation.online
import chat.anti.conversation.openChat
import chat.anti.conversation.shownProfiles
import chat.anti.conversation.tapActionBarItem
import chat.anti.conversation.users
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The founder of a public chat reports a member from the chat's member list. */
class ReportUserTest : AppTest() {

    @Test
    fun founderReportsAMemberFromTheMemberList() {
        val (me, bob) = users("host", "bob")
        AppRun.backend.userNamed("bob")!!.addProperty("profileName", "Bob")
        val lobby = dialogue("Lobby", me, null, false, public = true, members = listOf(me, bob))
        online("bob", lobby)

        val chat = openChat(logInAs("host"), "Lobby")
        tapActionBarItem(chat, R.id.info)
        val members = AppRun.next(chat) as UsersActivity
        val list = members.findViewById<ListView>(R.id.list)
        // The host's own device may have pinged from the chat meanwhile.
        val row = shownProfiles(list).indexOf("Bob")
        assertTrue(row >= 0)

        // OK without a reason sends nothing; with one, the report is stored.
        reasons(list, row).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppRun.idle()
        assertEquals(0, AppRun.backend.objects("Complaints").size)
        val reasons = reasons(list, row)
        shadowOf(reasons.listView).performItemClick(3)
        reasons.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { AppRun.backend.objects("Complaints").isNotEmpty() }
        val complaint = AppRun.backend.objects("Complaints").single()
        assertEquals(listOf(bob, "spam", lobby, me),
            listOf("violatorId", "reason", "dialogueId", "reporterId").map { complaint.get(it).asString })
    }

    /** Taps the member's row, then Report in the options: the dialogue of reasons. */
    private fun reasons(list: ListView, row: Int): AlertDialog {
        shadowOf(list).performItemClick(row)
        AppRun.idle()
        val report = ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.report_user)
        assertEquals(View.VISIBLE, report.visibility)
        report.performClick()
        AppRun.idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }
}
