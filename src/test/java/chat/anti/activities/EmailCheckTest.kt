/*
 * Checks RegFive's e-mail field. An address without a full domain shows the invalid message and
 * disables continuing. An address already on another account hides the status, but Continue then
 * shows a dialog saying it is taken, and the second account gets no email.
 */
package chat.anti.activities

import android.view.View
import android.widget.Button
import android.widget.TextView
import chat.anti.AppRun
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

/** The e-mail checks of RegFive. */
class EmailCheckTest : RegScreens() {
    @Test
    fun emailFormatAndTakenAddress() {
        signedIn("first_fay", "sunny-days", "fay@example.org")
        signedIn("second_sam", "sunny-days")
        val five = open(RegFive::class.java)
        val status = five.findViewById<TextView>(R.id.emailstatus)
        type(five, R.id.emailfield, "sam@example")
        assertEquals(View.VISIBLE, status.visibility)
        assertEquals(five.getString(R.string.EMAIL_INVALID), status.text.toString())
        assertFalse(enabled(five))
        // This differs from the stored address only in letter case, yet it is still expected to be
        // found taken.
        type(five, R.id.emailfield, "Fay@Example.org")
        assertEquals(View.INVISIBLE, status.visibility)
        five.findViewById<Button>(R.id.continue_btn).performClick()
        assertTrue(waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { five.getString(R.string.EMAIL_TAKEN) in dialogTexts() } == true })
        assertFalse(AppRun.backend.userNamed("second_sam")!!.has("email"))
    }
}
