package chat.anti.conversation

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import chat.anti.AppRun
import com.antiland.R
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog

// The steps the chat media tests share, as a user takes them.

/** The dialog shown last, if it still shows. */
internal fun shownDialog(): AlertDialog? = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.takeIf { it.isShowing }

/**
 * The user answers the permission disclosure with Yes and allows what the screen asks for; the
 * system then hands the answer back to the screen.
 */
internal fun allowMedia(screen: Activity) {
    AppRun.idle()
    shownDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    AppRun.idle()
    val request = shadowOf(screen).lastRequestedPermission!!
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    AppRun.idle()
}

/** The next screen the app has started for this result (waiting for it), past the others it started. */
internal fun startedForResult(screen: Activity, requestCode: Int): ShadowActivity.IntentForResult {
    var started: ShadowActivity.IntentForResult? = null
    settle {
        started = shadowOf(screen).nextStartedActivityForResult
        while (started != null && started!!.requestCode != requestCode) started = shadowOf(screen).nextStartedActivityForResult
        started != null
    }
    return started!!
}

/** The user's device is in the dialogue now: it sends the presence ping that the chat screen sends. */
internal fun online(username: String, dialogueId: String) {
    restAs(username, "POST", "functions/v1:dialogue.presence.ping", """{"dialogueId":"$dialogueId"}""")
}

/** The profile names a list of profiles shows, once it shows some. */
internal fun shownProfiles(list: android.widget.ListView): List<String?> {
    settle { (list.adapter?.count ?: 0) > 0 }
    return (0 until list.adapter.count).map { (list.adapter.getItem(it) as chat.anti.objects.SProfile).displayName }
}

/** The user (from another device) uploads a picture and posts it in the dialogue: the message's id. */
internal fun postPhoto(username: String, dialogueId: String, picture: Bitmap): String =
    postMedia(username, dialogueId, java.io.ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray(),
        "photo.jpeg", "image/jpeg", "[photo]")

/** The user (from another device) uploads a file and posts it in the dialogue as a media message: the message's id. */
internal fun postMedia(username: String, dialogueId: String, bytes: ByteArray, name: String, type: String, text: String): String {
    val connection = java.net.URL(AppRun.backend.url() + "files/" + name).openConnection() as java.net.HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", type)
    connection.outputStream.use { it.write(bytes) }
    val file = com.google.gson.JsonParser.parseString(connection.inputStream.bufferedReader().readText()).asJsonObject
    return restAs(username, "POST", "classes/Messages", """{"dialogue":"$dialogueId","message":"$text","receiver":"group",""" +
        """"antiFlood":true,"photo":{"__type":"File","name":"${file["name"].asString}","url":"${file["url"].asString}"}}""")["objectId"].asString
}

/** The row of the (last) message with this text in the chat, once it shows. */
internal fun messageRow(chat: ConversationActivityOldUI, text: String): android.view.View {
    val list = chat.findViewById<android.widget.ListView>(android.R.id.list)
    var row: android.view.View? = null
    settle {
        val position = (0 until (list.adapter?.count ?: 0)).lastOrNull { (list.adapter.getItem(it) as? chat.anti.objects.Message)?.text == text }
        row = position?.let { list.getChildAt(it - list.firstVisiblePosition) }
        row != null
    }
    return row!!
}

/** Taps the content of the (last) message with this text in the chat. */
internal fun tapMessage(chat: ConversationActivityOldUI, text: String) {
    val row = messageRow(chat, text)
    val content = row.findViewById<android.view.View>(R.id.messageContent)
    (if (content.isShown) content else row.findViewById(R.id.ownMessageContent)).performClick()
    AppRun.idle()
}

/** The entries of the menu that shows (a message's context menu). */
internal fun menuEntries(): List<String> {
    val list = (org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView
    return (0 until list.adapter.count).map { (list.adapter.getItem(it) as android.view.MenuItem).title.toString() }
}

/** Picks the entry of the menu that shows. */
internal fun choose(entry: String) {
    val list = (org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView
    list.performItemClick(null, menuEntries().indexOf(entry), 0)
    AppRun.idle()
}
