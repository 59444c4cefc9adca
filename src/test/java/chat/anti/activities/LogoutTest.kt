/*
 * Checks that cancelling the logout dialog keeps the main screen and the Parse session. Confirming
 * it finishes the screen, opens RegOne and clears the current user, and the next launch starts at
 * RegOne.
 */
package chat.anti.activities

import android.app.AlertDialog
import chat.anti.AppRun
import chat.anti.AppTest
import com.antiland.R
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Log out from the main menu only once the user confirms; afterwards the program starts at registration. */
class LogoutTest : AppTest() {

    @Test
    fun logoutAsksThenEndsTheSession() {
        val main = signIn("gina")

        shadowOf(main).clickMenuItem(R.id.logout)
        // The negative button cancels, so nothing finishes and the session stays.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        AppRun.idle()
        assertFalse(main.isFinishing)
        assertNotNull(ParseUser.getCurrentUser())

        shadowOf(main).clickMenuItem(R.id.logout)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The screen may finish only after the click returns, so the test polls until it does.
        waitFor { main.isFinishing }
        assertTrue(AppRun.next(main) is RegOne)
        assertNull(ParseUser.getCurrentUser())
        assertEquals(RegOne::class.java, AppRun.launch(AppRun.launcherIntent()).javaClass)
    }
}
