/*
 * Decides whether messaging a user is allowed and reports a user's mate state, returning each
 * answer through a callback. checkMutual launches on the main dispatcher and checks in a fixed
 * order: first the local admin check, then the open mode, and only then the server pairing check,
 * which runs off the main thread. getMateState reads the mate list from MatesInteractor, cached or
 * freshly fetched.
 */
package chat.anti.helpers.mates

import chat.anti.helpers.DBHelper

import com.parse.ParseUser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object MatesHelper {

    /**
     * Admins always pass. Otherwise the user needs a known profile with isAdmin exactly 1. A
     * null userId or an unknown profile denies access.
     */
    private fun hasMessagingAccess(dbHelper: DBHelper, userId: String?): Boolean =
        ParseUser.getCurrentUser()?.let { user ->
            if (user.getBoolean("isAdmin")) return true
            // Reached only when the current user is not an admin, because the profile lookup needs
            // an id.
            userId ?: return false
            return dbHelper.getProfile(userId)?.let { it.isAdmin == 1 } ?: false
        } ?: false

    /**
     * isPaired blocks on a network call, so it runs on the IO dispatcher; a null userId answers
     * false without any call.
     */
    private suspend fun isMate(userId: String?): Boolean = withContext(Dispatchers.IO) {
        userId?.let { uId ->
            suspendCancellableCoroutine<Boolean> { it.resume(chat.anti.helpers.mates.MatesInteractor.isPaired(uId)) { } }
        } ?: false
    }

    @JvmStatic
    fun checkMutual(
        mode: Int,
        userId: String?,
        dbHelper: DBHelper,
        completion: (allowed: Boolean) -> Unit
    ) {
        // Main.immediate runs completion on the main thread, and does not dispatch again when
        // already there.
        GlobalScope.launch(Dispatchers.Main.immediate) {
            when {
                hasMessagingAccess(dbHelper, userId) -> completion(true)
                // Mode 0 lets anyone send. Other modes need admin access, the isAdmin rule, or a
                // pairing.
                mode == 0 -> completion(true)
                else -> completion(isMate(userId))
            }
        }
    }

    @JvmStatic
    fun getMateState(
        userId: String?,
        completion: (state: MatePublicState?) -> Unit
    ) {
        // A null userId answers NONE at once without fetching the list.
        userId ?: return completion(MatePublicState.NONE)
        chat.anti.helpers.mates.MatesInteractor.getMates { contacts ->
            contacts?.let {
                // A null contact list means the fetch failed and yields null; a user missing from
                // the list yields NONE.
                val profile = contacts.find { it.id == userId }
                completion(profile?.matePublicState ?: MatePublicState.NONE)
            } ?: completion(null)
        }
    }
}
