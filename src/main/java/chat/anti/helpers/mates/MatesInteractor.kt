/*
 * Wraps the Parse cloud functions for the mate list and the mate actions, sending a version string
 * with every call. fetchMates is the only writer of the two caches. getMates serves the cached
 * list when there is one and fetches otherwise. accept, reject and request each trigger a refetch
 * when they succeed. isPaired is the one synchronous call and blocks its thread.
 */
package chat.anti.helpers.mates

import chat.anti.helpers.getDottedVersion

import com.parse.ParseCloud
import com.parse.ParseException

object MatesInteractor {

    /**
     * Neither cache is ever cleared, so getMates keeps serving the loaded list until fetchMates
     * runs again.
     */
    private var cachedResponse: MateResponse? = null
    private var cachedMates: List<ProfileBasic>? = null

    /**
     * A fresh map is built for each call, so the userId added by one call never carries over into
     * another.
     */
    private fun baseParams(): MutableMap<String, Any?> =
        mutableMapOf("version" to "android/antiland/${getDottedVersion()}")

    /**
     * completion runs only after the action succeeds and the list refetch has finished. If the
     * action fails it is not called.
     */
    private fun callMateAction(fn: String, userId: String, completion: () -> Unit) {
        val callbackWrapper = invokeCallback(completion)
        ParseCloud.callFunctionInBackground(fn, baseParams().apply { put("userId", userId) }) { _: Boolean?, error: ParseException? ->
            // The mate list is refreshed only when the action succeeded
            if (error == null) fetchMates(callbackWrapper)
        }
    }

    /**
     * Adapts a no-argument completion to fetchMates' callback shape and drops the results, so
     * completion runs whether the refetch succeeded or failed.
     */
    private fun invokeCallback(completion: () -> Unit): (MateResponse?, List<ProfileBasic>?) -> Unit =
        { _, _ -> completion() }

    fun acceptMate(userId: String, completion: (() -> Unit)?) =
        callMateAction("v2:contact.mate.accept", userId, { completion?.invoke() })

    fun rejectMate(userId: String, completion: (() -> Unit)?) =
        callMateAction("v2:contact.mate.reject", userId, { completion?.invoke() })

    fun requestMate(userId: String, completion: (() -> Unit)?) =
        callMateAction("v2:contact.mate.request", userId, { completion?.invoke() })

    fun getMates(completion: (mates: List<ProfileBasic>?) -> Unit) {
        cachedMates?.let(completion) ?: run {
            fetchMates { _, mates -> completion(mates) }
        }
    }

    /**
     * Blocks until the server replies, so it must not run on the main thread. Only the exact reply
     * "paired" counts; a ParseException is logged and treated as not paired.
     */
    fun isPaired(companionUserId: String): Boolean {
        val params = baseParams().apply { put("userId", companionUserId) }
        return try {
            val result = ParseCloud.callFunction<String>("v2:contact.mate.isPaired", params)
            result == "paired"
        } catch (e: ParseException) {
            e.printStackTrace()
            false
        }
    }

    fun fetchMates(completion: ((mateResponse: MateResponse?, mates: List<ProfileBasic>?) -> Unit)?) {
        ParseCloud.callFunctionInBackground(
            "v2:contact.mate.list",
            baseParams()
        ) { result: Any?, error: ParseException? ->
            error?.let {
                completion?.invoke(null, null)
                return@callFunctionInBackground
            }
            val response = MateResponse.fromObject(result!!)
            cachedResponse = response

            response?.let {
                cachedMates = mergeLists(it.mates, it.awaiting, it.requested)
            }

            completion?.invoke(cachedResponse, cachedMates)
        }
    }

    /**
     * Null lists are skipped, and order and duplicates are kept. For example, mates [a], awaiting
     * null and requested [b] give [a, b].
     */
    private fun mergeLists(vararg lists: List<ProfileBasic>?): List<ProfileBasic> =
        mutableListOf<ProfileBasic>().apply {
            lists.forEach { list -> list?.let { addAll(it) } }
        }
}
