/*
 * Top-level helpers, gathered into the JVM class KUtilsKt so Java callers reach them as static
 * methods, that link screens, push payloads, Parse Cloud functions and the local DBHelper store.
 * Push handlers and database reads pass their work to runInBackground, which starts a plain
 * thread, so callbacks fed from there arrive off the main thread unless the code posts them back.
 * Cloud calls report through CustomCallback; in these calls onProgress carries the positive
 * outcome or the data, and onSuccess carries a refusal or an error. Message and file encryption
 * share one scheme: the text gets a fixed marker prefix and a key chosen by dialogue id through
 * SecureStuff, and the decrypt helpers strip that marker before decoding.
 */
@file:JvmName("KUtilsKt")
package chat.anti.helpers

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.lifecycleScope
import chat.anti.InitializeHelper
import chat.anti.MainApplication
import chat.anti.SecureStuff
import chat.anti.activities.ProfileView
import chat.anti.adapters.ProfilesAdapter
import chat.anti.conversation.ConversationActivityOldUI
import chat.anti.conversation.domain.Repository
import chat.anti.interfaces.CustomCallback
import chat.anti.objects.LastBanInfo
import chat.anti.objects.Message
import chat.anti.objects.RegistrationException
import chat.anti.objects.SDate
import chat.anti.objects.SDialogue
import chat.anti.objects.SProfile
import com.antiland.R
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonObject
import com.parse.ParseCloud
import com.parse.ParseConfig
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.parse.ParseUser
import com.parse.SaveCallback
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Reads the chat ids that have canban rows for this user, the rows that syncMembers writes. The
 * callback runs on the worker thread that runInBackground starts, so the caller must post any UI
 * work to the main thread.
 */
fun fetchModeratedChats(
    userId: String,
    activity: Activity,
    callback: (List<String>) -> Unit
) {
    runInBackground { loadUserDialogs(activity, userId, callback) }
}

/**
 * Starts a new thread for loadActiveUsersInBackground. Results can reach cc from that worker
 * thread when the cache is used, or from the Parse callback after a fetch.
 */
fun loadActiveUsers(
    c: Activity,
    dialogueId: String,
    forceRefresh: Boolean,
    cc: CustomCallback
) {
    runInBackground { loadActiveUsersInBackground(c, dialogueId, forceRefresh, cc) }
}

/**
 * IPUtils reports a failure through onSuccess, with the error text as the argument, and the
 * address through onProgress. So the caller's callback runs only when a String address arrives. On
 * a failure it is never called and the failure is only logged to Crashlytics.
 */
fun loadIpAddress(activity: Activity?, callback: (String) -> Unit) {
    IPUtils.fetchIpAddress(activity, object : CustomCallback() {
        override fun onSuccess(error: Any) {
            try {
                // If the error is not a String, the cast throws and the catch prints it. The
                // finally block still logs the failure and records a RegistrationException, so
                // every failure is recorded once.
                val errorMessage = error as String
                FirebaseCrashlytics.getInstance().log(errorMessage)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                FirebaseCrashlytics.getInstance().log("Failed to get ip address")
                FirebaseCrashlytics.getInstance().recordException(RegistrationException("Failed to get ip address"))
            }
        }

        override fun onProgress(result: Any) {
            if (result is String) {
                callback.invoke(result)
            }
        }
    })
}

fun showConfirmDialog(title: String?, activity: Activity, callback: CustomCallback?) {
    val build = AlertDialog.Builder(activity)
    val create = build.create()
    if (title != null) {
        create.setTitle(title)
    }
    // -1 and -2 are the values of DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. OK reports
    // through onProgress and Cancel through onSuccess. Dismissing the dialog with Back calls
    // neither.
    create.setButton(
        -1,
        activity.getString(R.string.OK)
    ) { _, _ ->
        callback?.onProgress("")
    }
    create.setButton(
        -2,
        activity.getString(R.string.CANCEL)
    ) { _, _ ->
        callback?.onSuccess("")
    }
    create.show()
}

fun showFriendAcceptedNotification(m: JsonObject, c: Context) {
    runInBackground { buildFriendAcceptedNotification(m, c) }
}

fun showFriendRequestNotification(m: JsonObject, c: Context) {
    runInBackground { buildFriendRequestNotification(m, c) }
}

/**
 * Acts only when "blocked" is present and at least one of "by" or "whom" is present. Only "by"
 * changes local data: true goes to deleteLocalBlock and false to clearLocalBlock. A payload with
 * just "whom" still sends the conversation update, with an empty dialogue id.
 */
fun applyBlockNotification(o: JsonObject, a: Activity, myid: String) {
    val blocked = o["blocked"]?.asBoolean
    val by = o["by"]?.asString
    val whom = o["whom"]?.asString
    if (blocked != null && (by != null || whom != null)) {
        if (by != null) {
            if (blocked)
                deleteLocalBlock(by, a, null)
            else
                clearLocalBlock(by, a, null)
        }
        Utils.sendConversationUpdate("", a, false)
    }
}

fun handleDeleteChatPush(o: JsonObject, activity: Activity?, userId: String) {
    runInBackground { deleteChatAndRefresh(o, activity, userId) }
}

fun showLikeNotification(m: JsonObject, c: Context) {
    runInBackground { handleLikeNotification(m, c) }
}

fun Activity.copyToClipboard(s: String?) {
    // A null or empty string does nothing, so no empty clip replaces the clipboard and no status
    // message appears.
    if (s != null && s.isNotEmpty()) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("copy from DemoApp", s))
        Utils.showStatusMessage(this, "Copied: $s", -1)
    }
}

/**
 * The content is Base64-encoded and then text-encrypted, so the result is the prefixed cipher text
 * as bytes. decryptBytes reverses both steps.
 */
fun encryptData(key: String, content: ByteArray): ByteArray {
    val time = Date().time
    val s = Base64.encodeToString(content, Base64.DEFAULT)
    // The key argument goes to encryptText as its dialogue id, and SecureStuff looks up the real
    // key from it. When no key exists for that id, the exception from encryptText reaches the
    // caller.
    val result = encryptText(s, key).toByteArray()
    logWithTag("file encrypt done in: ${Date().time - time}", "encryption_performance")
    return result
}

