package chat.anti.activities

import android.widget.Button
import android.widget.EditText
import chat.anti.repositories.PrefsRepository
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The device rule of registration: with two accounts on the device, a third new name goes to the login screen. */
class TwoAccountsTest : RegScreens() {
    @Test
    fun aThirdNewNameIsSentToLogin() {
        PrefsRepository.getInstance().addAccount("first_one")
        PrefsRepository.getInstance().addAccount("second_one")
        PrefsRepository.getInstance().setUsername("second_one") // the last one logged in
        val one = regOneWith("third_one")
        assertTrue(waitFor { enabled(one) })
        one.findViewById<Button>(R.id.continue_btn).performClick()
        val login = next(one)
        assertEquals(LoginActivity::class.java, login.javaClass)
        assertTrue(login.intent.getBooleanExtra("stick_to_mainacc", false))
        assertEquals("first_one", login.findViewById<EditText>(R.id.usernamefield).text.toString())
    }
}
