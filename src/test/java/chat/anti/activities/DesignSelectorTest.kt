/*
 * Checks that choosing the new design in the selector is stored locally and leads on to RegOne.
 * Once the main screen is launched again, the choice is written to the user's backend record as
 * normal-true. The selector is reachable from Settings here only because the remote config
 * override turns the switcher on.
 */
package chat.anti.activities

import android.view.View
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.RemoteConfigManager
import chat.anti.repositories.PrefsRepository
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DesignSelectorTest : AppTest() {

    @Test
    fun theChosenDesignIsStoredAndSent() {
        PrefsRepository.getInstance().setIntroSeen(true)
        // Settings shows "design_toggle" to design testers only.
        RemoteConfigManager.setOverride(RemoteConfigManager.Keys.showDesignSwitcher, true)
        val main = logInNewUser("designuser")
        val selector = openSetting(main, "design_toggle") as DesignSelectorActivity
        // Continue waits for a choice.
        assertFalse(selector.findViewById<View>(R.id.btnContinue).isEnabled)
        selector.findViewById<View>(R.id.rbUseNewDesign).performClick()
        selector.findViewById<View>(R.id.btnContinue).performClick()
        assertTrue(PrefsRepository.getInstance().useNewDesign)
        val next = shadowOf(selector).nextStartedActivity
        assertEquals(RegOne::class.java.name, next.component!!.className)
        // The choice is sent when the design is next read: the main screen reads it as it opens.
        AppRun.launch(main.intent)

        // Polls up to 100 times, 50 ms apart, running pending work each time, because the design
        // is sent in the background; that is about five seconds at most.
        var sent: String? = null
        for (i in 0 until 100) {
            AppRun.idle()
            sent = AppRun.backend.userNamed("designuser").get("design")?.asString
            if (sent == "normal-true") break
            Thread.sleep(50)
        }
        assertEquals("normal-true", sent)
        assertEquals("true", PrefsRepository.getInstance().lastSentDesignVariant)
    }
}
