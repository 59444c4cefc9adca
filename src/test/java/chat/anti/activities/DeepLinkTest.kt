package chat.anti.activities

import android.content.Intent
import android.net.Uri
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.conversation.ConversationActivityStarter
import chat.anti.fragments.chat
import chat.anti.fragments.userId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J18: a link (or notification tap) with a chat id opens that chat, fetched from the server; "profile" opens my profile. */
class DeepLinkTest : AppTest() {

    @Test
    fun linksOpenAChatAndMyProfile() {
        signIn("hank")
        val me = userId("hank")
        val hikers = chat("Hikers", userId("ivan"), null, me)

        assertEquals(hikers, opened("antiland://$hikers", ConversationActivityStarter::class.java)?.getStringExtra("dialogueId"))
        assertEquals(me, opened("antiland://profile/", ProfileView::class.java)?.getStringExtra("userId"))
    }

    /** Starts the main screen with the link, as a tap does, and waits for the screen it opens. */
    private fun opened(link: String, screen: Class<*>): Intent? {
        val app = RuntimeEnvironment.getApplication()
        val main = AppRun.launch(Intent(app, MainSliderActivity::class.java).setData(Uri.parse(link)))
        var found: Intent? = null
        waitFor {
            found = found ?: generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.component?.className == screen.name }
            found != null
        }
        return found
    }
}
