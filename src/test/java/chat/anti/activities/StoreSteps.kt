package chat.anti.activities

import android.app.Activity
import chat.anti.AppRun
import chat.anti.settings.tap
import com.antiland.R
import com.google.gson.JsonObject
import org.robolectric.Shadows.shadowOf

// The steps the store and settings tests share, as a user takes them.

/** From the main screen through its menu to Settings, then a tap on the preference of this key: the screen it opens. */
internal fun openSetting(main: Activity, key: String): Activity {
    shadowOf(main).clickMenuItem(R.id.settings)
    return tap(AppRun.next(main)!!, key)
}

/** The stored user of this name on the backend, whose fields a test reads or sets (its karma: rating − antiKarma). */
internal fun account(username: String): JsonObject = AppRun.backend.userNamed(username)!!

/** The showing dialog that holds a view of this id (the not-enough-karma dialog: R.id.text), or null. */
internal fun shownDialogWith(id: Int): android.app.Dialog? =
    org.robolectric.shadows.ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<android.view.View>(id) != null }

/**
 * The gift screen for the chat between the signed-in user and the receiver, as a chat's gift button
 * opens it (Utils.openSendGift; the chat screens are not this area's): the dialogue is a stored one.
 */
internal fun openGifts(main: MainSliderActivity, sender: String, receiver: String): SendGiftActivity {
    val fields = JsonObject()
    fields.add("founderId", account(sender)["objectId"])
    fields.add("guestId", account(receiver)["objectId"])
    fields.addProperty("private", true)
    // A chat of last month: the main screen's list (another area's) does not sync it meanwhile.
    val lastMonth = java.time.Instant.now().minus(30, java.time.temporal.ChronoUnit.DAYS)
    fields.add("updatedAtByClient", com.google.gson.JsonParser.parseString("""{"__type":"Date","iso":"$lastMonth"}"""))
    val dialogue = AppRun.backend.create("Dialogues", fields)
    chat.anti.helpers.Utils.openSendGift(true, dialogue["objectId"].asString, account(receiver)["objectId"].asString, main, false, "private")
    return AppRun.next(main) as SendGiftActivity
}
