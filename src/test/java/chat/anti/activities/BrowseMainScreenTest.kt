/*
 * Signs a fresh account in through the login screen and drives the main screen. It checks the
 * three action-bar tabs and that the pager starts on the middle page and follows each selected
 * tab. It then tries a one-letter contact search and walks the menu items that open other screens.
 * The pager and the action bar belong to the same MainSliderActivity, so each tab selection is
 * followed by AppRun.idle before the pager's page is read.
 */
package chat.anti.activities

import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.settings.SettingsActivity
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** After sign-in the user pages through featured chats, chats and contacts, and opens the menu's screens. */
class BrowseMainScreenTest : AppTest() {

    @Test
    fun pagesThroughTabsAndOpensMenuScreens() {
        val main = signIn("fred")
        val bar = main.supportActionBar!!
        val pager = main.findViewById<ViewPager>(R.id.pager)
        // Tab titles are compared in order as resolved strings, so a reordered or renamed tab
        // fails here.
        assertEquals(listOf(R.string.FEATURED_CHATS, R.string.MESSAGES, R.string.CONTACTS).map { getString(it) },
            (0 until bar.tabCount).map { bar.getTabAt(it)!!.text.toString() })
        // Index 1 is the middle tab, the messages list, where the screen opens.
        assertEquals(1, pager.currentItem)

        bar.setSelectedNavigationItem(0)
        AppRun.idle()
        assertEquals(0, pager.currentItem)
        assertTrue(AppRun.visibleTexts(pager).toString(), AppRun.visibleTexts(pager).isNotEmpty())
        bar.setSelectedNavigationItem(2)
        AppRun.idle()
        assertEquals(2, pager.currentItem)
        // The search bar: one letter is too few to search, the button only flashes.
        shadowOf(main).clickMenuItem(R.id.contactSearch)
        main.findViewById<EditText>(R.id.search_field).setText("o")
        val search = main.findViewById<ImageView>(R.id.search_button)
        search.performClick()
        assertNotNull(search.background.colorFilter)
        shadowOf(main).clickMenuItem(R.id.new_chat)
        assertEquals(2, pager.currentItem)

        val me = AppRun.backend.userNamed("fred")!!.get("objectId").asString
        // Drains the queued started activities so that nextStartedActivity in the loop returns the
        // screen the menu click started, not an earlier one.
        while (shadowOf(main).nextStartedActivity != null) continue // the intro, shown once after sign-in
        for ((item, screen) in listOf(R.id.profile to ProfileView::class.java, R.id.settings to SettingsActivity::class.java,
                R.id.createGroupChat to CreateGroupActivity::class.java, R.id.help to WebViewActivity::class.java)) {
            shadowOf(main).clickMenuItem(item)
            val started = shadowOf(main).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            // Only the profile screen has its extra checked: it must open for the signed-in user's
            // own objectId.
            if (item == R.id.profile) assertEquals(me, started.getStringExtra("userId"))
        }
    }
}
