/*
 * Asks a Parse cloud function for a dialogue's active users, converting each returned map into an
 * SProfile and skipping non-map entries.
 */
package chat.anti.usecases.dialogue

import chat.anti.helpers.Utils
import chat.anti.objects.SProfile
import com.parse.ParseCloud

class GetOnlineUsersUseCase {

    fun getOnlineUsers(dialogue: String?): List<SProfile>? {
        if (dialogue == null) return emptyList()

        return try {
            // The cloud function answers with a list of profile maps
            (ParseCloud.callFunction<List<*>?>("getActiveUsers", mapOf("dialogue" to dialogue))
                    ?: return emptyList())
                    .filterIsInstance<Map<String, Any>>()
                    .map { Utils.parseProfile(it)!! }

        } catch (e: Throwable) {
            // Any thrown error, including a null profile hitting !!, yields null, not an empty
            // list.
            null
        }
    }

}
