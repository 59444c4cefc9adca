package chat.anti.receivers

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import androidx.test.platform.app.InstrumentationRegistry
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.RegOne
import chat.anti.activities.getString
import chat.anti.conversation.dialogue
import chat.anti.conversation.logInAs
import chat.anti.conversation.openChat
import chat.anti.conversation.users
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The first start sets the install check; its alarm reminds a user who has not registered,
 * then repeats, and the repeated reminder offers help with registering. Opening a chat sets the
 * daily retention reminder instead; it stops past its limit.
 */
class InstallCheckNotificationTest : AppTest() {

    @Test
    fun theInstallCheckRemindsAndThenOffersHelp() {
        val regOne = AppRun.launch(AppRun.launcherIntent())
        assertTrue(regOne is RegOne)
        val alarms = shadowOf(regOne.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val notifications = shadowOf(regOne.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        val first = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, first.type)
        assertEquals(10 * 60 * 1000L, first.intervalMs)
        alarms.fireAlarm(first)
        AppRun.idle()

        val reminder = notifications.allNotifications.single()
        assertEquals("install_check", reminder.channelId)
        assertEquals(getString(R.string.INSTALL_CHECK_NOTIFICATION_MESSAGE), reminder.extras.getCharSequence("android.text").toString())
        assertEquals(RegOne::class.java.name, shadowOf(reminder.contentIntent).savedIntent.component!!.className)

        // The first reminder replaces its alarm with the repeated check.
        val repeated = alarms.scheduledAlarms.single()
        assertEquals("install_check_repeated", shadowOf(repeated.operation).savedIntent.getStringExtra("type"))
        alarms.fireAlarm(repeated)
        AppRun.idle()
        val help = notifications.allNotifications.first { it.channelId == "install_check_repeated" }
        assertEquals(24 * 60 * 60 * 1000L, alarms.scheduledAlarms.single().intervalMs)

        // Tapping it brings the registration screen forward with the offer of help.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(regOne, shadowOf(help.contentIntent).savedIntent)
        AppRun.idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(getString(R.string.TROUBLE_REGISTERING), shadowOf(dialog).title.toString())
    }

    @Test
    fun openingAChatSetsDailyRemindersThatStopPastTheLimit() {
        val (me, other) = users("keeper", "friend")
        dialogue("Book club", other, null, false, members = listOf(me, other))
        val chat = openChat(logInAs("keeper"), "Book club")
        val alarms = shadowOf(chat.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val notifications = shadowOf(chat.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        // The system sends the repeating alarm's intent each day for as long as it stays set.
        var days = 0
        while (alarms.scheduledAlarms.isNotEmpty() && days < 10) {
            val alarm = alarms.scheduledAlarms.single()
            assertEquals("retention", shadowOf(alarm.operation).savedIntent.getStringExtra("type"))
            alarm.operation!!.send()
            AppRun.idle()
            days++
        }
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(5, days)
        assertEquals(5, notifications.allNotifications.count { it.channelId == "retention" })
    }
}
