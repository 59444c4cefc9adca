package chat.anti.activities.debugmenu

import android.content.Intent
import android.os.Looper
import android.os.Process
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.RemoteConfigManager
import chat.anti.activities.signIn
import chat.anti.messagebus.MessageBusABHelper
import com.antiland.R
import com.parse.ParseConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.time.Duration

/** The debug menu overrides remote-config flags, clears the overrides, and picks the push transport (restarting the app). */
class DebugMenuTest : AppTest() {

    @Test
    fun overrideAFlagClearItAndPickThePushTransport() {
        val main = signIn("dbg_dan")
        shadowOf(main).clickMenuItem(R.id.debug)
        val debug = AppRun.next(main) as DebugMenuActivity
        val config = RemoteConfigManager.getInstance()
        val designSwitcher = debug.findViewById<SwitchCompat>(R.id.toggleDesignSwitcher)
        assertFalse(config.isAvailable)
        assertTrue(debug.findViewById<SwitchCompat>(R.id.toggleModeratorBanFix).isChecked)

        // Opening the menu pins nothing: the app reads what the server hands out at its next fetch
        // of the config (as at its start).
        val server = AppRun.backend.config()
        server.addProperty("applyFixForModeratorBan", false)
        ParseConfig.get()
        assertFalse(config.shouldApplyModeratorBanFix)

        designSwitcher.performClick()
        assertTrue(config.isAvailable)
        debug.findViewById<View>(R.id.debugClear).performClick()
        assertFalse(designSwitcher.isChecked)
        assertFalse(config.isAvailable)
        // Reset leaves no override either.
        server.addProperty("showDesignSwitcher", true)
        ParseConfig.get()
        assertTrue(config.isAvailable)

        debug.findViewById<View>(R.id.rbMessageBusActive).performClick()
        assertEquals(MessageBusABHelper.PushState.MessageBusActive, config.messageBusState)
        AppRun.idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(Intent.ACTION_MAIN, shadowOf(debug.application).nextStartedActivity.action)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
