package chat.anti.conversation

import android.content.Intent
import android.view.View
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.waitFor
import chat.anti.repositories.PrefsRepository
import chat.anti.views.ChatRatingDialogue
import chat.anti.views.RateAppBottomSheetDialog
import com.antiland.R
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Once the chat's first rating round is reached the chat asks for a rating; the pick is
 * registered on the server for that round and dialogue, and the round is not offered again. The
 * top pick leads on to the app-rate sheet, whose "rate" opens the store.
 */
class RateChatTest : AppTest() {

    companion object {
        @BeforeClass
        @JvmStatic
        fun rateConfig() {
            // The server's rounds (in minutes in the chat): the first at once, the next after 10.
            AppRun.backend.config().add("antilandRatingRounds", JsonParser.parseString("[0, 10, 30, 90]"))
            AppRun.backend.config().add("appRateConfig", JsonParser.parseString("""{"chatRateResultToTrigger":5}"""))
        }
    }

    private fun shown(type: Class<*>) = ShadowDialog.getLatestDialog()?.takeIf { type.isInstance(it) && it.isShowing }

    @Test
    fun theFirstRoundAsksForARatingOnceAndTheTopPickOffersTheAppRating() {
        val (ann, ben) = users("ann", "ben")
        val chat = dialogue("Ben", ann, ben, true)
        write("ben", chat, "hello ann")
        Thread.sleep(10)
        write("ann", chat, "hi ben")

        val main = logInAs("ann")
        val screen = openChat(main, "Ben")
        // The chat counts the time spent in it every 5 s of the device's clock.
        repeat(3) { settle { shown(ChatRatingDialogue::class.java) != null } }
        shown(ChatRatingDialogue::class.java)!!.findViewById<View>(R.id.emojiTv4)!!.performClick()

        waitFor { AppRun.backend.objects("DialogueRatings").isNotEmpty() }
        val rating = AppRun.backend.objects("DialogueRatings").single()
        assertEquals(listOf(chat, ann, 2, 5), listOf(rating["dialogueId"].asString, rating["userId"].asString, rating["round"].asInt, rating["rating"].asInt))

        waitFor { shown(RateAppBottomSheetDialog::class.java) != null }
        shown(RateAppBottomSheetDialog::class.java)!!.findViewById<View>(R.id.rateButton)!!.performClick()
        val store = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(PrefsRepository.getInstance().isRatedPositive())

        // Back in the chat within the same round the server answers it is rated already: no new question.
        ShadowDialog.reset()
        val again = openChat(main, "Ben")
        settle { shownTexts(again).size == 2 }
        waitFor { shown(ChatRatingDialogue::class.java) != null }
        assertFalse(shown(ChatRatingDialogue::class.java) != null)
        assertEquals(1, AppRun.backend.objects("DialogueRatings").size)
    }
}
