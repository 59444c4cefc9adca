/*
 * Per-dialogue in-memory cache of moderator profiles. getModerators reloads an entry from the
 * getActiveUsers cloud function when it is missing or older than five minutes. Each store keeps
 * only profiles whose position is "moderator", and the cached list is then returned.
 */
package chat.anti.repositories

import chat.anti.helpers.Utils
import chat.anti.objects.SProfile
import com.parse.ParseCloud
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

class DialogueModeratorsInMemoryRepository: DialogueModeratorsRepository {

    private data class RepositoryItem(
        val dialogueId: String,
        val moderators: List<SProfile>,
        val updated: Long,
    )

    private fun store(dialogueId: String, moderators: List<SProfile>) {
        this.cache[dialogueId] = RepositoryItem(
            dialogueId,
            moderators.filter { it.position == "moderator" },
            System.currentTimeMillis(),
        )
    }

    private fun fetchModerators(dialogueId: String?): List<SProfile>? {
        if (dialogueId == null) return emptyList()

        // Any thrown error, including the !! on a null parsed profile, makes the whole result
        // null.
        return try {
            val mods = ParseCloud.callFunction<List<*>?>("getActiveUsers", mapOf("dialogue" to dialogueId))
            return mods?.mapNotNull {
                when (it) {
                    is Map<*, *> -> Utils.parseProfile(it)!!
                    else -> null
                }
            }?: emptyList()
        } catch (_: Throwable) {
            null
        }
    }

    private val cache: MutableMap<String, RepositoryItem> = ConcurrentHashMap()

    private fun isExpired(item: RepositoryItem): Boolean {
        // The comparison is strictly greater: an entry stored at 0 ms is still fresh at 300000 ms
        // and expires at 300001 ms.
        return System.currentTimeMillis() - item.updated > (CACHE_TTL.inWholeMilliseconds)
    }

    override fun getModerators(dialogueId: String): List<SProfile> {
        val existing = cache[dialogueId]
        if (existing == null || isExpired(existing)) {
            val mods = fetchModerators(dialogueId)
            // A failed fetch is stored as an empty list with a fresh time, so it is not retried
            // for five minutes.
            this.store(dialogueId, mods ?: emptyList())
        }

        return cache[dialogueId]?.moderators ?: emptyList()
    }

    companion object {
        private val CACHE_TTL: Duration = 5.minutes
    }
}
