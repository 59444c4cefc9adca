/*
 * Opens the privacy policy from the settings of a signed-in user and checks which URL the web view
 * loads. It then asks the view's client directly how it handles two links. A web page stays inside
 * the view, while a `mailto:` link is handed to the system as an `ACTION_VIEW` intent.
 */
package chat.anti.activities

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import chat.anti.AppTest
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A page opens in the app's web view; a mail link on it goes to the system's mail app. */
class WebPageTest : AppTest() {

    @Test
    fun pageOpensInAppAndMailLinksLeaveIt() {
        val main = signIn("web_wen")
        val page = openSetting(main, "privacy_policy") as WebViewActivity
        val web = page.findViewById<WebView>(R.id.webview)
        assertEquals("https://www.app.example/en/confidential/", shadowOf(web).lastLoadedUrl)

        val client = shadowOf(web).webViewClient
        // `false` means the client lets the web view load the page itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.app.example/en/tutorial/"))
        // `true` means the client took over the link. The intent it started is read next from the
        // page's shadow.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@app.example"))
        val mail = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, mail.action)
        assertEquals(Uri.parse("mailto:help@app.example"), mail.data)
    }
}
