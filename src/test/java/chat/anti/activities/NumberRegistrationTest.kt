/*
 * Checks the phone-number registration screen with Germany chosen as the country. A free number
 * enables Continue and passes the full number, country code in front, to RegTwo as the username. A
 * taken number shows the taken message, and numbers that are too short or too long show no status.
 * open builds the screen and picks the country from its dialog. type enters digits and waits until
 * an answer replaces the checking status.
 */
package chat.anti.activities

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.app.AlertDialog
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.objects.Country
import com.antiland.R
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class NumberRegistrationTest : AppTest() {

    private lateinit var screen: NumberRegOne
    private val status get() = screen.findViewById<TextView>(R.id.username_available_status)

    /** Types the number, pauses as a user does, and waits for the answer. */
    private fun type(number: String) {
        screen.findViewById<EditText>(R.id.phonefield).setText(number)
        // Both the real clock and the main looper's clock are moved past a second, matching the
        // pause a user makes after typing.
        Thread.sleep(1100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        // Stops once the status is hidden or no longer starts with the checking text, and gives up
        // after 100 tries, about five seconds.
        repeat(100) {
            AppRun.idle()
            if (status.visibility != View.VISIBLE || !status.text.startsWith(screen.getString(R.string.CHECKING))) return
            Thread.sleep(50)
        }
    }

    private fun open() {
        val intent = Intent(RuntimeEnvironment.getApplication(), NumberRegOne::class.java)
        screen = Robolectric.buildActivity(NumberRegOne::class.java, intent).setup().get()
        screen.findViewById<View>(R.id.country_code).performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<ListView>(R.id.list)!!
        val germany = (0 until list.count).first { (list.getItemAtPosition(it) as Country).isoCode == "DE" }
        list.performItemClick(null, germany, 0)
    }

    @Test
    fun aNumberThatIsFreeLeadsToThePassword() {
        open()
        type("15112345678")
        assertEquals(screen.getString(R.string.USERNAME_AVAILABLE), status.text.toString())
        screen.findViewById<View>(R.id.continue_btn).performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(RegTwo::class.java.name, next.component!!.className)
        // The German prefix 49 joined to the typed 15112345678.
        assertEquals("4915112345678", next.getStringExtra("username"))
    }

    @Test
    fun onlyNumbersOfEightToFourteenDigitsAreChecked() {
        // Creates an account whose username is that full number, so the check finds it taken.
        AppRun.backend.create("_User", JsonObject().apply { addProperty("username", "4915112345670") })
        open()
        type("15112345670")
        assertEquals(screen.getString(R.string.USERNAME_TAKEN), status.text.toString())
        assertFalse(screen.findViewById<View>(R.id.continue_btn).isEnabled)

        type("1511")
        assertTrue(status.visibility != View.VISIBLE)
        type("151123456789012")
        assertTrue(status.visibility != View.VISIBLE)
        assertFalse(screen.findViewById<View>(R.id.continue_btn).isEnabled)
    }
}
