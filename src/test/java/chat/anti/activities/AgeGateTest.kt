package chat.anti.activities

import android.content.DialogInterface
import android.widget.NumberPicker
import chat.anti.AppRun
import chat.anti.conversation.views
import com.parse.ParseUser
import java.time.LocalDate
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The under-age gate of RegThree, with the birth date picked in its date dialog. */
class AgeGateTest : RegScreens() {
    @Test
    fun anUnderAgeUserIsSentBackAndLocksTheAccount() {
        signedIn("young_yan", "sunny-days")
        val three = open(RegThree::class.java) as RegThree
        // A birth date of today hands the user the date dialog; there the year goes 15 years back.
        val today = LocalDate.now()
        three.onDateSet(null, today.year, today.monthValue - 1, today.dayOfMonth)
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        val year = views(picker.window!!.decorView).filterIsInstance<NumberPicker>().single { it.maxValue == today.year }
        year.value = today.year - 15
        shadowOf(year).onValueChangeListener.onValueChange(year, today.year, today.year - 15)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialogTexts().toString(), dialogTexts().any { it.startsWith("Sorry, you are not eligible") })
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        assertTrue(next(three) is RegOne)
        assertTrue(waitFor {
            runCatching { ParseUser.logIn("young_yan", "sunny-days") }.isFailure
        })
    }
}
