package chat.anti.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.helpers.Utils
import com.antiland.R
import com.parse.ParseUser
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The registration screens as a user drives them, against the backend stand-in. */
abstract class RegScreens : AppTest() {

    /** Lets the main looper and the network threads run until the condition holds (at most ~5 s). */
    protected fun waitFor(condition: () -> Boolean): Boolean {
        repeat(100) {
            AppRun.idle()
            if (condition()) return true
            Thread.sleep(50)
        }
        return condition()
    }

    /** Lets the pause that RegOne waits after typing pass (it reads the clock of java.util.Date). */
    protected fun pauseTyping() {
        Thread.sleep(1010)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1010))
    }

    protected fun type(screen: Activity, id: Int, text: String) = screen.findViewById<EditText>(id).setText(text)

    protected fun enabled(screen: Activity) = screen.findViewById<Button>(R.id.continue_btn).isEnabled

    protected fun next(screen: Activity): Activity {
        var next: Activity? = null
        assertTrue("no screen after ${screen.javaClass.simpleName}", waitFor { AppRun.next(screen)?.also { next = it } != null })
        return next!!
    }

    /** RegOne with the username typed and its check answered. */
    protected fun regOneWith(username: String): RegOne {
        val screen = AppRun.launch(AppRun.launcherIntent()) as RegOne
        type(screen, R.id.username_field, username)
        pauseTyping()
        return screen
    }

    /** From RegOne with a free username through the password, age 25 and this gender, both interests and a second language, to RegFive. */
    protected fun toRegFive(one: RegOne, genderId: Int): RegFive {
        one.findViewById<Button>(R.id.continue_btn).performClick()
        val two = next(one) as RegTwo
        type(two, R.id.password_field, "sunny-days")
        two.findViewById<Button>(R.id.continue_btn).performClick()
        val three = next(two) as RegThree
        val bar = three.findViewById<SeekBar>(R.id.ageBar)
        bar.progress = 7
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        three.findViewById<TextView>(genderId).performClick()
        three.findViewById<Button>(R.id.continue_btn).performClick()
        val four = next(three) as RegFour
        four.findViewById<TextView>(R.id.interested_both).performClick()
        four.findViewById<TextView>(R.id.lang_two).performClick()
        assertTrue(enabled(four))
        four.findViewById<Button>(R.id.continue_btn).performClick()
        return next(four) as RegFive
    }

    protected fun status(screen: Activity) = screen.findViewById<TextView>(R.id.username_available_status).text.toString()

    /** A user signed up and signed in on this device, as RegTwo leaves one. */
    protected fun signedIn(username: String, password: String, email: String? = null): ParseUser {
        val user = ParseUser()
        user.username = username
        user.setPassword(password)
        if (email != null) user.email = email
        user.signUp()
        Utils.setCurrentUser(user, null)
        return user
    }

    protected fun open(type: Class<out Activity>) = AppRun.launch(Intent(RuntimeEnvironment.getApplication(), type))

    protected fun dialogTexts(): List<String> = AppRun.visibleTexts(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)
}
