/*
 * Checks that a wrong password and a phone number with no account each show the wrong-password
 * message and log nobody in; the first also clears the password field.
 */
package chat.anti.activities

import android.widget.EditText
import chat.anti.AppRun
import chat.anti.AppTest
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

/** The checks login rests on: wrong password (code 101), unknown phone. */
class LoginChecksTest : AppTest() {

    @Test
    fun wrongPasswordAndUnknownPhoneShowTheirMessage() {
        ukNetwork()
        seed("olek", "secret77", "447700900123")
        val wrong = getString(R.string.WRONG_PASSWORD)

        val login = openLogin()
        assertNull(logIn(login, false, "olek", "secret78"))
        assertEquals(wrong, shownMessage())
        assertEquals("", login.findViewById<EditText>(R.id.passwordfield).text.toString())

        // Clears the earlier dialog so that shownMessage reads the one the second attempt shows.
        ShadowAlertDialog.reset()
        assertNull(logIn(login, true, "7700900999", "secret77"))
        assertEquals(wrong, shownMessage())
    }

}
