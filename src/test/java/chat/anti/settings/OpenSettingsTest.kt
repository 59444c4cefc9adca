/*
 * Opens Settings from the main screen's menu and clicks each entry in its preference fragment,
 * checking the started intent rather than running the opened screens. Two local helpers do this:
 * tap clicks a preference by key and idles the app, and opened taps and then takes the next
 * started activity's intent from the settings screen's shadow. Entries are grouped by outcome:
 * activities, web pages passed as the link extra, the user's own profile, a dialog, a theme toggle
 * and the version item.
 */
package chat.anti.settings

import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.MyLanguagesActivity
import chat.anti.activities.ProfileView
import chat.anti.activities.ReportProblemActivity
import chat.anti.activities.WebViewActivity
import chat.anti.activities.debugmenu.DebugMenuActivity
import chat.anti.activities.getString
import chat.anti.activities.signIn
import com.antiland.R
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Settings from the main screen's menu; its entries open their screens and pages; 25 taps on the version open the secret menu. */
class OpenSettingsTest : AppTest() {

    @Test
    fun entriesOpenTheirScreensAndTheVersionHidesTheSecretMenu() {
        val main = signIn("sela")
        shadowOf(main).clickMenuItem(R.id.settings)
        val settings = AppRun.next(main) as SettingsActivity
        val list = (settings as FragmentActivity).supportFragmentManager.fragments.first() as PreferenceFragmentCompat
        fun tap(key: String) = list.findPreference<Preference>(key)!!.performClick().also { AppRun.idle() }
        fun opened(key: String) = tap(key).let { shadowOf(settings).nextStartedActivity }

        val screens = mapOf("privacy_security" to SettingsSecurityActivity::class.java,
            "notifications" to SettingsNotificationsActivity::class.java, "user_settings" to UserSettings::class.java,
            "languages" to MyLanguagesActivity::class.java, "storage" to SettingsStorageActivity::class.java,
            "report_problem" to ReportProblemActivity::class.java, "debug_menu" to DebugMenuActivity::class.java)
        // The key is the assertion message, so a failing entry names itself.
        for ((key, screen) in screens) assertEquals(key, screen.name, opened(key).component!!.className)
        val pages = mapOf("safety_panel" to "https://www.app.example/en/safety-panel/", "questions" to "https://www.app.example/en/tutorial/",
            "privacy_policy" to "https://www.app.example/en/confidential/", "commands" to "https://www.app.example/en/commands/")
        for ((key, page) in pages) {
            val intent = opened(key)
            assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
            assertEquals(page, intent.getStringExtra("link"))
        }
        val profile = opened("my_profile")
        assertEquals(ProfileView::class.java.name, profile.component!!.className)
        // my_profile is checked apart from the other screens because its intent also carries the
        // signed-in user's objectId.
        assertEquals(ParseUser.getCurrentUser().objectId, profile.getStringExtra("userId"))

        tap("warranty")
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        val theme = list.findPreference<Preference>("theme_toggle")!!
        tap("theme_toggle")
        // Each tap flips the entry's title: after one tap it reads the light label, and after a
        // second the dark one.
        assertEquals(getString(R.string.THEME_TOGGLE_LIGHT), theme.title)
        tap("theme_toggle")
        assertEquals(getString(R.string.THEME_TOGGLE_DARK), theme.title)

        // Twenty-four clicks on the version start nothing, and the twenty-fifth opens the secret
        // menu, so the count needed is exactly 25.
        repeat(24) { shadowOf(settings).clickMenuItem(R.id.version) }
        assertNull(shadowOf(settings).nextStartedActivity)
        shadowOf(settings).clickMenuItem(R.id.version)
        assertEquals(SecretMenuActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }
}
