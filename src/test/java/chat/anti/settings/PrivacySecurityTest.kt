/*
 * Walks the privacy and security settings screen through the minimum-karma dialog, the random-chat
 * flags and logout, reading results from the backend's JSON record of the account. The security
 * screen is built with Robolectric from the intent that Settings started, so the test holds its
 * controller and can pause and resume it. Pausing is what saves the random-chat flags. The local
 * minKarma helper opens a fresh dialog, types a value and presses OK, and saved reads minKarma or
 * null.
 */
package chat.anti.settings

import android.app.AlertDialog
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.RegOne
import chat.anti.activities.getString
import chat.anti.activities.logIn
import chat.anti.activities.openLogin
import chat.anti.activities.seed
import chat.anti.activities.waitFor
import com.antiland.R
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Who may private me (the minimum karma rules), random chats saved on leaving, logout. */
class PrivacySecurityTest : AppTest() {

    @Test
    fun minKarmaRulesRandomChatFlagsAndLogout() {
        seed("priv_pia", "secret77", "")
        val account: JsonObject = AppRun.backend.userNamed("priv_pia")!!
        // A rating of 2,000,000 is above every value saved in the first steps, so the
        // not-enough-karma check does not stop them.
        account.addProperty("rating", 2_000_000)
        val main = logIn(openLogin(), false, "priv_pia", "secret77")!!
        shadowOf(main).clickMenuItem(R.id.settings)
        val settings = AppRun.next(main) as FragmentActivity
        (settings.supportFragmentManager.fragments.first() as PreferenceFragmentCompat)
            .findPreference<Preference>("privacy_security")!!.performClick()
        val controller = Robolectric.buildActivity(SettingsSecurityActivity::class.java,
            shadowOf(settings).nextStartedActivity).setup()
        val security = controller.get()
        val list = security.supportFragmentManager.fragments.first() as PreferenceFragmentCompat
        fun minKarma(typed: String) {
            // Reset so the wait sees only the dialog that this click opens.
            ShadowAlertDialog.reset()
            list.findPreference<Preference>("who_can_private")!!.performClick()
            waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            dialog.findViewById<EditText>(R.id.minKarmaField).setText(typed)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            AppRun.idle()
        }
        fun saved() = account.get("minKarma")?.asInt

        // Capped at 1,000,000; then non-numeric reads as 0.
        minKarma("3000000")
        waitFor { saved() == 1_000_000 }
        assertEquals(1_000_000, saved())
        minKarma("many")
        waitFor { saved() == 0 }
        assertEquals(0, saved())

        // Above one's own karma: the not-enough-karma dialog, and nothing saved.
        account.addProperty("rating", 300)
        minKarma("500")
        val texts = AppRun.visibleTexts(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)
        assertTrue(texts.toString(), texts.contains(getString(R.string.NOKARMA_HEADER)))
        // minKarma still holds the 0 from the non-numeric entry, so 500 was not written.
        assertEquals(0, saved())

        list.findPreference<Preference>("allow_random_chats")!!.performClick()
        list.findPreference<Preference>("auto_accept_randoms")!!.performClick()
        // Pausing the screen is the leaving that saves both flags, and the wait is on
        // acceptRandoms, the second one.
        controller.pause()
        waitFor { account.has("acceptRandoms") }
        assertTrue(account.get("getRandoms").asBoolean)
        assertTrue(account.get("acceptRandoms").asBoolean)
        // Resumed so the next clicks act on a live screen and the next pause saves again.
        controller.resume()
        // Unticked on the next visit: saved again on leaving.
        list.findPreference<Preference>("allow_random_chats")!!.performClick()
        controller.pause()
        waitFor { !account.get("getRandoms").asBoolean }
        assertFalse(account.get("getRandoms").asBoolean)
        controller.resume()

        list.findPreference<Preference>("logout")!!.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { security.isFinishing }
        // After logout is confirmed, the screen finishes and the next started activity is RegOne.
        assertTrue(AppRun.next(security) is RegOne)
    }
}
