/*
 * Registration credits a referrer taken from the Play Store's install-referrer broadcast. The test
 * seeds an existing user and sends the broadcast with that user's objectId as the uid query of the
 * referrer. It then walks a new user through the registration screens and waits until the server's
 * record of the new user carries the same id as referrerId.
 */
package chat.anti.receivers

import android.content.Intent
import android.widget.Button
import chat.anti.AppRun
import chat.anti.activities.RegScreens
import chat.anti.activities.seed
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Play Store hands over the install's referrer; registering credits the user who shared the link. */
class ReferralTest : RegScreens() {

    @Test
    fun theReferrerOfTheInstallIsCreditedAtRegistration() {
        seed("rita", "secret77", "")
        val rita = AppRun.backend.userNamed("rita")!!.get("objectId").asString
        val one = regOneWith("new_ron")
        // The broadcast is limited to the app's own package, and its referrer carries rita's
        // objectId, which is the value asserted at the end.
        one.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(one.packageName)
            .putExtra("referrer", "https://share.go2.example?uid=$rita"))
        AppRun.idle()

        assertTrue(waitFor { enabled(one) })
        val five = toRegFive(one, R.id.gender_male)
        type(five, R.id.emailfield, "ron@example.org")
        five.findViewById<Button>(R.id.continue_btn).performClick()

        val ron = { AppRun.backend.userNamed("new_ron")!! }
        waitFor { ron().has("referrerId") }
        assertEquals(rita, ron().get("referrerId").asString)
    }
}
