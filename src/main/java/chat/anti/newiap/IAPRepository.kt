/*
 * Loads the in-app purchase catalogue from a Parse cloud function and keeps it in a process-wide
 * in-memory field, backed by the disk store IAPCache. Callers either suspend on
 * getFromCacheOrDownload or pass a callback to get or getFromCache; these run on a shared IO scope
 * and deliver results on the main thread. Reads try memory first, then disk, then the server. Only
 * get writes a server reply to both disk and memory. Every server failure becomes null, so callers
 * see a missing result rather than an exception.
 */
package chat.anti.newiap

import android.content.Context
import chat.anti.helpers.AccessoriesCoordStorageManager
import chat.anti.helpers.Utils
import com.parse.ParseCloud
import com.parse.ParseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.HashMap
import java.util.Locale

class IAPRepository {
    companion object {
        private var cachedIapResponse: IAPResponse? = null
        /**
         * SupervisorJob keeps one failed launch from cancelling the scope and every later launch.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        private fun updateAccessoriesDb(context: Context, dbVersion: Int) {
            AccessoriesCoordStorageManager(context).checkForUpdates(dbVersion)
        }

        suspend fun getFromServer(context: Context): HashMap<String, Any>? {
            return withContext(Dispatchers.IO) {
                try {
                    // Sends the device language and the app version code with the request; any
                    // error, including a network failure, turns into a null result.
                    val hash = ParseCloud.callFunction<HashMap<String, Any>>(
                        "v1:iap.all", hashMapOf(
                            "lang" to Locale.getDefault().language,
                            "v" to Utils.getAppVersionCode(context).toString()
                        )
                    )
                    hash
                } catch (e: Throwable) {
                    null
                }
            }
        }

        suspend fun getFromCacheOrDownload(context: Context): IAPResponse? {
            return withContext(Dispatchers.IO) {
                cachedIapResponse?.let { return@withContext it }
                val cache = IAPCache(context)
                val cached = cache.getResponse()
                // A disk hit also fills the memory field, so later calls in this process skip the
                // disk read.
                if (cached != null) {
                    cachedIapResponse = IAPResponse.fromHashmap(cached)
                    return@withContext IAPResponse.fromHashmap(cached)
                }

                // Not cached anywhere: download, without storing the result
                val res = getFromServer(context)
                if (res != null) {
                    return@withContext IAPResponse.fromHashmap(res)
                }
                null
            }
        }

        fun get(context: Context, cb: ((IAPResponse) -> Unit)?) {
            val currentUser = ParseUser.getCurrentUser()
            // Without an authenticated user no request is made and cb is never called.
            if (currentUser == null || !currentUser.isAuthenticated) return

            scope.launch {
                try {
                    // A null server reply ends the job silently, with no callback and both caches
                    // left unchanged.
                    val hash = getFromServer(context) ?: return@launch
                    // Disk is written before memory, so both hold the same reply by the time cb
                    // runs.
                    IAPCache(context).putResponse(hash)
                    cachedIapResponse = IAPResponse.fromHashmap(hash)
                    cachedIapResponse?.let {
                        withContext(Dispatchers.Main) {
                            cb?.invoke(it)
                        }
                    }
                } catch (_: Exception) {
                    // On failure fall back to the in-memory response, if any
                    withContext(Dispatchers.Main) {
                        // If memory is still empty, the callback is skipped.
                        cb?.invoke(cachedIapResponse ?: return@withContext)
                    }
                }
            }
        }

        fun getFromCache(context: Context, cb: (IAPResponse) -> Unit) {
            scope.launch {
                cachedIapResponse?.let {
                    withContext(Dispatchers.Main) {
                        cb.invoke(it)
                    }
                    return@launch
                }
                val cache = IAPCache(context)
                val cached = cache.getResponse()
                // When disk is empty too, this falls back to get, which starts its own fetch and
                // calls cb only if a user is signed in and the server answers.
                if (cached != null) {
                    cachedIapResponse = IAPResponse.fromHashmap(cached)
                    withContext(Dispatchers.Main) {
                        cb.invoke(IAPResponse.fromHashmap(cached))
                    }
                } else {
                    get(context, cb)
                }
            }
        }
    }
}
