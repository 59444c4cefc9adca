package chat.anti.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import chat.anti.AppTest
import chat.anti.conversation.ConversationActivityStarter
import chat.anti.fragments.chat
import chat.anti.fragments.userId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A link (or notification tap) with a chat id opens that chat, fetched from the server; "profile" opens my profile. */
class DeepLinkTest : AppTest() {

    @Test
    fun linksOpenAChatAndMyProfile() {
        signIn("hank")
        val me = userId("hank")
        // A shared link to a group the user is not in yet: not on the device, the link fetches it.
        val hikers = chat("Hikers", userId("ivan"))

        assertEquals(hikers, opened("antiland://$hikers", ConversationActivityStarter::class.java)?.getStringExtra("dialogueId"))
        assertEquals(me, opened("antiland://profile/", ProfileView::class.java)?.getStringExtra("userId"))
    }

    /** Taps the link and waits for the screen the main screen opens for it. */
    private fun opened(link: String, screen: Class<*>): Intent? {
        val main = tapLink(link)
        var found: Intent? = null
        waitFor {
            found = found ?: generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.component?.className == screen.name }
            found != null
        }
        return found
    }
}

/**
 * A link tapped in another app or a message: the implicit VIEW intent, started as the system does,
 * with the activity that the merged manifest's filters resolve it to.
 */
internal fun tapLink(link: String): Activity {
    val app = RuntimeEnvironment.getApplication()
    val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
    val target = app.packageManager.resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo.name
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(target) as Class<Activity>, view.setClassName(app, target)).setup().get()
}
