/*
 * Blocks and unblocks other users through Parse cloud functions and mirrors each change in the
 * local DBHelper database. Four public entry points hand their work to runInBackground. The block
 * and unblock pair call the BlockPrivate or UnblockPrivate cloud function, while the two local
 * ones only write the database for the current user. syncBlockedUsers refreshes both directions of
 * local state: the current user's blockedBy field and the list fetched from getBlockedUsers.
 * Callbacks get onProgress with an empty string on server success.
 */
package chat.anti.helpers

import android.app.Activity
import android.content.Context
import chat.anti.interfaces.CustomCallback
import com.antiland.R
import com.parse.ParseCloud
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun blockUser(blockedId: String?, context: Activity, cb: CustomCallback?) {
    runInBackground {
        doBlockUser(blockedId, context, cb)
    }
}

private fun doBlockUser(blockedId: String?, context: Activity, cb: CustomCallback?)
{
    // An id of null, empty or the literal "none" is refused with a status message instead of a
    // server call.
    if(blockedId.isNullOrEmpty() || blockedId == "none")
    {
        Utils.showStatusMessage(context, context.getString(R.string.ERROR_TRY_LATER), 2)
        return
    }

    val params = mapOf(
        "blockedId" to blockedId!!,
        "v" to Utils.getAppVersionCode(context).toString(),
        "androidFlavor" to Utils.getAppName()
    )
    ParseCloud.callFunctionInBackground<Any>("BlockPrivate", params) { result , e ->
        if (e == null){
            cb?.onProgress("")
        } else {
            Utils.handleParseError(e, context)
            cb?.onFailure("")
        }
    }

    // Runs right after the request is issued, not in its callback, so the local block and the
    // masking of that sender's messages happen whatever the server answers.
    val user = Utils.getCurrentUser()
    if (user != null) {
        DBHelper.getInstance(context).apply {
            blockUser(blockedId, user.objectId)
            maskMessagesBySender(blockedId)
        }
    }
}

fun deleteLocalBlock(blockedId: String?, context: Activity, cb: CustomCallback?) {
    runInBackground {
        doDeleteLocalBlock(blockedId, context)
    }
}

private fun doDeleteLocalBlock(blockedId: String?, context: Activity)
{
    if(blockedId.isNullOrEmpty() || blockedId == "none")
    {
        return
    }

    val user = Utils.getCurrentUser()
    if (user != null) {
        // Only writes locally via blockUserBy; no server call is made.
        DBHelper.getInstance(context).blockUserBy(blockedId, user.objectId)
    }
}

fun getBlockedByIds(blockByUserId: String?, context: Context): List<String> {
    val db = DBHelper.getInstance(context)
    return db.getBlockedByIds(blockByUserId) as List<String>
}

fun getBlockedUserIds(blockingUserId:String?, context: Context): List<String> {
    val db = DBHelper.getInstance(context)
    return db.getBlockedIds(blockingUserId) as List<String>
}

fun fetchBlockedUsers(cb: CustomCallback) {
    val params = mutableMapOf<String, Any>()
    // Sends no parameters. On success each HashMap entry adds its userId as a string, so a missing
    // key adds "null"; on error the callback is never called.
    ParseCloud.callFunctionInBackground<Any>("getBlockedUsers", params) { result, e ->
        if (e == null) {
            val blockedUserIds = arrayListOf<String>()
            if (result is List<*>) {
                for (user in result) {
                    if (user is HashMap<*, *>) {
                        blockedUserIds.add("${user["userId"]}")
                    }
                }
            }
            cb.onProgress(blockedUserIds)
        }
    }
}

fun syncBlockedUsers(context: Activity){
    val user = Utils.getCurrentUser()
    val db = DBHelper.getInstance(context)
    user?.run {
        // The user's blockedBy list is stored via addBlockedByIds on an IO coroutine, which is not
        // awaited before the fetch below.
        val blocking = getList<String>("blockedBy")
        CoroutineScope(Dispatchers.IO).launch {
            db.addBlockedByIds(blocking, user.objectId)
        }
    }

    fetchBlockedUsers(object:CustomCallback(){
        override fun onProgress(result: Any) {
            // Only a non-empty list whose first item is a String is saved, so an empty server
            // reply makes no database call.
            if(result is List<*>
                && result.isNotEmpty()
                && result[0] is String) {
                val list = ArrayList<String>()
                result.forEach {
                    list.add(it.toString())
                }
                db.addBlockedIds(list, user!!.objectId)
            }
        }
    })
}

fun unblockUser(unblockUserId: String?, context: Activity, cb: CustomCallback?) {
    runInBackground {
        doUnblockUser(unblockUserId, context, cb)
    }
}

private fun doUnblockUser(unblockUserId: String?, context: Activity, cb: CustomCallback?) {
    // Only null is rejected here, unlike the block path, which also refuses empty ids and "none".
    if(unblockUserId == null) return

    val params = mapOf(
        "blockedId" to unblockUserId,
        "v" to Utils.getAppVersionCode(context).toString(),
        "androidFlavor" to Utils.getAppName())

    ParseCloud.callFunctionInBackground<Any>("UnblockPrivate", params) { result, e ->
        if (e == null) {
            cb?.onProgress("")
        } else {
            Utils.handleParseError(e, context)
        }

        // This sits inside the callback, so the local unblock waits for the server reply but runs
        // on error too; on error cb hears nothing.
        val user = Utils.getCurrentUser()
        if (user != null) {
            DBHelper.getInstance(context).unblockUser(unblockUserId, user.objectId)
        }
    }
}

fun clearLocalBlock(unblockUserId: String?, context: Activity, cb: CustomCallback?) {
    runInBackground {
        doClearLocalBlock(unblockUserId, context)
    }
}

private fun doClearLocalBlock(unblockUserId: String?, context: Activity)
{
    // Same checks as the block path, but an invalid id returns silently; a valid one only changes
    // the local database via unblockUserBy.
    if(unblockUserId.isNullOrEmpty() || unblockUserId == "none")
    {
        return
    }

    val user = Utils.getCurrentUser()
    if(user != null) {
        DBHelper.getInstance(context).unblockUserBy(unblockUserId, user.objectId)
    }
}
