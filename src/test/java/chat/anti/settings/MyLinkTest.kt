/*
 * Checks the my-link and custom-link settings screens. The profile link built from the user's
 * objectId is shown, copied to the clipboard and shared. The humanLink set on the backend record
 * before login appears as the custom link and is shared the same way. Shared text is read from the
 * chooser intent that the screen starts, through the wrapped intent's EXTRA_TEXT.
 */
package chat.anti.settings

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.MainSliderActivity
import chat.anti.activities.getString
import chat.anti.activities.logIn
import chat.anti.activities.openLogin
import chat.anti.activities.seed
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** From Settings the user copies and shares their profile link, then shares their custom link. */
class MyLinkTest : AppTest() {

    @Test
    fun copyAndShareMyLinkThenShareMyCustomLink() {
        seed("ann", "secret77", "")
        // The humanLink is added before logging in, so the signed-in account already carries it.
        val id = AppRun.backend.userNamed("ann").apply { addProperty("humanLink", "ann.fun") }.get("objectId").asString
        val main = logIn(openLogin(), false, "ann", "secret77") as MainSliderActivity
        val link = "https://demoapp.example/$id"

        shadowOf(main).clickMenuItem(R.id.settings)
        val settings = AppRun.next(main)!!
        val myLink = tap(settings, "my_link")
        assertEquals(link, preference(myLink, "mylink").title.toString())
        preference(myLink, "mylink").performClick()
        val clipboard = myLink.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text.toString())
        preference(myLink, "send_link").performClick()
        // The shared text is the invite string, then a space, then the link.
        assertEquals(getString(R.string.INVITE_FRIENDS_TEXT3) + " " + link, sharedText(shadowOf(myLink).nextStartedActivity))

        // The custom-link entry is expected to be visible here, where the account has a humanLink.
        assertTrue(preference(settings, "custom_link").isVisible)
        val custom = tap(settings, "custom_link")
        val customLink = custom.findViewById<TextView>(R.id.customLinkTv)
        assertEquals("https://demoapp.example/ann.fun", customLink.text.toString())
        customLink.performClick()
        assertEquals(getString(R.string.INVITE_FRIENDS_TEXT3) + " https://demoapp.example/ann.fun",
            sharedText(shadowOf(custom).nextStartedActivity))
    }

    /**
     * Returns null when the chooser has no wrapped intent.
     */
    private fun sharedText(chooser: Intent): String? =
        (chooser.getParcelableExtra(Intent.EXTRA_INTENT) as Intent?)?.getStringExtra(Intent.EXTRA_TEXT)
}
