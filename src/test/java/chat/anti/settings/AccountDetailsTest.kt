/*
 * Drives the account settings screen through three openings against the test backend. Invalid
 * input is refused with dialogs, and a first e-mail is saved directly in lower case. Later changes
 * go through a password prompt that shows the server's taken-name answer, and the verification
 * button records a request. The private helpers fill the username and e-mail fields and press OK,
 * answer the latest password dialog, and read the texts of the latest alert dialog. Each helper
 * idles the app after acting, so the next check sees settled state.
 */
package chat.anti.settings

import android.app.Activity
import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.openSetting
import chat.anti.activities.MainSliderActivity
import chat.anti.activities.getString
import chat.anti.activities.seed
import chat.anti.activities.signIn
import chat.anti.activities.waitFor
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

/** The account's username, e-mail and phone from settings; the password prompt once an e-mail is set; the verification link. */
class AccountDetailsTest : AppTest() {

    @Test
    fun changeDetailsWithTheirChecksAndResendTheVerificationLink() {
        seed("taken_name", "secret77", "")
        val main = signIn("ada_l")
        val first = openAccount(main)
        assertEquals("ada_l", first.findViewById<EditText>(R.id.usernamefield).text.toString())

        submit(first, "ada", "ada@example.com")
        // The dialog's texts are the assertion message, so a failure shows what was shown instead.
        assertTrue(dialogTexts().toString(), dialogTexts().contains(getString(R.string.USERNAME_TOO_SHORT)))
        submit(first, "ada_l", "ada@example")
        assertTrue(dialogTexts().toString(), dialogTexts().contains(getString(R.string.EMAIL_INVALID)))

        // Without an e-mail on the account, the details are saved at once.
        submit(first, "ada_l", "Ada@Example.com")
        waitFor { first.isFinishing }
        assertEquals("ada@example.com", AppRun.backend.userNamed("ada_l")!!.get("email").asString)

        // With one, the password is asked first; the server's answer that a name is taken is told.
        val second = openAccount(main)
        // Waiting until the e-mail field is filled means the account now has an e-mail, so the
        // password-prompt path applies to this submit.
        waitFor { second.findViewById<EditText>(R.id.emailfield).text.isNotEmpty() }
        submit(second, "taken_name", "ada@example.com")
        password("secret77")
        waitFor { dialogTexts().contains(getString(R.string.USERNAME_TAKEN)) }
        assertTrue(dialogTexts().toString(), dialogTexts().contains(getString(R.string.USERNAME_TAKEN)))

        submit(second, "ada_lovelace", "ada@example.com")
        password("secret77")
        waitFor { second.isFinishing }
        // The user is looked up under the new name, which shows that the rename reached the
        // server.
        assertEquals("ada@example.com", AppRun.backend.userNamed("ada_lovelace")!!.get("email").asString)

        val third = openAccount(main)
        waitFor { third.findViewById<EditText>(R.id.emailfield).text.isNotEmpty() }
        third.findViewById<Button>(R.id.sendVerificationLink).performClick()
        waitFor { AppRun.backend.objects("EmailVerifications").isNotEmpty() }
        assertEquals("ada@example.com", AppRun.backend.objects("EmailVerifications").single().get("email").asString)
    }

    private fun openAccount(main: MainSliderActivity): UserSettings {
        val account = openSetting(main, "user_settings") as UserSettings
        waitFor { account.findViewById<EditText>(R.id.usernamefield).text.isNotEmpty() }
        return account
    }

    private fun submit(screen: Activity, username: String, email: String) {
        screen.findViewById<EditText>(R.id.usernamefield).setText(username)
        screen.findViewById<EditText>(R.id.emailfield).setText(email)
        screen.findViewById<Button>(R.id.okbutton).performClick()
        AppRun.idle()
    }

    private fun password(password: String) {
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        prompt.findViewById<EditText>(R.id.textfield).setText(password)
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppRun.idle()
    }

    private fun dialogTexts(): List<String> {
        // When no alert dialog has been shown yet, the list is empty rather than the call failing.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() ?: return emptyList()
        return AppRun.visibleTexts(dialog.window!!.decorView)
    }
}
