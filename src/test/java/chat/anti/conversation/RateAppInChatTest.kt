package chat.anti.conversation

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.repositories.PrefsRepository
import chat.anti.views.RateAppBottomSheetDialog
import com.antiland.R
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** The app-rate sheet in a chat: the first reply in a chat the user started asks to rate the app; "later" leaves it unrated. */
class RateAppInChatTest : AppTest() {

    companion object {
        @BeforeClass
        @JvmStatic
        fun rateConfig() = AppRun.backend.config().add("appRateConfig", JsonParser.parseString("""{"showOnFirstMessageInOwnNewChat":true}"""))
    }

    private fun sheet() = (ShadowDialog.getLatestDialog() as? RateAppBottomSheetDialog)?.takeIf { it.isShowing }

    @Test
    fun theFirstReplyInAChatTheUserStartedAsksToRateTheApp() {
        val (ann, ben) = users("ann", "ben")
        val chat = dialogue("Ben", ann, ben, true)
        val main = logInAs("ann")
        val screen = openChat(main, "Ben")
        screen.findViewById<EditText>(R.id.messageInputField).setText("hi ben")
        screen.findViewById<ImageView>(R.id.sendMessageButton).performClick()
        settle { AppRun.backend.objects("Messages").isNotEmpty() && "hi ben" in shownTexts(screen) }
        assertNull(sheet())

        // Ben answers while Ann has the chat open: it reaches her on her private channel.
        settle { AppRun.backend.subscribed(AppRun.backend.userNamed("ann")!!["pvtChannelId"].asString) }
        write("ben", chat, "hello ann")
        settle { sheet() != null }
        assertEquals(listOf("hi ben", "hello ann"), shownTexts(screen))
        sheet()!!.findViewById<View>(R.id.skipButton)!!.performClick()
        assertNull(sheet())
        assertFalse(PrefsRepository.getInstance().isRatedPositive())
    }
}
