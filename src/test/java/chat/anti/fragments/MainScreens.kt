package chat.anti.fragments

import android.os.Looper
import android.widget.ListView
import chat.anti.AppRun
import chat.anti.activities.MainSliderActivity
import chat.anti.activities.logIn
import chat.anti.activities.openLogin
import chat.anti.activities.seed
import com.google.gson.JsonObject
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.Instant

// The steps the main-screen tests share, as a user takes them.

/** A chat on the backend, which the main screen syncs: private with a guest, else a group with members. */
internal fun chat(name: String, founderId: String, guestId: String? = null, vararg members: String): String {
    val fields = JsonObject()
    fields.addProperty("founderId", founderId)
    fields.addProperty("guestname", name)
    fields.addProperty("private", guestId != null)
    fields.addProperty("public", false)
    if (guestId != null) fields.addProperty("guestId", guestId)
    fields.add("members", com.google.gson.JsonArray().apply { members.forEach { add(it) } })
    fields.addProperty("lastmessage", "hello from $name")
    fields.add("updatedAtByClient", JsonObject().apply { addProperty("__type", "Date"); addProperty("iso", Instant.now().toString()) })
    return AppRun.backend.create("Dialogues", fields).get("objectId").asString
}

/** A new adult account (the under-18 rule hides unmoderated groups) whose id [chats] seeds chats for, logged in from the start. */
internal fun mainScreenWith(username: String, chats: (String) -> Unit): MainSliderActivity {
    seed(username, "secret77", "")
    val me = AppRun.backend.userNamed(username)!!
    me.addProperty("age", 25)
    chats(me.get("objectId").asString)
    val main = logIn(openLogin(), false, username, "secret77") as MainSliderActivity
    settle { chatList(main).adapter?.count ?: 0 > 0 }
    return main
}

internal fun userId(username: String): String {
    if (AppRun.backend.userNamed(username) == null) seed(username, "secret77", "")
    return AppRun.backend.userNamed(username)!!.get("objectId").asString
}

internal fun mainFragment(main: MainSliderActivity): MainFragment =
    main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().first()

internal fun chatList(main: MainSliderActivity): ListView = mainFragment(main).listView

/** The names of the chats listed, top down. */
internal fun chatNames(main: MainSliderActivity): List<String> {
    val list = chatList(main)
    return (0 until list.childCount).map { list.getChildAt(it).findViewById<android.widget.TextView>(com.antiland.R.id.conversationUser).text.toString() }
}

/** Lets the main looper's clock run (the list binds 200 ms after a load) until the condition holds or ~5 s pass. */
internal fun settle(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(50)
    }
}

/** The row of the chat of that name. */
internal fun row(main: MainSliderActivity, name: String): android.view.View {
    val list = chatList(main)
    return (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<android.widget.TextView>(com.antiland.R.id.conversationUser).text.toString() == name }
}

/** Long-presses the chat's row and picks the menu entry with that title. */
internal fun chooseFromMenu(main: MainSliderActivity, name: String, entry: String) {
    val list = chatList(main)
    list.showContextMenuForChild(row(main, name))
    val menu = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog
    val items = menu.listView
    val index = (0 until items.adapter.count).first { items.adapter.getItem(it).toString() == entry }
    items.performItemClick(null, index, 0)
    AppRun.idle()
}

/** Presses the button of the confirmation dialog showing now. */
internal fun confirm(button: Int) {
    val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
    dialog.getButton(button).performClick()
    AppRun.idle()
}
