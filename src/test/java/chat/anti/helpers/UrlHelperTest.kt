package chat.anti.helpers

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.google.firebase.FirebaseApp

/** Without a Parse config the built-in link patterns apply. */
@RunWith(RobolectricTestRunner::class)
class UrlHelperTest {

    @Before
    fun startFirebaseAsItsProviderDoesOnADevice() {
        chat.anti.AppRun.crashHandler()
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
    }

    @Test
    fun groupAndProfileLinksGiveTheirIds() {
        assertEquals("my-group.1", UrlHelper.extractId("see https://applink.example/g/my-group.1 now"))
        assertEquals("user42", UrlHelper.extractId("https://u.appsite.example/user42"))
        assertTrue(UrlHelper.isGroupUrl("https://messenger.app.link?chat=abc"))
        assertTrue(UrlHelper.isProfileUrl("https://appsite.app.link/?uid=abc"))
    }

    @Test
    fun idsNeedThreeCharactersEndingInALetterOrDigit() {
        assertEquals("", UrlHelper.extractId("https://u.appsite.example/ab"))
        assertFalse(UrlHelper.isProfileUrl("https://u.appsite.example/abc-"))
        assertFalse(UrlHelper.isGroupUrl("xhttps://applink.example/g/my-group"))
    }

    @Test
    fun onlyListedSitesAreAllowed() {
        assertTrue(UrlHelper.isAllowedUrl("https://youtu.be/xyz"))
        assertTrue(UrlHelper.isAllowedUrl("https://u.appsite.example/user42"))
        assertFalse(UrlHelper.isAllowedUrl("https://elsewhere.example/page"))
        assertTrue(UrlHelper.isExternalAntiUrl("https://appsite.example/about"))
        assertFalse(UrlHelper.isExternalAntiUrl("https://u.appsite.example/user42"))
    }
}
