package chat.anti.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.telephony.TelephonyManager
import android.widget.EditText
import android.widget.TextView
import chat.anti.AppRun
import chat.anti.AppTest
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/** Log in by username, log out, log in by phone. */
class LoginTest : AppTest() {

    @Test
    fun logInByUsernameAndByPhoneLogOutAndLogInAgain() {
        ukNetwork()
        seed("marta", "secret77", "447911123456")

        val main = logIn(openLogin(), false, "Marta", "secret77")
        assertTrue(main?.javaClass?.name, main is MainSliderActivity)

        shadowOf(main!!).clickMenuItem(R.id.logout)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { main.isFinishing }
        val regOne = AppRun.next(main)!!

        val again = logIn(openLogin(regOne), true, "7911123456", "secret77")
        assertTrue(again?.javaClass?.name, again is MainSliderActivity)
    }
}

// The steps the login tests share, as a user takes them.

/** Signs a user up through Parse REST, as RegTwo's sign-up does. */
internal fun seed(username: String, password: String, phone: String) {
    val connection = URL(AppRun.backend.url() + "users").openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json")
    connection.outputStream.use {
        it.write("""{"username":"$username","password":"$password","phone":"$phone"}""".toByteArray())
    }
    assertEquals(201, connection.responseCode)
}

internal fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < end) {
        AppRun.idle()
        Thread.sleep(50)
    }
}

/** From the program's start (or the screen logout lands on) through RegOne's login link. */
internal fun openLogin(regOne: Activity = AppRun.launch(AppRun.launcherIntent())): LoginActivity {
    assertTrue(regOne.javaClass.name, regOne is RegOne)
    regOne.findViewById<TextView>(R.id.goToLoginBtn).performClick()
    return AppRun.next(regOne) as LoginActivity
}

/** Types the identifier and password, clicks Log in, and follows the screen it leads to (or null). */
internal fun logIn(login: LoginActivity, byPhone: Boolean, who: String, password: String): Activity? {
    if (byPhone) login.findViewById<TextView>(R.id.switchInput).performClick()
    login.findViewById<EditText>(if (byPhone) R.id.phonefield else R.id.usernamefield).setText(who)
    login.findViewById<EditText>(R.id.passwordfield).setText(password)
    ShadowDialog.reset()
    login.findViewById<TextView>(R.id.loginbtn).performClick()
    AppRun.idle()
    // The EULA comes first where it is configured: the user agrees.
    (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.takeIf { it.isShowing }
        ?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
    AppRun.idle()
    waitFor { login.isFinishing || shownMessage() != null }
    return AppRun.next(login)
}

internal fun shownMessage(): String? =
    (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.takeIf { it.isShowing }
        ?.findViewById<TextView>(R.id.alert_dialog_message)?.text?.toString()

internal fun ukNetwork() {
    val telephony = RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    shadowOf(telephony).setNetworkCountryIso("gb")
}

internal fun getString(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

/** A new account signed up on the backend and logged in from the program's start: the main screen. */
internal fun signIn(username: String, password: String = "secret77", phone: String = ""): MainSliderActivity {
    seed(username, password, phone)
    return logIn(openLogin(), false, username, password) as MainSliderActivity
}