fun Activity.showMinKarmaToast(minKarma: Int) {
    val string = getString(R.string.MIN_KARMA_PROFILE)
    // The localized text must hold the [[[MIN_KARMA]]] placeholder with text on both sides,
    // because tokens[1] is read. For example "Needs [[[MIN_KARMA]]] karma" with 50 becomes "Needs
    // " + " " + karma sign + "50" + " " + " karma".
    val tokens = string.split("\\[\\[\\[MIN_KARMA\\]\\]\\]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    Utils.showAlert("", tokens[0] + " " + getString(R.string.KARMASIGN) + minKarma + " " + tokens[1], this)
}

fun fetchLastBanInfo(activity: AppCompatActivity, callback: (LastBanInfo) -> Unit) {
    // With no signed-in user or no objectId, the function returns and the callback is never
    // called.
    val currentUser = Utils.getCurrentUser() ?: return
    val objectId = currentUser.objectId ?: return
    val p = Repository(activity, objectId, MainApplication.domain.dialogueModeratorsRepository)

    // lifecycleScope cancels this load when the activity is destroyed. The callback switches to
    // Main and runs only for a non-null tracking state.
    activity.lifecycleScope.launch(Dispatchers.IO) {

        val stat = p.loadTrackingState()
        if (stat != null) {
            withContext(Dispatchers.Main) {
                callback.invoke(stat)
            }
        }
    }
}

fun fetchMessageLovers(messageId: String, activity: Activity) {
    val params = LinkedHashMap<String, Any>()
    params["message"] = messageId
    // A progress indicator is shown before the call. The cloud callback hides it on every outcome,
    // but on an error nothing else is shown.
    Utils.showProgress(activity)

    ParseCloud.callFunctionInBackground<Any>("getMessageLovers", params
    ) { o, e ->
        if (e == null) {
            val builderSingle = AlertDialog.Builder(activity)
            builderSingle.setIcon(R.mipmap.logo)
            builderSingle.setTitle(activity.getString(R.string.USERS_WHO_LOVED_MESSAGE))
            // A null context means buildProfileList adds no "no users online" placeholder, so
            // every row is a real user that can be opened. The list is then ordered by rating,
            // highest first.
            val users = buildProfileList(o!!, activity, null, null)
            val sortedUsers = sortProfilesByRating(users)
            val arrayAdapter = ProfilesAdapter(activity, sortedUsers)
            arrayAdapter.setSelectable(true)
            builderSingle.setAdapter(
                arrayAdapter
            ) { _, which ->
                val strName = sortedUsers[which]
                activity.openProfile(strName.userId, strName.avatar, true)
            }
            val alertDialog = builderSingle.create()
            alertDialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                activity.getString(R.string.OK)
            ) { dialog, _ -> dialog.cancel() }
            // If show() throws, the exception is only printed. hideProgress still runs after this
            // block.
            try {
                alertDialog.show()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        Utils.hideProgress(null)
    }
}

fun hasPhoneStatePermission(c: Context): Boolean {
    return c.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
}


fun buildMediaUrl(url: String): String {
    // lastIndexOf keeps the slash, so ".../x/abc.mp4" yields "/abc.mp4", which then joins the base
    // directly. The url must contain a "/", or substring gets -1 and throws.
    val shortName = url.substring(url.lastIndexOf("/"), url.length)
    val isImage = url.contains("photo") || url.contains(".jpg") || url.contains(".jpeg") || url.contains(".png")
    // Video markers are checked before image markers, so a url with both gets the media base. A
    // url with neither gets an empty base and comes back as just "/name".
    val base = when {
        url.contains("video") || url.contains(".mp4") -> InitializeHelper.serverUrl("/media", "https://s3.amazonaws.com/demoapp-media")
        isImage -> InitializeHelper.serverUrl("/thumb", "https://img.demoapp.example/thumb")
        else -> ""
    }
    return base + shortName
}

// Keeps the last hat ("h"), clothes ("c") and extra ("e") item, skipping the empty "0" slots
fun filterAccessories(accesories: List<String>): List<String> {
    val items = ArrayList<String>()
    var hItem = ""
    var cItem = ""
    var eItem = ""
    for (accsesoir in accesories) {
        if (accsesoir.startsWith("h"))
            hItem = accsesoir
        if (accsesoir.startsWith("c"))
            cItem = accsesoir
        if (accsesoir.startsWith("e"))
            eItem = accsesoir
    }
    // A later item with the same prefix replaces an earlier one, and the output order is always
    // hat, clothes, extra. For example ["e1","h2","c0","h5"] gives ["h5","e1"].
    if (hItem != "h0" && hItem != "")
        items.add(hItem)
    if (cItem != "c0" && cItem != "")
        items.add(cItem)
    if (eItem != "e0" && eItem != "")
        items.add(eItem)
    return items
}

fun initMainTasks() {
    // Resets the installation's badge count and groupPushes on the IO dispatcher. The save
    // callback is empty, so a failed save is dropped.
    CoroutineScope(Dispatchers.IO).launch {
        val currentInstallation = ParseInstallation.getCurrentInstallation()
        currentInstallation.put("badge", 0)
        currentInstallation.put("groupPushes", false)
        currentInstallation.saveInBackground(SaveCallback { })
    }
}


private fun loadUserDialogs(activity: Activity, userId: String, callback: (List<String>) -> Unit) {
    val dialogs = DBHelper.getInstance(activity).getCanbanDialogueIds(userId)
    // The cast is unchecked, and the callback runs on the same background thread as the read.
    callback(dialogs!! as List<String>)
}

/**
 * A null date gives false. Otherwise the date is set into a non-lenient Calendar and read back,
 * and any throw during that read gives false.
 */
fun isValidDate(date: Date?): Boolean {
    if (date == null) return false
    val cal = Calendar.getInstance()
    cal.isLenient = false
    cal.time = date
    return try {
        cal.time
        true
    } catch (e: Throwable) {
        e.printStackTrace()
        false
    }
}

/**
 * With no current user the check passes. Admins pass at any rating. A non-admin with rating 40
 * fails a minimum of 50.
 */
fun hasMinRating(minRating: Int): Boolean {
    val user = Utils.getCurrentUser()
    if (user != null) {
        val rating = user.getInt("rating")
        if (!user.getBoolean("isAdmin") && rating < minRating) {
            return false
        }
    }
    return true
}

fun containsLetter(s: String?): Boolean {
    val regex = Regex("(\\p{L}\\p{M}*)+")
    if (s != null && !s.isBlank()) {
        // Each UTF-16 char is matched on its own against a letter pattern. So one Unicode letter
        // anywhere is enough, and letters outside the Basic Multilingual Plane, stored as
        // surrogate pairs, never match. Null or blank input gives false.
        for (i in 0 until s.length) {
            if (regex.matches(s[i].toString())) {
                return true
            }
        }
    }
    return false
}

fun mediaPreviewText(input: String): String {
    var text = input
    // The photo check runs first and replaces the whole text, so input holding both "[photo]" and
    // "[video]" ends as "New Photo". The video check then sees only "New Photo".
    if (text.contains("[photo]")) {
        text = "New Photo"
    }
    return if (text.contains("[video]")) "New Video" else text
}

/**
 * The main screen left the front: the stored retention reminder is set again, so it comes one
 * interval after the app was last used.
 */
fun onMainPaused(activity: Activity) {
    RetentionNotificationHelper.rescheduleRetentionNotification(activity)
}

/**
 * The chat left the screen: no dialogue counts as open, so its pushes and photos are handled as
 * for any chat not shown. onResume marks it open again.
 */
fun onConversationPaused(activity: Activity) {
    Utils.setOpenDialogue("not_dialogue")
}

fun logRulesOpened() {
    logWithTag("rules opened")
}

fun Activity.refreshApplicationState() {
    (application as MainApplication).refreshState()
}

fun getActivityPendingIntent(c: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent {
    // From Android 12 (S) a PendingIntent must state its mutability, so FLAG_MUTABLE is added to
    // the caller's flags there. The !! throws when getActivity returns null, as it can with
    // FLAG_NO_CREATE and no matching intent.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        PendingIntent.getActivity(c, requestCode, intent, flags or PendingIntent.FLAG_MUTABLE)!!
    } else {
        PendingIntent.getActivity(c, requestCode, intent, flags)!!
    }
}

/**
 * A PendingIntent for the intent's target: a broadcast when the target class is a BroadcastReceiver,
 * an activity otherwise.
 */
fun createPendingActivity(c: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent {
    // The target class is loaded by name from the intent's component. With no component, a class
    // that fails to load, or a class that is not a BroadcastReceiver, the function falls back to
    // an activity PendingIntent.
    val target = intent.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
    if (target == null || !BroadcastReceiver::class.java.isAssignableFrom(target)) {
        return getActivityPendingIntent(c, requestCode, intent, flags)
    }
    val mutability = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
    return PendingIntent.getBroadcast(c, requestCode, intent, flags or mutability)
}

fun isEqual(first: Any?, second: Any?): Boolean {
    // Two nulls give true. Any other pair follows Kotlin ==, which calls equals on first.
    return first == null && second == null || first == second
}

private fun loadActiveUsersInBackground(
    c: Activity,
    dialogueId: String,
    forceRefresh: Boolean,
    cc: CustomCallback
) {
    val user = Utils.getCurrentUser()
    val f = DBHelper.getInstance(c)
    if (user != null) {
        // Cached online profiles are used when some exist and no refresh is forced. They go to
        // onProgress on this worker thread, and no network call is made.
        val cached = f.getOnlineProfiles(dialogueId)
        if (cached.isNotEmpty() && !forceRefresh) {
            cc.onProgress(cached)
        } else {
            val dialogs = f.getDialoguesById(dialogueId, null)
            // The cloud fetch runs only when exactly one local dialogue row has this id. With
            // none, or duplicates, nothing is reported to cc.
            if (dialogs != null && dialogs.size == 1) {
                val params = LinkedHashMap<String, Any>()
                params["dialogue"] = dialogueId
                ParseCloud.callFunctionInBackground<Any>("getActiveUsers", params
                ) { o, e ->
                    if (e == null) {
                        if (o is List<*>) {
                            val online = ArrayList<SProfile>()
                            // Entries that are not maps are skipped, and each map goes through
                            // Utils.parseProfile, whose result must be non-null.
                            for (profileMap in o) {
                                if (profileMap is Map<*, *>) {
                                    val profile = Utils.parseProfile(profileMap)
                                    online.add(profile!!)
                                }
                            }
                            // An empty server list leaves the stored rows untouched and calls no
                            // callback. A non-empty list first deletes the old rows for the
                            // dialogue and then saves the new ones, so users from an earlier fetch
                            // don't linger.
                            if (online.isNotEmpty()) {
                                f.deleteOnline(dialogueId)
                                f.saveOnlineProfiles(online, dialogueId)
                                cc.onProgress(online)
                            }
                        }
                    } else {
                        // A cloud error reports through onSuccess with an empty string, which
                        // callers treat as the failure path.
                        cc.onSuccess("")
                    }
                }
            }
        }
    }
}

fun handleBanPush(m: JsonObject, c: Context) {
    runInBackground { showBanNotification(m, c) }
}

fun getReportResultMessage(dialogueId: String, o: Any?, a: Activity): String {
    var bannedFor = ""
    // Only ParseObject and HashMap inputs are read. Any other non-null value keeps the defaults
    // (empty user, now as end, blocked), so it shows the generic "banned in a chat" text with the
    // current time.
    if (o == null) return bannedFor
    var user: String? = ""
    var endsAt: Date? = Date()
    var by: String? = ""
    var t = true

    if (o is ParseObject) {
        user = if (o.has("user")) o.getString("user") else ""
        endsAt = if (o.has("endsAt")) o.getDate("endsAt") else endsAt
        by = if (o.has("adminName")) o.getString("adminName") else ""
    } else if (o is HashMap<*, *>) {
        if (o.containsKey("user")) user = o["user"].toString()
        // Under HashMap input, "endsAt" must hold a Date and "blocked" a Boolean, or these casts
        // throw. Only a map can set blocked to false, which makes the result empty.
        if (o.containsKey("endsAt")) endsAt = o["endsAt"] as Date
        if (o.containsKey("adminName")) by = o["adminName"].toString()
        if (o.containsKey("blocked")) t = o["blocked"] as Boolean
    }

    if (t) {
        // The scope text is chosen by user: "all" gives every chat, the current dialogue id gives
        // this chat, and anything else gives some chat. Each variant starts with a space so it can
        // be appended to other text.
        bannedFor = when {
            user == "all" -> " " + a.getString(R.string.BANNED_IN_ALL)
            user == dialogueId -> " " + a.getString(R.string.BANNED_IN_CURRENT)
            else -> " " + a.getString(R.string.BANNED_IN_A_CHAT)
        }
        // A ParseObject without endsAt keeps the default of now, but getDate can return null, and
        // then the date part is left out. The SDate fields are inserted as they come, without
        // padding.
        if (endsAt != null) {
            val date = SDate.fromDate(endsAt)
            val week = date.dayOfWeek
            val hours = date.hours
            val min = date.minutes
            val year = date.year
            val month = date.month
            val day = date.dayOfMonth
            bannedFor += " $week, $hours:$min, $day $month $year"
        }

        val localUser = Utils.getCurrentUser()
        val isAdmin = localUser?.getBoolean("isAdmin") ?: false

        // The moderator name is appended only when the viewing user is an admin.
        if (by != null && by.isNotEmpty() && isAdmin) {
            bannedFor += " (c) $by"
        }
    }

    return bannedFor
}

fun getBanReasonText(s: String, c: Context): String {
    // Known reason codes map to localized strings. "system" uses a fixed English sentence, and
    // unknown codes are returned unchanged.
    return when (s) {
        "annoying_nick" -> c.getString(R.string.BAN_ANNOYING_NICK)
        "system" -> "attempt to avoid a ban by creating multiple accounts"
        "annoying" -> c.getString(R.string.BAN_ANNOYING)
        "underage" -> c.getString(R.string.BAN_UNDERAGE)
        "cp" -> c.getString(R.string.BAN_CP)
        "spam" -> c.getString(R.string.BAN_SPAM)
        "mildly_sexual_content" -> c.getString(R.string.BAN_MILDLY)
        "fraud" -> c.getString(R.string.BAN_FRAUD)
        "personal_data" -> c.getString(R.string.BAN_PERSDATA)
        "genitals" -> c.getString(R.string.BAN_PORN)
        else -> s
    }
}

fun checkCanIBan(dialogueId: String?, activity: Activity, callback: CustomCallback?) {
    // A null dialogue id makes no call and calls no callback.
    if (dialogueId != null) {
        val params = LinkedHashMap<String, Any>()
        params["dialogueId"] = dialogueId
        params["v"] = Utils.getAppVersionCode(activity).toString()
        params["androidFlavor"] = Utils.getAppName()
        ParseCloud.callFunctionInBackground<Any>("canIBan", params) { o, e ->
            handleCanBanResult(callback, o, e)
        }
    }
}

private fun handleCanBanResult(callback: CustomCallback?, o: Any?, e: ParseException?) {
    // A cloud error or a non-map result calls no callback. The map must hold "canIBan" as a
    // Boolean, or the cast throws inside the Parse callback.
    if (e == null && o is HashMap<*, *>) {
        val can = o["canIBan"] as Boolean
        if (can) {
            callback?.onProgress("")
        } else {
            callback?.onSuccess("")
        }
    }
}

/**
 * Stores that the user may ban in this chat (a canban row), where the moderated chats are read
 * from. Runs off the main thread; a row already there is not added twice.
 */
fun syncMembers(dialogueId: String?, userId: String?, activity: Activity) {
    if (dialogueId == null || userId == null) return
    runInBackground {
        val db = DBHelper.getInstance(activity)
        if (!db.getCanbanDialogueIds(userId).contains(dialogueId)) {
            db.addCanban(dialogueId, userId)
        }
    }
}

fun banUser(
    reason: String?,
    blockedId: String?,
    dialogueId: String?,
    messageId: String?,
    lastMessage: String?,
    activity: Activity,
    callback: CustomCallback?
) {
    // All five ids must be non-null. Otherwise nothing is sent and the callback is never called.
    if (reason != null && blockedId != null && dialogueId != null && messageId != null && lastMessage != null) {
        val params = mapOf(
            "blockedId" to blockedId,
            "dialogueId" to dialogueId,
            "messageId" to messageId,
            "lastmessage" to lastMessage,
            "reason" to reason,
            "v" to Utils.getAppVersionCode(activity).toString(),
            "androidFlavor" to Utils.getAppName()
        )
        // onFailure fires once, before the request is sent. After that comes onProgress with the
        // server result, or onSuccess after an error. A null result with no error gets no second
        // call.
        callback?.onFailure("")
        Utils.showProgress(activity)

        ParseCloud.callFunctionInBackground<Any>(
            "BanUser", params
        ) { o, e ->
            Utils.hideProgress(activity)
            if (e != null) {
                Utils.handleParseError(e, activity)
                callback?.onSuccess("")
            } else {
                if (o != null) {
                    callback?.onProgress(o)
                }
            }
        }
    }
}

fun decryptMessage(message: String, dialogue: String, logTime: Boolean): String {
    val time = Date().time
    val key = SecureStuff.getKey(dialogue)
    var msg = message
    // 8 is the length of the marker, so the marker followed by "abc" leaves "abc". Text without
    // the marker is decrypted as it is.
    if (msg.startsWith("[sEcr3T]")) {
        msg = msg.substring(8, msg.length)
    }

    // A missing key makes key!! throw inside the try. So a missing key and a bad ciphertext both
    // return "", never the encrypted text.
    val decrypted = try {
        EncryptionUtil.decrypt(key!!, msg)
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
    val elapsed = Date().time - time
    if (logTime) {
        logWithTag("text decrypt done in: $elapsed", "encryption_performance")
    }
    return decrypted
}

fun decryptIfEncrypted(s: String?, dialogue: String?): String {
    // Null gives "", and text without the marker or without a dialogue id comes back unchanged.
    // Marked text is decrypted, and a failed decryption gives "". The trailing ?: only matters for
    // null input.
    val text = if (s != null && s.startsWith("[sEcr3T]")) {
        if (dialogue != null) {
            decryptMessage(s, dialogue, false)
        } else s
    } else s
    return text ?: s ?: ""
}

/**
 * JvmOverloads lets Java callers omit logTime. The key is a dialogue id that decryptMessage passes
 * to SecureStuff.
 */
@JvmOverloads
fun decryptBytes(key: String, data: ByteArray, logTime: Boolean = true): ByteArray {
    val time = Date().time
    try {
        // A failed text decryption returns "", which Base64 decodes to an empty array without
        // throwing. Only errors such as invalid Base64 reach the catch below, which returns the
        // input bytes unchanged.
        val decrypted = Base64.decode(
            decryptMessage(String(data, Charsets.UTF_8), key, false),
            Base64.DEFAULT
        )
        val elapsed = Date().time - time
        if (logTime) {
            logWithTag("file decrypt done in: $elapsed", "encryption_performance")
        }
        return decrypted
    } catch (e: Throwable) {
        e.printStackTrace()
    }
    return data
}

// Propagates the error when encryption fails, so no text leaves without being encrypted
fun encryptText(message: String, dialogue: String): String {
    val time = Date().time
    val key = SecureStuff.getKey(dialogue)
    // The marker prefix is what decryptIfEncrypted and decryptMessage look for, and key!! throws
    // when SecureStuff has no key for the dialogue.
    val encrypted = "[sEcr3T]" + EncryptionUtil.encrypt(key!!, message)
    val elapsed = Date().time - time
    logWithTag("text encrypt done in: $elapsed", "encryption_performance")
    return encrypted
}

fun buildGroupUrl(s: String?): String {
    // The pattern comes from the cached Parse config map "androidURLPatterns" under "groups", with
    // a built-in pattern as fallback. Every "{id}" is replaced, and a null id becomes empty text.
    val urls = ParseConfig.getCurrentConfig().get("androidURLPatterns") as? Map<*, *>
    var url = urls?.get("groups") as String?
    if (url == null) url = "https://demoapp.example/g/{id}"
    return url.replace("{id}", s ?: "")
}

fun buildProfileUrl(s: String?): String {
    // Same scheme as buildGroupUrl, but under the "profiles" key. For example id "abc" replaces
    // "{id}" in whichever pattern applies.
    val urls = ParseConfig.getCurrentConfig().get("androidURLPatterns") as? Map<*, *>
    var url = urls?.get("profiles") as String?
    if (url == null) url = "https://demoapp.example/{id}"
    return url.replace("{id}", s ?: "")
}

private fun buildFriendRequestNotification(m: JsonObject, c: Context) {
    try {
        var message: String? = null
        if (m.has("message")) {
            message = m["message"].asString
        }
        var dialogue: String? = null
        if (m.has("friendId")) {
            dialogue = "friend_" + m["friendId"].asString
        }
        var avatar = 0
        if (m.has("avatar")) {
            avatar = m["avatar"].asInt
        }
        // When "name" is present, the localized request text with the name put in place of [[[$]]]
        // replaces any "message" from the payload.
        if (m.has("name")) {
            val name = m["name"].asString
            message = c.getString(R.string.SENT_YOU_A_FRIEND_REQUEST).replace("[[[$]]]", name)
        }
        val label = c.getString(R.string.NEW_FRIEND_REQUEST)
        // A payload without friendId shows nothing. The "friend_" prefix keeps these notifications
        // apart from the "accepted_" ones that buildFriendAcceptedNotification makes.
        if (message != null && dialogue != null) {
            showNotification(c, label, message, dialogue, avatar, 0, null, false, false, false, false, true, isFriendRequest = true)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

private fun buildFriendAcceptedNotification(m: JsonObject, c: Context) {
    try {
        var avatar = 0
        if (m.has("avatar")) {
            avatar = m["avatar"].asInt
        }
        var dialogue: String? = null
        if (m.has("friendId")) {
            val friendId = m["friendId"].asString
            dialogue = "accepted_$friendId"
        }
        // The message starts as "", not null, so only friendId is needed, and a payload without a
        // name shows a notification with empty text.
        var message: String? = ""
        if (m.has("name")) {
            val string = m["name"].asString
            message = "$string ${c.getString(R.string.AGREED_TO_BE_YOUR_FRIEND)}"
        }
        val label = c.getString(R.string.ACCEPTED_FRIEND_REQUEST)
        if (message != null && dialogue != null) {
            showNotification(c, label, message, dialogue, avatar, 0, null, false, false, false, false, true, isFriendRequest = true)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun buildProfileList(o: Any, context: Context?, s: String?, list: List<String>?): List<SProfile> {
    val users = ArrayList<SProfile>()
    var following: MutableList<String> = ArrayList()
    val ids = ArrayList<String>()
    // The input list mixes one nested List of followed ids with ParseUser entries. following is
    // read as entries are met, so the id list must come before the users for isFollowing to be
    // set.
    if (o is ArrayList<*>) {
        for (user in o) {
            if (user is List<*>) {
                following = user as MutableList<String>
            } else if (user is ParseUser) {
                val p = SProfile()
                try {
                    val id = user.objectId
                    p.userId = id
                    val isAdmin = if (user.getBoolean("isAdmin")) 1 else 0
                    val pc = user.has("isAdmin")
                    if (pc) {
                        p.isAdmin = isAdmin
                    }
                    // Exactly one role flag is set, in priority order: s (own id) gives isSelf, an
                    // id in list gives isBanned, and any other admin gives isBlocked.
                    if (s != null && id == s) {
                        p.isSelf = true
                    } else if (list != null && list.contains(id)) {
                        p.isBanned = true
                    } else if (isAdmin != 0) {
                        p.isBlocked = true
                    }

                    if (user.has("showOnline")) {
                        p.showOnline = user.getBoolean("showOnline")
                    } else {
                        p.showOnline = true
                    }

                    p.isFollowing = false
                    if (following.contains(id)) {
                        p.isFollowing = true
                    }

                    p.joinedAt = user.updatedAt

                    if (user.has("age")) p.karma = user.getInt("age")

                    var views = 0
                    if (user.has("avatar")) {
                        views = user.getInt("avatar")
                    }
                    // premiumAvatar replaces avatar only for users with isVIP true. Other users
                    // keep the plain avatar, or 0 when it is missing.
                    if (user.has("premiumAvatar")) {
                        if (user.has("isVIP") && user.getBoolean("isVIP")) {
                            views = user.getInt("premiumAvatar")
                        }
                    }
                    p.avatar = views
                    if (user.has("profileName")) p.displayName = user.getString("profileName")
                    if (user.has("female")) p.isFemale = user.getBoolean("female")
                    if (user.has("blessed")) {
                        val b = user.getBoolean("blessed")
                        p.reports = if (b) 1 else 0
                    }
                    if (user.has("aboutMe")) {
                        var bio = user.getString("aboutMe")
                        if (bio == null) {
                            bio = "Hello 👋"
                        }
                        p.aboutMe = bio
                    }

                    if (user.has("rating")) {
                        // level is rating minus antiKarma, so rating 120 and antiKarma 20 give
                        // 100. getInt gives 0 for a missing antiKarma.
                        p.level = user.getInt("rating") - user.getInt("antiKarma")
                    }

                    p.joinedAt = user.updatedAt

                    if (user.has("minKarma")) p.coins = user.getInt("minKarma")

                    if (user.has("accessories")) {
                        val accesories = user.getList<String>("accessories")
                        p.accessories = accesories
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // A profile whose field reads threw is still added with the fields set so far. A
                // duplicate objectId keeps the first profile, and a null id is dropped.
                val id = p.userId
                if (id != null && !ids.contains(id)) {
                    ids.add(id)
                    users.add(p)
                }
            }
        }
    }
    // With a context, an empty result gets one placeholder profile holding only the "no users
    // online" text and a null userId.
    if (context != null) {
        if (users.isEmpty()) {
            val p = SProfile()
            p.displayName = context.getString(R.string.NO_USERS_ONLINE)
            users.add(p)
        }
    }
    return users
}

private fun deleteChatAndRefresh(o: JsonObject, activity: Activity?, userId: String) {
    try {
        // A payload without "deleteChat" throws here and is only printed. The UI refresh is posted
        // to the main thread only when an activity is given.
        val chatId = o["deleteChat"].asString
        DBHelper.getInstance(activity).deleteDialogue(chatId, userId)
        activity?.runOnUiThread {
            Utils.refreshUi(activity)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

private fun handleLikeNotification(m: JsonObject, c: Context) {
    try {
        val message = if (m.has("message")) m["message"].asString else null
        val dialogue = if (m.has("dialogue")) m["dialogue"].asString else null
        // A missing "likes" counts as 1. "sender" must be an object with an "id" string, and the
        // message, dialogue and sender are all needed before the local count changes.
        val likes = if (m.has("likes")) m["likes"].asInt else 1
        val sender = if (m.has("sender")) m["sender"].asJsonObject["id"].asString else null
        if (message != null && dialogue != null && sender != null) {
            DBHelper.getInstance(c).updateMessageLikes(message, dialogue, sender, likes, c)
            Utils.sendConversationUpdate(dialogue, c, true)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

// Builds a number from the letters' alphabet positions; longer results are folded into two parts
fun hashTextToInt(text: String): Int {
    var sum = 0
    var output = ""
    for (i in 0 until text.length) {
        val charAt = text[i]
        val stableDigit = "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM".indexOf(charAt)
        output += stableDigit
    }
    // indexOf gives -1 for chars not in the table, and stripping "-" turns that into "1". For
    // example "qa" gives "0" + "10" = "010", which is 10.
    output = output.replace("-", "")
    // Past 10 digits, the first 7 digits and digits 8 to 13 are added, and the digit at index 7 is
    // skipped. A 9 or 10 digit value above Int range, such as "2525252525" from "mmmmm", gives
    // Int.MAX_VALUE.
    if (output.length > 10) {
        sum = output.substring(0, 7).toInt()
        val max = if (output.length > 14) 14 else output.length
        sum += output.substring(8, max).toInt()
    } else if (output.isNotEmpty()) {
        sum = output.toIntOrNull() ?: Integer.MAX_VALUE
    }
    return sum
}

fun Any?.toFloatValue(): Float {
    return when (val o = this) {
        is Int -> o.toFloat()
        is Double -> o.toFloat()
        is Float -> o
        is Short -> o.toFloat()
        else -> {
            // Long is handled in the else branch. Null, strings and any other type give 1f, not 0.
            if (o is Long) {
                return o.toFloat()
            }
            1f
        }
    }
}

fun Any?.toIntValue(): Int {
    return when (val o = this) {
        is Int -> o
        is Double -> o.toInt()
        is Float -> o.toInt()
        is Short -> o.toInt()
        else -> {
            // Long and floating values are narrowed as Kotlin defines: 2.9 gives 2 and NaN gives
            // 0. Null and other types give 1.
            if (o is Long) {
                return o.toInt()
            }
            1
        }
    }
}

fun isGooglePlayAvailable(context: Context): Boolean {
    val apiAvailability = GoogleApiAvailability.getInstance()
    return apiAvailability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
}

// Bubble sort, highest rating first
fun sortProfilesByRating(users: List<SProfile>): List<SProfile> {
    // Works on a copy, so the input list is left as it is. Swaps happen only when a rating is
    // strictly lower, so equal ratings keep their order. Every rating must be non-null for the !!
    // to hold.
    val result = ArrayList(users)
    for (i in 0 until result.size - 1) {
        for (j in 0 until result.size - i - 1) {
            if (result[j].rating!! < result[j + 1].rating!!) {
                val temp = result[j]
                result[j] = result[j + 1]
                result[j + 1] = temp
            }
        }
    }
    return result
}

fun toIntArray(array: JSONArray?): IntArray? {
    if (array == null) return null
    val size = array.length()
    val result = IntArray(size)
    for (i in 0 until size) {
        // Each element must already be an Int, since the cast throws for Long, Double or String
        // entries.
        result[i] = array[i] as Int
    }
    return result
}

@JvmOverloads
fun logWithTag(msg: String, tag: String = "demoapp_custom") {
    // Blank lines around the text set each entry apart in logcat. The default tag groups app
    // messages.
    Log.i(tag, "\n $msg \n")
}

fun Activity.loveMessage(message: Message?, callback: CustomCallback?) {
    // The message id is used both for the pending item and the server call.
    if (message?.senderId != null && message.dialogueId != null && message.messageId != null) {
        // The id goes into the pending items before the request, whatever the server later
        // answers.
        addToPendingItems(message.messageId)
        val params = mutableMapOf<String, Any?>()
        params["senderId"] = message.senderId
        params["dialogueId"] = message.dialogueId
        params["messageId"] = message.messageId
        params["v"] = Utils.getAppVersionCode(this)
        params["androidFlavor"] = Utils.getAppName()
        ParseCloud.callFunctionInBackground<Any>("loveMessage", params) { _, e ->
            if (e == null) {
                callback?.onProgress("")
                // After a successful love the message is marked liked and saved on a worker
                // thread, after onProgress has already been called.
                runInBackground {
                    val list = ArrayList<Message>()
                    message.isLiked = true
                    list.add(message)
                    DBHelper.getInstance(this@loveMessage).saveMessages(list, false)
                }
            } else {
                val errorMessage = e.message
                // The server error text decides the outcome. An already-loved message is still
                // liked locally and reported through onFailure.
                if (errorMessage != null && (errorMessage.contains("already loved this message") ||
                            errorMessage.contains("already liked this message"))
                ) {
                    Utils.showStatusMessage(
                        this@loveMessage,
                        getString(R.string.ALREADY_LOVED),
                        2
                    )
                    callback?.onFailure("")

                    runInBackground {
                        val list = ArrayList<Message>()
                        message.isLiked = true
                        list.add(message)
                        DBHelper.getInstance(this@loveMessage).saveMessages(list, false)
                    }
                } else if (errorMessage != null && errorMessage.contains("not enough karma")) {
                    Utils.promptKarma(this@loveMessage, 1, 0, false)
                    callback?.onSuccess("")
                } else {
                    Utils.handleParseError(e, this@loveMessage)
                    callback?.onSuccess("")
                }
            }
        }
    }
}

fun addToPendingItems(s: String?) {
    // Nothing is recorded when the id is null or when Utils.pendingItems is null.
    if (s != null) {
        Utils.pendingItems?.add(s)
    }
}

private fun showBanNotification(m: JsonObject, c: Context) {
    try {
        val dialogue = if (m.has("dialogueId")) m["dialogueId"].asString else null
        val message = if (m.has("message")) m["message"].asString else null
        // Both dialogueId and message are needed, and the app name becomes the title.
        if (message != null && dialogue != null) {
            val title = c.getString(R.string.APP_NAME)
            processNotification(
                c,
                dialogue,
                message,
                title,
                -1,
                false,
                true,
                true
            )
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun stripLocaleRegion(locale: String): String {
    var normalizedLocale = locale
    // Cuts at the first "-" and then at the first "_", so "en-US" gives "en" and "zh_CN_#Hans"
    // gives "zh".
    if (normalizedLocale.contains("-")) {
        normalizedLocale = normalizedLocale.split("-")[0]
    }
    if (normalizedLocale.contains("_")) {
        normalizedLocale = normalizedLocale.split("_")[0]
    }
    return normalizedLocale
}

fun getLocaleCode(): String {
    val systemLocale = Locale.getDefault()
    var localeString = stripLocaleRegion(systemLocale.toString())
    val country = Locale.getDefault().getCountry()
    // A country field equal to "hans" in any case forces "zh_hans", which the mapping below turns
    // into "zh_CN".
    if (country.lowercase(Locale.getDefault()) == "hans") {
        localeString = "zh_hans"
    }
    // "in" is the old Java code for Indonesian, so it is reported as "id". Lowercasing here uses
    // the default locale, so casing rules such as the Turkish dotless i apply.
    when (localeString.lowercase(Locale.getDefault())) {
        "zh_hans" -> localeString = "zh_CN"
        "zh_hant" -> localeString = "zh"
        "in" -> localeString = "id"
    }
    return localeString
}

fun getNormalizedLocale(): String {
    val systemLocale = Locale.getDefault()
    var localeString = stripLocaleRegion(systemLocale.toString())
    val country = Locale.getDefault().getCountry()
    // Same mapping as getLocaleCode, but lowercasing uses Locale.ROOT, so the result doesn't
    // depend on the device language's casing rules.
    if (country.lowercase(Locale.ROOT) == "hans") {
        localeString = "zh_hans"
    }
    when (localeString.lowercase(Locale.ROOT)) {
        "zh_hans" -> localeString = "zh_CN"
        "zh_hant" -> localeString = "zh"
        "in" -> localeString = "id"
    }
    return localeString
}

fun getLocaleGroupCode(context: Context): Int {
    val config = context.resources.configuration
    val locales = ConfigurationCompat.getLocales(config)
    val localesList = listOf(Locale.KOREA, Locale.KOREAN)
    // Only the first configured locale is checked, against ko_KR and plain ko. An empty list
    // yields null, which matches neither.
    return if (localesList.contains(locales[0])) {
        19
    } else 18
}

fun getDottedVersion(): String {
    val v = "7106"
    var s = ""

    for (j in 0 until v.length) {
        val charAt = v[j]
        s += "$charAt."
    }
    s = s.trimEnd('.')
    return s
}

// More than 40 messages always counts as having messages from the user
fun hasUserMessages(messages: List<Message>, userId: String): Boolean {
    var foundUserMessage = false
    for (message in messages) {
        val id = message.senderId
        val mid = message.messageId
        // Messages missing a messageId or senderId are skipped in the search.
        if (mid != null && id != null) {
            if (id == userId) {
                foundUserMessage = true
                break
            }
        }
    }
    if (messages.size <= 40) {
        return foundUserMessage
    } else {
        return true
    }
}

fun isCombiningMark(c: Char): Boolean {
    // Character.getType returns an Int, while these category constants are bytes, so the type is
    // narrowed before comparing.
    val type = Character.getType(c).toByte()
    return type == Character.COMBINING_SPACING_MARK || type == Character.ENCLOSING_MARK || type == Character.NON_SPACING_MARK
}

fun isEmojiCodePoint(i: Int): Boolean {
    // True for unpaired surrogate halves and for any code point in the "other symbol" category,
    // which covers most emoji but also signs such as ©.
    return Character.getType(i).toByte() == Character.SURROGATE || Character.getType(i)
        .toByte() == Character.OTHER_SYMBOL
}

fun replaceGirlEmoji(s: String?): String? {
    if (s == null) return null

    // Null gives null. Otherwise every occurrence of the first symbol becomes the second.
    return if (s.contains("🚺")) {
        s.replace("🚺", "👩")
    } else {
        s
    }
}

fun formatThousands(value: Number): String {
    val otherSymbols = DecimalFormatSymbols(Locale.getDefault())
    // The pattern has no fraction digits, so values are rounded with DecimalFormat's default
    // half-even rule. For example 1234.56 gives "1,235" where the locale groups with commas.
    val df = DecimalFormat("###,###,###,###", otherSymbols)
    df.decimalFormatSymbols = otherSymbols
    return df.format(value)
}

fun trimLeadingSymbols(s: String?): String? {
    if (s == null) return null
    val len = s.length
    var st = 0
    var codePoint: Int

    // Steps by whole code points, so an emoji made of a surrogate pair is skipped at once. It
    // stops at the first code point that is not a symbol.
    while (st < len) {
        codePoint = s.codePointAt(st)
        if (!isEmojiCodePoint(codePoint)) {
            break
        }
        st += Character.charCount(codePoint)
    }
    // Whitespace is trimmed only when at least one symbol was removed. So "🔥 hi" gives "hi", "hi "
    // stays unchanged, and an all-symbol string gives "".
    return if (st != 0) {
        s.substring(st).trim()
    } else s
}

fun removeUserFromDialogueAsync(
    dialogueId: String,
    userId: String,
    activity: Activity
) {
    runInBackground { removeUserFromDialogue(activity, dialogueId, userId) }
}

private fun removeUserFromDialogue(activity: Activity, dialogueId: String, userId: String) {
    DBHelper.getInstance(activity).removeDialogueForUser(dialogueId, userId)
}

fun splitCsv(s: String?): List<String> {
    var l = ArrayList<String>()
    // Null or empty input gives an empty list. Parts are not trimmed, and empty parts stay, so
    // "a,,b," gives ["a","","b",""].
    if (s != null && s.isNotEmpty())
        l = ArrayList(s.split(","))
    return l
}

fun lastItem(dialogueList: List<SDialogue>): SDialogue? {
    // The dialogue with the latest updatedAt wins, and an empty list gives null.
    val sortedList = dialogueList.sortedByDescending { it.updatedAt }
    return sortedList.firstOrNull()
}

fun runInBackground(f: () -> Unit) {
    // Each call starts a new, unpooled thread. An exception not caught in f reaches that thread's
    // uncaught-exception handler.
    Thread { f() }.start()
}

fun Activity.openProfile(profileId: String?, avatar: Int?, isPrivate: Boolean) {
    // A null profile id does nothing. The private and public extras are set as opposite 1 and 0
    // flags, and the result comes back to the caller's onActivityResult under request code 4463.
    if (profileId != null) {

        val profile = Intent(this, ProfileView::class.java)

        profile.putExtra("userId", profileId)
        if (isPrivate) {
            profile.putExtra("private", 1)
            profile.putExtra("public", 0)
        } else {
            profile.putExtra("private", 0)
            profile.putExtra("public", 1)
        }
        if (avatar != null) profile.putExtra("avatar", avatar)
        this.startActivityForResult(profile, 4463)
    }
}

fun openPlayStoreListing(context: Context) {
    val testingListing = "com.antiland"
    // Tries the Play Store app first. If that start fails, the error is logged and the same link
    // opens without a package, so any handler can take it. The second start is outside the try, so
    // its errors reach the caller.
    try {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = "https://play.google.com/apps/testing/$testingListing".toUri()
        intent.setPackage("com.android.vending")
        context.startActivity(intent)
    } catch (e: Exception) {
        val problemMsg = "Error start activity with package name"
        FirebaseCrashlytics.getInstance().log(problemMsg)
        FirebaseCrashlytics.getInstance().recordException(e)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = "https://play.google.com/apps/testing/$testingListing".toUri()
        context.startActivity(intent)
    }
}

fun quoteText(originalMessage: String): String {
    // A message that is exactly a media token becomes an icon quote with no text.
    if (originalMessage == "[photo]") {
        return ">>>📷 \n"
    }

    if (originalMessage == "[video]") {
        return ">>>📹 \n"
    }

    val splitedQuotation = originalMessage.split("\n").toMutableList()
    var withoutEmptyLine = emptyList<String>()

    // Scans from the end to cut trailing empty lines. If every line is empty the list stays empty
    // and the result is ">>> \n".
    for (i in (splitedQuotation.size - 1) downTo 0) {
        if (splitedQuotation[i].isNotEmpty()) {
            withoutEmptyLine = splitedQuotation.subList(fromIndex = 0, toIndex = i + 1)
            break
        }
    }

    // An already quoted first line is not quoted again
    var text = withoutEmptyLine.drop(
        if (withoutEmptyLine.firstOrNull()?.startsWith(">>> ") == true) 1 else 0
    ).joinToString("")

    // Lines are joined without a separator, so "ab\ncd" becomes "abcd". Over 45 chars the text is
    // cut to 42 plus "...", and one more char is dropped when the cut ends on a combining mark,
    // giving 41 plus "...".
    if (text.length > 45) {
        text = text.substring(0, 42)
        if (isCombiningMark(text.last())) text = text.substring(0, text.length - 1)
        text += "..."
    }

    return ">>> " + text + "\n"
}

// Runs the action up to the given number of times, waiting between failed attempts
fun retryWithInterval(
    times: Int, interval: Long, scope: CoroutineScope, action: suspend () -> Unit
): Job {
    // Success breaks the loop. Cancelling the job ends the retries without printing, and other
    // exceptions are printed. There is no wait after the last attempt, so times 3 with interval
    // 1000 waits at most twice, and times 0 never runs the action.
    return scope.launch {
        for (i in 0 until times) {
            try {
                action()
                break
            } catch (e: CancellationException) {
                break
            } catch (e: Exception) {
                e.printStackTrace()
                if (i < times - 1) {
                    delay(interval)
                }
            }
        }
    }
}
