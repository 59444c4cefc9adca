package chat.anti.activities

import android.widget.EditText
import chat.anti.AppRun
import com.antiland.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/** The checks login rests on: wrong password (code 101), unknown phone. */
@RunWith(RobolectricTestRunner::class)
class LoginChecksTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() = AppRun.startBackend()

        @AfterClass
        @JvmStatic
        fun stopBackend() = AppRun.stopBackend()
    }

    @Test
    fun wrongPasswordAndUnknownPhoneShowTheirMessage() {
        ukNetwork()
        seed("olek", "secret77", "447700900123")
        val wrong = getString(R.string.WRONG_PASSWORD)

        val login = openLogin()
        assertNull(logIn(login, false, "olek", "secret78"))
        assertEquals(wrong, shownMessage())
        assertEquals("", login.findViewById<EditText>(R.id.passwordfield).text.toString())

        ShadowAlertDialog.reset()
        assertNull(logIn(login, true, "7700900999", "secret77"))
        assertEquals(wrong, shownMessage())
    }

}
