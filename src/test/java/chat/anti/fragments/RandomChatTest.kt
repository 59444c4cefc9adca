/*
 * Signs in rita, seeds sam with getRandoms false, opens the contacts page, then seeds tom and
 * presses random chat. The press must start the conversation starter. The backend must then hold
 * exactly one Dialogues record, with tom as guestId and its objectId passed as "dialogueId".
 */
package chat.anti.fragments

import android.view.View
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.seed
import chat.anti.activities.signIn
import chat.anti.activities.waitFor
import chat.anti.conversation.ConversationActivityStarter
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The contacts page's random chat opens a private chat with someone who takes random chats. */
class RandomChatTest : AppTest() {

    @Test
    fun startARandomChatWithWhoeverIsFree() {
        val main = signIn("rita")
        seed("sam", "secret77", "")
        // getRandoms false takes a user out of random picks.
        AppRun.backend.userNamed("sam")!!.addProperty("getRandoms", false)

        shadowOf(main).clickMenuItem(R.id.new_chat)
        // Drains the activities started by opening the page, so the wait below sees only the
        // random chat's start.
        while (shadowOf(main).nextStartedActivity != null) continue
        // Sam takes no random chats, so Tom is the one picked.
        seed("tom", "secret77", "")
        main.findViewById<View>(R.id.startRandomChat).performClick()
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ConversationActivityStarter::class.java.name, started.component?.className)
        // single() also checks that the press created exactly one chat.
        val chat = AppRun.backend.objects("Dialogues").single()
        assertEquals(AppRun.backend.userNamed("tom")!!.get("objectId").asString, chat.get("guestId").asString)
        assertEquals(chat.get("objectId").asString, started.getStringExtra("dialogueId"))
    }
}
