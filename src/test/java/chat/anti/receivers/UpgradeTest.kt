package chat.anti.receivers

import android.content.Context
import android.content.Intent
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
 * When the app is replaced by a new version it resets its rating state, closes the main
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
            // As the system sends it to an app targeting SDK 34: to the replaced app alone, no data.
            main.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(main.packageName))
            AppRun.idle()
            waitFor { main.isFinishing }
        } finally {
            System.setSecurityManager(null)
        }
        assertTrue(main.isFinishing)
        assertEquals(0, prefs.getInt("launchedTimes", -1))
    }
}
