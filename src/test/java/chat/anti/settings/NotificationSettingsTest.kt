/*
 * Checks the spam-filter checkbox and the dialog that chooses which group chats send pushes.
 * Before login, a group dialogue is created on the backend with the user as founder and only
 * member. The test then waits until the local database lists it, so the group can appear in the
 * dialog. The local channels helper opens the dialog fresh, runs an action on its list and the
 * dialog, presses OK, and returns PrefsRepository's subscribed push channels.
 */
package chat.anti.settings

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.openSetting
import chat.anti.activities.logIn
import chat.anti.activities.openLogin
import chat.anti.activities.seed
import chat.anti.activities.waitFor
import chat.anti.helpers.DBHelper
import chat.anti.objects.SDialogue
import chat.anti.repositories.PrefsRepository
import com.antiland.R
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Instant

/** The spam filter, and which group chats notify me (the channel list dialog). */
class NotificationSettingsTest : AppTest() {

    @Test
    fun spamFilterAndTheGroupChatsThatNotify() {
        seed("noti_nel", "secret77", "")
        val me = AppRun.backend.userNamed("noti_nel")!!.get("objectId").asString
        val group = AppRun.backend.create("Dialogues", JsonObject().apply {
            addProperty("founderId", me)
            addProperty("guestname", "Book club")
            add("members", JsonArray().apply { add(me) })
            // updatedAtByClient is given in the Parse Date form, a __type of Date with an ISO
            // instant.
            add("updatedAtByClient", JsonObject().apply { addProperty("__type", "Date"); addProperty("iso", Instant.now().toString()) })
        }).get("objectId").asString
        val main = logIn(openLogin(), false, "noti_nel", "secret77")!!
        waitFor { DBHelper.getInstance(main).getDialogues(me, false, false).any { (it as SDialogue).dialogueId == group } }

        val notifications = openSetting(main, "notifications") as FragmentActivity
        val list = notifications.supportFragmentManager.fragments.first() as PreferenceFragmentCompat

        val filter = list.findPreference<CheckBoxPreference>("enable_notificataion_spam_filter")!!
        filter.performClick()
        // Whatever state the click leaves, the preference and the repository must agree.
        assertEquals(filter.isChecked, PrefsRepository.getInstance().enableNotificationSpamFilter)

        fun channels(action: (ListView, AlertDialog) -> Unit): List<String> {
            // Reset first, so the wait below sees only the dialog that this click opens.
            ShadowDialog.reset()
            list.findPreference<Preference>("group_select")!!.performClick()
            waitFor { ShadowDialog.getLatestDialog() != null }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val rows = dialog.findViewById<ListView>(R.id.list)!!
            action(rows, dialog)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            AppRun.idle()
            return PrefsRepository.getInstance().getSubscribedPushChannels()
        }
        // Ticking the chat subscribes to it; OK with nothing changed keeps it; "None" drops it.
        assertEquals(listOf(group), channels { rows, _ ->
            assertEquals(1, rows.adapter.count)
            // The single row is the created group, and clicking it ticks it.
            shadowOf(rows).performItemClick(0)
        })
        assertEquals(listOf(group), channels { rows, _ -> assertTrue(checked(rows)) })
        // select_none is a view in the dialog rather than a list row; clicking it and then OK
        // leaves no channels.
        assertEquals(emptyList<String>(), channels { _, dialog -> dialog.findViewById<TextView>(R.id.select_none)!!.performClick() })
    }

    /**
     * Builds the first row's view from the adapter, without a layout pass, to read its checkbox.
     */
    private fun checked(rows: ListView): Boolean =
        rows.adapter.getView(0, null, rows).findViewById<android.widget.CheckBox>(R.id.checkBox).isChecked
}
