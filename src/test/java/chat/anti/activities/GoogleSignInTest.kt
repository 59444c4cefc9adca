/*
 * Checks that with no Google sign-in service, the Google buttons on RegOne and on the login screen
 * are hidden. A cancelled sign-in result shows an Error message and leaves no current Parse user.
 */
package chat.anti.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.helpers.GoogleSignInHelper
import com.antiland.R
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The Google sign-in service is absent here, so sign-in answers "not signed in". */
class GoogleSignInTest : AppTest() {

    @Test
    fun withoutTheServiceNoAccountIsMade() {
        val regOne = AppRun.launch(AppRun.launcherIntent()) as RegOne
        assertEquals(View.GONE, regOne.findViewById<View>(R.id.signupGoogleBtn)!!.visibility)
        val login = openLogin(regOne)
        assertEquals(View.GONE, login.findViewById<View>(R.id.loginWithGoogleBtn)!!.visibility)

        GoogleSignInHelper(regOne).startSignIn()
        val signIn = shadowOf(regOne).nextStartedActivityForResult
        // The sign-in is started with request code 1111, and the cancelled result is delivered
        // back under that code.
        assertEquals(1111, signIn.requestCode)
        shadowOf(regOne).receiveResult(signIn.intent, Activity.RESULT_CANCELED, Intent())
        waitFor { shownMessage() != null }
        assertEquals("Error", shownMessage())
        assertNull(ParseUser.getCurrentUser())
    }
}
