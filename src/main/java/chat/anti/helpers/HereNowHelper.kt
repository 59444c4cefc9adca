/*
 * Tracks which dialogue the user has open and reports presence through Parse cloud functions.
 * subscribe records the dialogue id, and unsubscribe sends a leave call for it and then clears it.
 * The register extension starts a repeating heartbeat that pings with the current id. All of them
 * share currentDialogueId, so a ping after unsubscribe carries no dialogueId.
 */
package chat.anti.helpers

import android.content.Context
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException
import kotlin.concurrent.timer

object HereNowHelper {

    private var currentDialogueId: String? = null
    @JvmStatic
    fun getCurrentDialogueId(): String? { return currentDialogueId}

    @JvmStatic
    fun unsubscribe() {
        val args = hashMapOf<String, String>()
        // With no dialogue open, args stays empty and the leave call is sent without a dialogueId.
        currentDialogueId?.let { args["dialogueId"] = it }
        logWithTag("leave dialogue $currentDialogueId", "HereNowHelper")
        ParseCloud.callFunctionInBackground("v1:dialogue.presence.leave", args,
            FunctionCallback<Any> { responseObject, e -> onLeaveDone(responseObject, e) })
        // Cleared only after args has captured the id, so the leave call still names the dialogue.
        currentDialogueId = null
    }
    @JvmStatic
    private fun onLeaveDone(responseObject: Any?, e: ParseException?) {

    }
    @JvmStatic
    fun subscribe(id: String) {
        logWithTag("open dilalogue $id", "HereNowHelper")
        currentDialogueId = id
    }

    @JvmStatic
    fun Context.register() {
        // Non-daemon timer with no initial delay and a 30000 ms period. Each call to register
        // starts one more timer.
        timer("hereNowHeartbeat", false, 0, 30000) {
            val args = hashMapOf<String, String>()
            // Args are rebuilt on every tick, so each ping uses whatever dialogue is open at that
            // moment.
            currentDialogueId?.let { args["dialogueId"] = it }

            val onForeground = Utils.screenVisible
            val isLoggedIn = Utils.getCurrentUser() != null
            logWithTag("heartbeat", "HereNowHelper")
            // The tick always runs, but it pings only when the app is visible and a user is
            // non-null.
            if (onForeground && isLoggedIn) {
                logWithTag("pinging server, dialogue: ${getCurrentDialogueId()}", "HereNowHelper")
                ParseCloud.callFunctionInBackground("v1:dialogue.presence.ping", args,
                    FunctionCallback<Any> { responseObject, e ->
                    })
            }
        }
    }

}
