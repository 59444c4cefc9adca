/*
 * Checks the agreement flow after sign-in. Accepting the dialog stores the acceptance and version
 * "1". Then, with the full-screen variant forced on through a remote-config override, declining in
 * the EULA fragment clears the acceptance and starts RegOne. The local waitFor polls the app until
 * a lookup gives a value, and the dialog, the fragment and the started activity are each found
 * through it.
 */
package chat.anti.usecases

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.RemoteConfigManager
import chat.anti.activities.RegOne
import chat.anti.activities.signIn
import chat.anti.fragments.EULAFragment
import chat.anti.repositories.PrefsRepository
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class EulaTest : AppTest() {

    /**
     * Runs up to 100 rounds of idling plus a 50 ms sleep, about five seconds. A lookup that is
     * still null after that gives null, which the callers' !! turns into a failure.
     */
    private fun <T> waitFor(what: () -> T?): T? {
        repeat(100) {
            AppRun.idle()
            what()?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    @Test
    fun acceptIsStoredAndDeclineGoesBackToLogin() {
        PrefsRepository.getInstance().setIntroSeen(true)
        val main = signIn("eulauser")
        val alert = waitFor { ShadowDialog.getLatestDialog() as? AlertDialog }!!
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.idle()
        val eula = PrefsRepository.getEulaPrefsManager()
        assertTrue(eula.isAgreementAccepted)
        assertEquals("1", eula.acceptedAgreementVersion)
        assertFalse(DoNeedToShowEULA.shouldShow())

        // The full-screen variant: declining on the main screen leads back to login.
        RemoteConfigManager.setOverride(RemoteConfigManager.Keys.newEulaPopupEnabled, true)
        // The override makes the full-screen agreement due again even though it was just accepted.
        assertTrue(DoNeedToShowEULA.shouldShow())
        val again = AppRun.launch(main.intent) as AppCompatActivity
        val fragment = waitFor {
            again.supportFragmentManager.findFragmentByTag("eula") as? EULAFragment
        }!!
        // nextStartedActivity hands out each queued intent once, so draining it leaves only what
        // the decline starts.
        while (shadowOf(again).nextStartedActivity != null) continue // what the main screens started before
        fragment.requireView().findViewById<android.view.View>(R.id.decline).performClick()
        AppRun.idle()
        assertFalse(eula.isAgreementAccepted)
        val next = waitFor { shadowOf(again).nextStartedActivity }
        assertEquals(RegOne::class.java.name, next?.component?.className)
        // Signed out: login stays, it does not hand the user back to the main screen.
        assertTrue(AppRun.launch(next!!) is RegOne)
    }
}
