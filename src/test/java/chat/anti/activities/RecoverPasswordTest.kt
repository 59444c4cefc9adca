/*
 * Drives password recovery from the launcher screen: each test opens the recovery screen by e-mail
 * or by phone, fills the field, answers the captcha read out of the activity, and checks the
 * message shown next. The @Before step seeds one user with an e-mail and a US phone number and
 * sets the network country to "us", so a local number typed without a country code can match.
 * shownText compares against the alert captured just before submitting, so an older alert is never
 * taken for the answer.
 */
package chat.anti.activities

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.telephony.TelephonyManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import backend.Backend
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.captcha.Captcha
import com.antiland.R
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** A user who forgot the password asks for it by e-mail or by phone, answering the captcha. */
class RecoverPasswordTest : AppTest() {

    private val backend: Backend get() = AppRun.backend

    @Before
    fun aUserInTheUs() {
        // The user is created only when absent, so the seed is not duplicated if the backend keeps
        // its users between tests.
        if (backend.userNamed("alice") == null) {
            backend.create("_User", JsonObject().apply {
                addProperty("username", "alice")
                addProperty("email", "alice@mail.example")
                addProperty("phone", "+12025550143")
            })
        }
        // With the country set to "us", the typed national number "202 555 0143" is matched to the
        // stored "+12025550143", as recoverByPhone checks.
        val phone = RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(phone).setNetworkCountryIso("us")
    }

    /** From the start: registration → "log in" → "forgot password" → the way chosen. */
    private fun openRecovery(byEmail: Boolean): Activity {
        val regOne = AppRun.launch(AppRun.launcherIntent())
        regOne.findViewById<TextView>(R.id.loginbtn).performClick()
        val login = AppRun.next(regOne)!!
        login.findViewById<TextView>(R.id.forgotpw).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<Button>(if (byEmail) R.id.emailbutton else R.id.phonebutton).performClick()
        return AppRun.next(login) as RecoverPasswordActivity
    }

    /** Types the answer the captcha image shows (or a wrong one) and submits. */
    private fun submit(screen: Activity, rightCaptcha: Boolean = true) {
        // The expected answer is read by reflection from the activity's private field named
        // captcha, so renaming that field breaks every submit.
        val field = screen.javaClass.getDeclaredField("captcha").apply { isAccessible = true }
        val answer = (field.get(screen) as Captcha).answer
        // A wrong answer appends "x", so it can never equal the right one.
        screen.findViewById<EditText>(R.id.captchaAnswer).setText(if (rightCaptcha) answer else answer + "x")
        screen.findViewById<Button>(R.id.button).performClick()
    }

    /** The text of the message the screen shows next (a status message or an alert), within ~5 s. */
    private fun shownText(before: AlertDialog?): String {
        // Polls up to 100 times with 50 ms sleeps, about 5 s, idling the app each round; it
        // returns "" if nothing new shows, which then fails the equality assertion.
        repeat(100) {
            AppRun.idle()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            // Skips the alert seen before submitting and any progress dialog, so only the answer
            // to this submission counts.
            if (dialog != null && dialog !== before && dialog !is ProgressDialog && dialog.isShowing) {
                val status = dialog.findViewById<TextView>(R.id.alert_dialog_message)
                // Status dialogs carry their text in alert_dialog_message; plain alerts fall back
                // to the shadow's message.
                return status?.text?.toString() ?: shadowOf(dialog).message.toString()
            }
            Thread.sleep(50)
        }
        return ""
    }

    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun recoverByEmail() {
        val screen = openRecovery(byEmail = true)
        // The capitalised address still reaches the success message for the account stored in
        // lower case.
        screen.findViewById<EditText>(R.id.email_field).setText("Alice@mail.example")
        val before = ShadowAlertDialog.getLatestAlertDialog()
        submit(screen)
        assertEquals(string(R.string.RECOVER_PW_SUCCESS), shownText(before))
    }

    @Test
    fun recoverByPhone() {
        val screen = openRecovery(byEmail = false)
        screen.findViewById<EditText>(R.id.number_field).setText("202 555 0143")
        val before = ShadowAlertDialog.getLatestAlertDialog()
        submit(screen)
        assertEquals(string(R.string.RECOVER_PW_SUCCESS), shownText(before))
        // The phone request stores a Passwords row: username is the number's digits without the
        // plus, phone is the international form, and user points to the account's objectId.
        val saved = backend.objects("Passwords").last()
        assertEquals("12025550143", saved.get("username").asString)
        assertEquals("+12025550143", saved.get("phone").asString)
        assertEquals(backend.userNamed("alice").get("objectId"), saved.getAsJsonObject("user").get("objectId"))
    }

    @Test
    fun wrongCaptchaAndUnknownAccounts() {
        val byEmail = openRecovery(byEmail = true)
        byEmail.findViewById<EditText>(R.id.email_field).setText("alice@mail.example")
        var before = ShadowAlertDialog.getLatestAlertDialog()
        submit(byEmail, rightCaptcha = false)
        // The same screen is reused for the next two submissions, so each one takes a fresh
        // "before" alert.
        assertEquals("wrong captcha", shownText(before))

        byEmail.findViewById<EditText>(R.id.email_field).setText("nobody@mail.example")
        before = ShadowAlertDialog.getLatestAlertDialog()
        submit(byEmail)
        assertEquals(string(R.string.EMAIL_INVALID), shownText(before))

        val byPhone = openRecovery(byEmail = false)
        byPhone.findViewById<EditText>(R.id.number_field).setText("202 555 0199")
        before = ShadowAlertDialog.getLatestAlertDialog()
        submit(byPhone)
        assertEquals(string(R.string.INCORRECT_NUMBER), shownText(before))
        // An unknown number writes no Passwords row for its digits.
        assertEquals(0, backend.objects("Passwords").count { it.get("username").asString == "12025550199" })
    }
}
