/*
 * Checks RegTwo's password rule, reaching it from RegOne with a name and then typing passwords.
 * Each weak one shows the too-weak status and disables continuing. pass-word hides the status and
 * enables continuing.
 */
package chat.anti.activities

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The password strength check of RegTwo. */
class PasswordCheckTest : RegScreens() {
    @Test
    fun passwordStrength() {
        val one = regOneWith("pat_tester")
        assertTrue(waitFor { enabled(one) })
        one.findViewById<Button>(R.id.continue_btn).performClick()
        val two = next(one)
        // Five mixed characters, digits only and letters only are each refused; the accepted one
        // has letters and a hyphen.
        for (weak in listOf("abc12", "12345678", "PassWord")) {
            type(two, R.id.password_field, weak)
            assertEquals(weak, View.VISIBLE, two.findViewById<TextView>(R.id.password_status).visibility)
            assertEquals(getString(R.string.PASSWORD_TOO_WEAK), two.findViewById<TextView>(R.id.password_status).text.toString())
            assertFalse(weak, enabled(two))
        }
        type(two, R.id.password_field, "pass-word")
        assertEquals(View.GONE, two.findViewById<TextView>(R.id.password_status).visibility)
        assertTrue(enabled(two))
    }
}
