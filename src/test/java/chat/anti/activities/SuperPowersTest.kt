/*
 * Opens Super Powers from Settings for a fresh user and walks the karma trial, the premium avatar,
 * two VIP checkboxes and priority support, checking each effect on the stored account. The trial
 * costs 15000 karma: it is refused at zero and bought once the rating is 16000, which sets isVIP
 * and antiKarma 15000. The checkbox choices reach the backend only after the screen is left, so
 * the test presses back before reading blessed and showOnline.
 */
package chat.anti.activities

import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.TextView
import chat.anti.AppRun
import chat.anti.AppTest
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Super Powers from Settings: the karma trial (refused, then bought), the VIP toggles, priority support. */
class SuperPowersTest : AppTest() {

    @Test
    fun karmaTrialIsRefusedWithoutKarmaThenBoughtAndTheVipSettingsAreSaved() {
        val main = signIn("sally")
        val sp = openSetting(main, "my_super_powers") as SuperPowersActivity
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // No Play Store here: the billing library answers "not available" and nothing can be paid with money.
        assertEquals("No Google Billing available", ShadowToast.getTextOfLatestToast())
        val trial = sp.findViewById<TextView>(R.id.try_sp)
        // The price text is filled in after loading, so the test waits for it before tapping.
        waitFor { trial.text.endsWith("₭15,000") }

        trial.performClick()
        waitFor { shownDialogWith(R.id.text) != null }
        val noKarma = shownDialogWith(R.id.text)!!
        assertEquals("This costs ₭15,000. You have ₭0. You need ₭15,000 more.",
            noKarma.findViewById<TextView>(R.id.text).text.toString())
        assertEquals(false, account("sally").has("isVIP"))
        noKarma.findViewById<View>(R.id.ok).performClick()

        // The rating set on the backend counts at the next tap, leaving karma 16000 − 15000 = 1000
        // after the purchase.
        account("sally").addProperty("rating", 16000)
        trial.performClick()
        waitFor { sp.findViewById<View>(R.id.superpowers_settings).visibility == View.VISIBLE }
        assertEquals(true, account("sally")["isVIP"].asBoolean)
        assertEquals(15000, account("sally")["antiKarma"].asInt)
        assertTrue(sp.findViewById<TextView>(R.id.sp_status_text).text.startsWith(getString(R.string.SP_ACTIVATED_UNTIL)))

        // The premium avatar: one not owned is refused, a free one is saved.
        sp.findViewById<View>(R.id.sp_select_pr_avatar_button).performClick()
        val chooser = AppRun.next(sp) as AvatarChooserActivity
        val grid = chooser.findViewById<AdapterView<*>>(R.id.avatar_grid)
        waitFor { grid.adapter != null }
        // Tiles are built straight from the adapter; tile 0 is an avatar the user may pick, tile 1
        // one not owned.
        val tiles = (0..1).map { grid.adapter.getView(it, null, grid) }
        waitFor { tiles.all { it.findViewById<View>(R.id.avatar_tile_image).hasOnClickListeners() } }
        tiles[1].findViewById<View>(R.id.avatar_tile_image).performClick()
        assertEquals(getString(R.string.AVATAR_NOT_OWNED), ShadowToast.getTextOfLatestToast())
        tiles[0].findViewById<View>(R.id.avatar_tile_image).performClick()
        waitFor { chooser.isFinishing }
        // Picking tile 0 finishes the chooser and stores premiumAvatar 1.
        assertEquals(1, account("sally")["premiumAvatar"].asInt)

        sp.findViewById<CheckBox>(R.id.sp_blessing_option).performClick()
        sp.findViewById<CheckBox>(R.id.sp_hideonline).performClick()
        sp.findViewById<View>(R.id.priority_support).performClick()
        waitFor { shadowOf(sp).peekNextStartedActivity() != null }
        // The support dialogue is opened as a chat (the chat screens are the chat helper's).
        val support = AppRun.backend.objects("Dialogues").single { it.has("support") }
        assertEquals(support["objectId"].asString, shadowOf(sp).nextStartedActivity.getStringExtra("dialogueId"))
        assertEquals(account("sally")["objectId"], support["founderId"])

        // Each checkbox was tapped once from its initial state: blessed ends true and showOnline
        // false.
        sp.onBackPressed()
        waitFor { account("sally").has("blessed") }
        assertEquals(true, account("sally")["blessed"].asBoolean)
        assertEquals(false, account("sally")["showOnline"].asBoolean)
    }
}
