/*
 * Keeps a user's favourite ids in the local database and, after each add or remove, sends the
 * whole local list to the "backup" cloud function. saveUserFavorites fetches the user's "more"
 * object and merges its online favorites list with the local ones, rewriting the local rows.
 * Merges and backups share one IO coroutine scope, and only the latest backup job is kept: each
 * new sync cancels the previous one.
 */
package chat.anti.repositories.favorites

import android.content.Context
import chat.anti.MainApplication
import chat.anti.helpers.DBHelper
import chat.anti.helpers.Utils
import chat.anti.helpers.retryWithInterval
import com.parse.GetCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class FavoritesRepository(context: Context) {
    private val appContext = context
    private val dbHelper = DBHelper.getInstance(appContext)
    /**
     * SupervisorJob keeps one failed child (such as a backup that throws) from cancelling the
     * scope and later launches.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Holds the most recent backup job so the next sync can cancel it.
     */
    private var syncJob: Job? = null

    fun addFavorite(favouriteId: String?, userId: String?){
        // Null ids return silently, with no database write and no backup.
        if(favouriteId == null || userId == null) return

        dbHelper.addFavourite(favouriteId, userId)
        // The backup carries the full local list, not just this one change.
        syncFavourites(dbHelper, userId)
    }

    fun removeFavorite(favouriteId: String?, userId: String?){
        if(favouriteId == null || userId == null) return

        dbHelper.unfavouriteDialogue(favouriteId, userId)
        syncFavourites(dbHelper, userId)
    }

    fun saveUserFavorites(user: ParseUser?, callback: () -> Unit){
        if(user == null) return

        // Without a "more" object the method returns and the callback is not invoked.
        val moreParseObject = user.getParseObject("more") ?: return

        moreParseObject.fetchInBackground(object : GetCallback<ParseObject>{
            override fun done(obj: ParseObject?, err: ParseException?) {
                onFavoritesFetched(callback, user, obj, err)
            }
        })
    }

    private fun onFavoritesFetched(callback: () -> Unit, user: ParseUser, obj: ParseObject?, err: ParseException?) {
        // On a fetch error the callback is not invoked either.
        if (err != null) return

        val onlineFavorites = obj!!.getList<String>("favorites") ?: return

        scope.launch {
            val localFavorites = dbHelper.getFavouriteIds(user.objectId)
            // Local rows are cleared first and then rewritten from the merged set.
            dbHelper.unfavouriteAll(user.objectId)
            // Union drops duplicates and keeps online order, followed by local-only ids; for
            // example online [a, b] and local [b, c] give [a, b, c].
            val mergedFavorites = onlineFavorites.union(localFavorites)

            mergedFavorites.forEach { favoriteId ->
                dbHelper.addFavourite(favoriteId, user.objectId)
            }
        }

        // Runs right away on the callback's thread, before the launched merge has finished.
        callback()
    }

    private fun syncFavourites(
        dbHelper: DBHelper,
        userId: String
    ) {
        // The list is read on the calling thread, and that snapshot is what gets sent. When it is
        // empty, no backup is made.
        val currentFavorites = dbHelper.getFavouriteIds(userId)
        if (currentFavorites.isEmpty()) {
            return
        }

        // Cancelling first means a retry still pending for an older snapshot will not overwrite
        // this newer one.
        syncJob?.cancel()
        syncJob = retryWithInterval(3, 5000L, scope) {
            ParseCloud.callFunction<Any>(
                "backup",
                mapOf(
                    "favorites" to currentFavorites,
                    "v" to 21080029,
                    "androidFlavor" to Utils.getAppName()
                )
            )
        }
    }

    companion object {
        /**
         * Created once, on the first getInstance call, with the application context; Kotlin's
         * default lazy is synchronized across threads.
         */
        private val INSTANCE: Lazy<FavoritesRepository> = lazy {
            val appContext: Context = MainApplication.getAppContext()

            return@lazy FavoritesRepository(appContext)
        }
        @JvmStatic
        fun getInstance() = INSTANCE.value
    }
}
