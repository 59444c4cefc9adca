package chat.anti.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import chat.anti.AppRun
import chat.anti.helpers.GoogleSignInHelper
import com.antiland.R
import com.parse.ParseUser
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J11: the Google sign-in service is absent here, so sign-in answers "not signed in". */
@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() = AppRun.startBackend()

        @AfterClass
        @JvmStatic
        fun stopBackend() = AppRun.stopBackend()
    }

    @Test
    fun withoutTheServiceNoAccountIsMade() {
        val regOne = AppRun.launch(AppRun.launcherIntent()) as RegOne
        assertEquals(View.GONE, regOne.findViewById<View>(R.id.signupGoogleBtn)!!.visibility)
        val login = openLogin(regOne)
        assertEquals(View.GONE, login.findViewById<View>(R.id.loginWithGoogleBtn)!!.visibility)

        GoogleSignInHelper(regOne).startSignIn()
        val signIn = shadowOf(regOne).nextStartedActivityForResult
        assertEquals(1111, signIn.requestCode)
        shadowOf(regOne).receiveResult(signIn.intent, Activity.RESULT_CANCELED, Intent())
        waitFor { shownMessage() != null }
        assertEquals("Error", shownMessage())
        assertNull(ParseUser.getCurrentUser())
    }
}
