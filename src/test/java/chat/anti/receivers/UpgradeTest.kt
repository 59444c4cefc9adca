package chat.anti.receivers

import android.content.Context
import android.content.Intent
import android.net.Uri
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.signIn
import chat.anti.activities.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assume
import org.junit.Test
import java.security.Permission

/**
 * J67: when the app is replaced by a new version it resets its rating state, closes the main
 * screen and ends the process. The exit is refused here so that the test's JVM goes on; what runs
 * before it is checked.
 */
class UpgradeTest : AppTest() {

    private class NoExit : SecurityManager() {
        override fun checkPermission(perm: Permission) = Unit
        override fun checkExit(status: Int) = throw SecurityException("exit $status")
    }

    @Test
    @Suppress("DEPRECATION")
    fun anUpgradeResetsStateAndClosesTheMainScreen() {
        val main = signIn("gus")
        val prefs = main.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        prefs.edit().putInt("launchedTimes", 7).commit()

        try {
            System.setSecurityManager(NoExit())
        } catch (e: UnsupportedOperationException) {
            Assume.assumeNoException(e)
        }
        try {
            // As the system delivers it (Robolectric's routing of manifest receivers leaves out the
            // filter's data scheme, so it would not match).
            OnUpgradeReceiver().onReceive(main.applicationContext,
                Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.antiland")))
            AppRun.idle()
            waitFor { main.isFinishing }
        } finally {
            System.setSecurityManager(null)
        }
        assertTrue(main.isFinishing)
        assertEquals(0, prefs.getInt("launchedTimes", -1))
    }
}
