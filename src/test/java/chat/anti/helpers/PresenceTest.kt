package chat.anti.helpers

import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.signIn
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** While the main screen shows, the heartbeat tells the server the user is online. */
class PresenceTest : AppTest() {

    @Test
    fun theMainScreenPingsPresence() {
        signIn("dan")
        val dan = { AppRun.backend.userNamed("dan")!! }
        // The heartbeat ticks at once and then every 30 s.
        val end = System.currentTimeMillis() + 35_000
        while (!dan().has("lastPing") && System.currentTimeMillis() < end) {
            AppRun.idle()
            Thread.sleep(100)
        }
        assertTrue(dan().has("lastPing"))
        assertFalse(dan().has("presentIn"))
    }
}
