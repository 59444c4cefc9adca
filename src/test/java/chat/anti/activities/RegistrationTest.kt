/*
 * Walks one new user from RegOne through RegSix onto the main screen, then checks on the backend
 * what registration stored and that the chosen password logs in. toRegFive supplies the password,
 * age 25, the gender, both interests and a second language.
 */
package chat.anti.activities

import android.widget.Button
import androidx.viewpager.widget.ViewPager
import chat.anti.AppRun
import com.antiland.R
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A new user registers step by step from the program's start to the main screen. */
class RegistrationTest : RegScreens() {
    @Test
    fun aNewUserRegistersThroughEveryStep() {
        val one = regOneWith("new_anna")
        assertTrue(waitFor { enabled(one) })
        assertEquals(one.getString(R.string.USERNAME_AVAILABLE), status(one))
        val five = toRegFive(one, R.id.gender_female)
        type(five, R.id.emailfield, "Anna@Example.org")
        five.findViewById<Button>(R.id.continue_btn).performClick()

        val six = next(five)
        assertTrue(six is RegSix)
        shadowOf(six).clickMenuItem(R.id.skip)

        val main = next(six)
        assertEquals(MainSliderActivity::class.java, main.javaClass)
        assertFalse(main.isFinishing)
        // The main screen is taken as ready once its pager has at least one page.
        assertTrue(waitFor { (main.findViewById<ViewPager>(R.id.pager).adapter?.count ?: 0) > 0 })

        val user = AppRun.backend.userNamed("new_anna")
        assertNotNull(user)
        assertEquals(25, user!!.get("age").asInt)
        assertTrue(user.get("female").asBoolean)
        assertEquals(2, user.getAsJsonArray("userLangs").size())
        // The e-mail typed with capitals is stored in lower case.
        assertEquals("anna@example.org", user.get("email").asString)
        assertTrue(user.has("registeredAt"))
        // Logging out and back in with the password from RegTwo must return the same objectId, so
        // the account was created with that password.
        ParseUser.logOut()
        assertEquals(user.get("objectId").asString, ParseUser.logIn("new_anna", "sunny-days").objectId)
    }
}
