package chat.anti.activities

import android.content.DialogInterface
import com.parse.ParseUser
import java.time.LocalDate
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

/** J6: the under-age gate of RegThree. */
class AgeGateTest : RegScreens() {
    @Test
    fun anUnderAgeUserIsSentBackAndLocksTheAccount() {
        signedIn("young_yan", "sunny-days")
        val three = open(RegThree::class.java) as RegThree
        val fifteenYearsAgo = LocalDate.now().minusYears(15)
        three.onDateSet(null, fifteenYearsAgo.year, fifteenYearsAgo.monthValue - 1, fifteenYearsAgo.dayOfMonth)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialogTexts().toString(), dialogTexts().any { it.startsWith("Sorry, you are not eligible") })
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        assertTrue(next(three) is RegOne)
        assertTrue(waitFor {
            runCatching { ParseUser.logIn("young_yan", "sunny-days") }.isFailure
        })
    }
}
