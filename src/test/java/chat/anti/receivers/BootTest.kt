/*
 * Launches the app, which schedules a single alarm and enables BootReceiver. The test cancels the
 * alarm, sends BOOT_COMPLETED and idles. It then expects one alarm again, with the same interval
 * and the "install_check" type.
 */
package chat.anti.receivers

import android.app.AlarmManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import chat.anti.AppRun
import chat.anti.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A reboot clears the alarms; the boot broadcast sets the last one again. */
class BootTest : AppTest() {

    @Test
    fun theBootBroadcastRestoresTheReminder() {
        val start = AppRun.launch(AppRun.launcherIntent())
        val manager = start.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarms = shadowOf(manager)
        val before = alarms.scheduledAlarms.single()
        // Scheduling turned the receiver on (the manifest has it off).
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            start.packageManager.getComponentEnabledSetting(ComponentName(start, BootReceiver::class.java)))

        // Cancelling by the same PendingIntent empties the schedule, as a reboot would.
        manager.cancel(before.operation)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        start.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        AppRun.idle()

        val after = alarms.scheduledAlarms.single()
        // The restored alarm keeps the original interval.
        assertEquals(before.intervalMs, after.intervalMs)
        assertEquals("install_check", shadowOf(after.operation).savedIntent.getStringExtra("type"))
    }
}
