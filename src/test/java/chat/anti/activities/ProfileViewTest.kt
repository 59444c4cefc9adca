/*
 * Signs in, gives the stored account a profile name and a rating, opens the profile from the main
 * menu, and checks that the screen shows the name and the rating framed by the karma sign and
 * label.
 */
package chat.anti.activities

import android.widget.TextView
import chat.anti.AppRun
import chat.anti.AppTest
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The user opens their own profile from the main screen's menu. */
class ProfileViewTest : AppTest() {

    @Test
    fun openOwnProfileFromTheMenu() {
        val main = signIn("ann")
        AppRun.backend.userNamed("ann").apply {
            addProperty("profileName", "Ann")
            addProperty("rating", 120)
        }

        shadowOf(main).clickMenuItem(R.id.profile)
        val profile = AppRun.next(main) as ProfileView
        val name = profile.findViewById<TextView>(R.id.profile_name)
        // The name is filled in after the screen opens, so the test polls until it appears before
        // asserting.
        waitFor { name.text.toString() == "Ann" }
        assertEquals("Ann", name.text.toString())
        assertEquals(getString(R.string.KARMASIGN) + "120 " + getString(R.string.KARMA),
            profile.findViewById<TextView>(R.id.profile_info).text.toString())
    }
}
