package chat.anti.activities

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.conversation.logInAs
import chat.anti.conversation.users
import chat.anti.views.RateAppBottomSheetDialog
import com.antiland.R
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.time.Instant

/**
 * The main screen asks to rate the app once it has been launched the configured number of
 * times, unless the user was ever banned; "rate" opens the store page, and the prompt does not come
 * back. Nothing is seeded on the device: the launches are the users' own starts of the app.
 */
class RateAppTest : AppTest() {

    companion object {
        @BeforeClass
        @JvmStatic
        fun rateConfig() = AppRun.backend.config().add("appRateConfig", JsonParser.parseString("""{"appStartTimesToTrigger":[2,4]}"""))
    }

    /** The user starts the app; the main screen checks the ban state 3 s later. Answers the prompt shown, if any. */
    private fun launchAndWait(main: MainSliderActivity = AppRun.launch(AppRun.launcherIntent()) as MainSliderActivity): RateAppBottomSheetDialog? {
        ShadowDialog.reset()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor { ShadowDialog.getLatestDialog() is RateAppBottomSheetDialog }
        return (ShadowDialog.getLatestDialog() as? RateAppBottomSheetDialog)?.takeIf { it.isShowing }
    }

    @Test
    fun theSecondLaunchAsksOnceButNotAUserBannedBeforeAndRateOpensTheStore() {
        // Bob served a ban that has ended: he is never asked, though the launches reach the target.
        val bob = users("bob", "rita")[0]
        AppRun.backend.create("Bans", JsonParser.parseString(
            """{"blockedId":"$bob","endsAt":{"__type":"Date","iso":"${Instant.now().minusSeconds(3600)}"}}""").asJsonObject)
        val bobsMain = logInAs("bob")
        assertNull("first launch", launchAndWait(bobsMain))
        assertNull("second launch, banned before", launchAndWait())

        shadowOf(bobsMain).clickMenuItem(R.id.logout)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { bobsMain.isFinishing }
        val main = logIn(openLogin(AppRun.next(bobsMain)!!), false, "rita", "secret77") as MainSliderActivity
        val sheet = launchAndWait(main)!! // the third launch
        sheet.findViewById<View>(R.id.rateButton)!!.performClick()
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.antiland", store.dataString)

        // The next target (4 launches) is reached, but the app is rated already.
        assertNull("fourth launch", launchAndWait())
        assertNull("fifth launch", launchAndWait())
    }
}
