/*
 * Gathers delivery statistics off the calling thread. Each recorded JSON item that has a readable
 * objectId becomes a StatItem in a shared list, and a per-transport counter goes up. Every change
 * to the list or the counters runs in a coroutine on Dispatchers.Default under one mutex.
 * drainStatItems returns the queued items and empties the list.
 */
package chat.anti.messagebus

import com.google.gson.JsonObject

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object MessageBusStatHelper {
    var pubNubCount = 0
        private set
    var messageBusCount = 0
        private set

    private val mutex: Mutex = Mutex()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later recordings still
     * run.
     */
    private val supervisorJob: CompletableJob = SupervisorJob()
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + supervisorJob)

    private val statItems = mutableListOf<StatItem>()

    @JvmStatic
    fun recordStatItem(
        itemType: String?,
        jsonObject: JsonObject,
        transport: StatItem.Transport,
    ) = scope.launch {
        // Items without a string objectId, or with a null itemType, record nothing.
        val objectId = getObjectId(jsonObject) ?: return@launch

        itemType?.let { itemTypeString ->
            StatItem(
                channelId = itemTypeString,
                messageId = objectId,
                timestamp = System.currentTimeMillis(),
                transport = transport,
            ).let {
                // Each call launches its own coroutine, so the item and the counter are updated
                // separately, in no fixed order.
                putStatItem(it)
                putLocalStatItem(transport)
            }
        }
    }

    @JvmStatic
    fun getObjectId(jsonObject: JsonObject): String? {
        // A missing key makes get return null, so asString throws and the result becomes null.
        return try {
            jsonObject
                .get("objectId")
                .asString
        } catch (exception: Exception) {
            null
        }
    }

    // Counts received items per transport
    @JvmStatic
    private fun putLocalStatItem(transport: StatItem.Transport) = scope.launch {
        mutex.withLock {
            when (transport) {
                StatItem.Transport.PubNub -> pubNubCount++
                StatItem.Transport.MessageBus -> messageBusCount++
            }
        }
    }

    @JvmStatic
    fun putStatItem(statItem: StatItem) = scope.launch {
        mutex.withLock {
            statItems += statItem
        }
    }

    suspend fun drainStatItems(): List<StatItem> = mutex.withLock {
        // Copying and clearing under the lock means items added meanwhile wait for the next drain.
        val responses = statItems.toList()
        statItems.clear()
        responses
    }
}
