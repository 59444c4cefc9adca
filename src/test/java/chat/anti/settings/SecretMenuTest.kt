package chat.anti.settings

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.signIn
import chat.anti.activities.waitFor
import chat.anti.helpers.DBHelper
import com.antiland.R
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The secret menu behind 25 taps on the version: a log dump and the stored receipts sent to
 * the server after "Are you sure?", each then resting for four hours; the log viewer is for admins.
 */
class SecretMenuTest : AppTest() {

    @Test
    fun logDumpAndReceiptsAreSentThenRestAndTheLogViewerIsHidden() {
        val main = signIn("sec_sol")
        val me = AppRun.backend.userNamed("sec_sol")!!.get("objectId").asString
        // What a purchase leaves on the device.
        DBHelper.getInstance(main).saveReceiptAsync("""{"orderId":"GPA.1234","productId":"tokens_100"}""")

        val first = openSecretMenu(main)
        assertEquals(View.INVISIBLE, first.binding.viewLogsButton.visibility)
        val dump = first.binding.logDumpButton
        val receipts = first.binding.sendReceiptsButton
        assertTrue(dump.isEnabled && receipts.isEnabled)

        dump.performClick()
        answer(DialogInterface.BUTTON_NEGATIVE) // no tag: the whole log
        assertEquals("Are you sure?", title())
        answer(DialogInterface.BUTTON_POSITIVE)
        // The dump button turns off only after the send has gone through, so the test polls for
        // that before reading the backend.
        waitFor { !dump.isEnabled }
        assertFalse(dump.isEnabled)
        // single() fails unless exactly one Receipts object exists at this point, the dump alone.
        val logs: JsonObject = AppRun.backend.objects("Receipts").single()
        assertTrue(logs.get("data").asString, logs.get("data").asString.startsWith("userId: $me"))

        receipts.performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        // Unlike the dump button, this one is already off once the confirmation is answered, while
        // its object arrives later and is polled for.
        assertFalse(receipts.isEnabled)
        waitFor { AppRun.backend.objects("Receipts").size == 2 }
        // The receipts object is told apart from the dump by its prefix, since "userId: x" does
        // not start with "user: x".
        val sent = AppRun.backend.objects("Receipts").map { it.get("data").asString }.single { it.startsWith("user: $me") }
        assertTrue(sent, sent.contains("\n\nreceipt:\n"))

        val again = openSecretMenu(main)
        assertFalse(again.binding.logDumpButton.isEnabled || again.binding.sendReceiptsButton.isEnabled)
    }

    private fun openSecretMenu(main: FragmentActivity): SecretMenuActivity {
        shadowOf(main).clickMenuItem(R.id.settings)
        val settings = AppRun.next(main)!!
        repeat(25) { shadowOf(settings).clickMenuItem(R.id.version) }
        return AppRun.next(settings) as SecretMenuActivity
    }

    private fun answer(which: Int) {
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        val button: Button = when (dialog) {
            is android.app.AlertDialog -> dialog.getButton(which)
            else -> (dialog as androidx.appcompat.app.AlertDialog).getButton(which)
        }
        // Resetting before the click lets a dialog opened by this click become the latest one,
        // which the following answer or title call reads.
        ShadowDialog.reset()
        button.performClick()
        AppRun.idle()
    }

    /**
     * For the AppCompat dialog the title is read from its alertTitle view instead of from a
     * shadow.
     */
    private fun title(): String = when (val dialog = ShadowDialog.getLatestDialog()) {
        is android.app.AlertDialog -> shadowOf(dialog).title.toString()
        else -> (dialog as androidx.appcompat.app.AlertDialog).findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    }
}
