/*
 * Holds two helpers shared with other tests and a test of the intro slides. logInNewUser signs a
 * user up directly through Parse and marks every registration step passed before launching, so the
 * launch lands past registration. buttonNamed searches a view tree depth-first for a button with
 * the given text. The test walks the slides to OK, then checks the seen flag and that a relaunch
 * does not show them. Finally it resets the flag and checks Skip.
 */
package chat.anti.activities

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.repositories.PrefsRepository
import com.parse.ParseUser
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Signs a new user up on the backend, then starts the app as it starts for a stored session; gives the main screen. */
fun logInNewUser(name: String): Activity {
    ParseUser().apply { username = name; setPassword("secret77") }.signUp()
    PrefsRepository.getInstance().markAllRegistrationStepsPassed()
    return AppRun.launch(AppRun.launcherIntent())
}

/**
 * Returns the first match in child order, or null; views that are neither a Button nor a ViewGroup
 * give null.
 */
fun buttonNamed(view: View, text: String): Button? = when (view) {
    is Button -> view.takeIf { it.text.toString() == text }
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { buttonNamed(view.getChildAt(it), text) }
    else -> null
}

class IntroTest : AppTest() {

    @Test
    fun aNewUserSeesTheSlidesOnce() {
        val main = logInNewUser("introuser")
        assertTrue(main.javaClass.name, main is MainSliderActivity)
        val intro = AppRun.next(main)!!
        assertTrue(intro.javaClass.name, intro is Intro)
        val root = intro.window.decorView
        buttonNamed(root, "Next")!!.performClick()
        buttonNamed(root, "Next")!!.performClick()
        AppRun.idle()
        buttonNamed(root, intro.getString(com.antiland.R.string.OK))!!.performClick()
        assertTrue(intro.isFinishing)
        assertTrue(PrefsRepository.getInstance().isIntroSeen())

        val again = AppRun.launch(main.intent)
        assertNull(shadowOf(again).nextStartedActivity?.takeIf { it.component?.className == Intro::class.java.name })

        PrefsRepository.getInstance().setIntroSeen(false)
        val skipped = Robolectric.buildActivity(Intro::class.java).setup().get()
        buttonNamed(skipped.window.decorView, "Skip")!!.performClick()
        assertTrue(skipped.isFinishing)
        assertTrue(PrefsRepository.getInstance().isIntroSeen())
    }
}
