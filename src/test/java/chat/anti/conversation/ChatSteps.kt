package chat.anti.conversation

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.view.menu.ActionMenuItemView
import chat.anti.AppRun
import chat.anti.activities.MainSliderActivity
import chat.anti.activities.logIn
import chat.anti.activities.openLogin
import chat.anti.activities.seed
import chat.anti.activities.waitFor
import chat.anti.adapters.ConversationsAdapter
import chat.anti.objects.Message
import chat.anti.objects.SDialogue
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant

// The steps the chat job tests share, as users take them.

/** Signs the users up on the backend (adults, as registration leaves them) and answers their ids, in order. */
internal fun users(vararg names: String): List<String> = names.map {
    seed(it, "secret77", "")
    AppRun.backend.userNamed(it)!!.addProperty("age", 25)
    AppRun.backend.userNamed(it)!!.addProperty("profileName", it)
    AppRun.backend.userNamed(it)!!.get("objectId").asString
}

/** Logs the (signed up) user in from the program's start: the main screen. */
internal fun logInAs(name: String) = logIn(openLogin(), false, name, "secret77") as MainSliderActivity

/** A stored dialogue as the app server keeps one (the fields ChatFunctions lists). */
internal fun dialogue(name: String, founderId: String, guestId: String?, private: Boolean, public: Boolean = false,
                      members: List<String> = emptyList(), subType: String? = null): String {
    val fields = JsonObject()
    fields.addProperty("founderId", founderId)
    fields.addProperty("foundername", "founder")
    if (guestId != null) fields.addProperty("guestId", guestId)
    fields.addProperty("guestname", name)
    fields.addProperty("private", private)
    fields.addProperty("public", public)
    fields.addProperty("msgCount", 0)
    if (subType != null) fields.addProperty("subType", subType)
    val ids = JsonArray()
    members.forEach { ids.add(it) }
    fields.add("members", ids)
    fields.add("updatedAtByClient", JsonParser.parseString("""{"__type":"Date","iso":"${Instant.now()}"}"""))
    return AppRun.backend.create("Dialogues", fields).get("objectId").asString
}

/** A Parse REST request of the user (logged in for it), as another device of that user makes it. */
internal fun restAs(name: String, method: String, path: String, body: String): JsonObject {
    fun call(token: String?, method: String, path: String, body: String): JsonObject {
        val connection = URL(AppRun.backend.url() + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        if (token != null) connection.setRequestProperty("X-Parse-Session-Token", token)
        connection.outputStream.use { it.write(body.toByteArray()) }
        val stream = if (connection.responseCode < 300) connection.inputStream else connection.errorStream
        return JsonParser.parseString(stream.bufferedReader().readText()).asJsonObject
    }
    val token = call(null, "POST", "login", """{"username":"$name","password":"secret77"}""")["sessionToken"].asString
    return call(token, method, path, body)
}

/** The user writes in the dialogue from another device (a Messages object saved through Parse REST). */
internal fun write(name: String, dialogueId: String, text: String) =
    restAs(name, "POST", "classes/Messages", """{"dialogue":"$dialogueId","message":"$text","receiver":"group","antiFlood":true}""")

internal fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

/** Taps the item of the screen's options menu that its action bar shows. */
internal fun tapActionBarItem(screen: Activity, id: Int) {
    fun shown() = views(screen.window.decorView).filterIsInstance<ActionMenuItemView>().firstOrNull { it.itemData.itemId == id && it.isShown }
    settle { shown() != null }
    checkNotNull(shown()) { "no item $id in the action bar" }.performClick()
}

/** The main screen's list of chats. */
internal fun chatList(main: Activity): ListView =
    views(main.window.decorView).filterIsInstance<ListView>().first { it.adapter is ConversationsAdapter || it.id == android.R.id.list && it.adapter?.getItem(0) is SDialogue }

/**
 * Waits up to ~10 s for the condition while the main looper runs, its clock moving on as a device's
 * does (the app posts work with delays on it).
 */
internal fun settle(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(50)
    }
}

/** The device's network is there: a device tells each network callback at once, Robolectric does not. */
internal fun networkUp(context: Context) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
}

/** Taps the row of the chat with this name on the main screen and follows the screens to the chat. */
internal fun openChat(main: Activity, name: String): ConversationActivityOldUI {
    var position = -1
    settle {
        val list = chatList(main)
        position = (0 until list.count).indexOfFirst { (list.getItemAtPosition(it) as? SDialogue)?.let { d -> name in listOf(d.displayName, d.founderName) } == true }
        position >= 0
    }
    assertTrue("no row $name in " + chatList(main).let { l -> (0 until l.count).map { (l.getItemAtPosition(it) as? SDialogue)?.let { d -> d.displayName + "/" + d.founderName } } }, position >= 0)
    val list = chatList(main)
    while (shadowOf(main).nextStartedActivity != null) continue // what the main screen started before (intro)
    networkUp(main)
    list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position))
    // The starter starts the chat from a background thread once the dialogue is loaded.
    val starter = Robolectric.buildActivity(ConversationActivityStarter::class.java, shadowOf(main).nextStartedActivity).setup().get()
    settle { shadowOf(starter).peekNextStartedActivity() != null }
    return AppRun.launch(shadowOf(starter).nextStartedActivity) as ConversationActivityOldUI
}

/** The texts of the messages the chat shows, oldest first. */
internal fun shownTexts(chat: ConversationActivityOldUI): List<String> {
    val list = chat.findViewById<ListView>(android.R.id.list)
    return (0 until (list.adapter?.count ?: 0)).mapNotNull { (list.adapter.getItem(it) as? Message)?.text }
}
