/*
 * Keeps message bus Channel subscriptions in a mutable list in memory, guarded by one Mutex so
 * concurrent coroutines never see a half-updated list. Readers and most writers get back a
 * snapshot copy rather than the live list. subscribeChannels replaces the whole list, while the
 * other writers match entries by channelId.
 */
package chat.anti.messagebus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * In memory impl for storing message bus subscriptions
 */
class InMemorySubscriptionRepositoryImpl : SubscriptionRepository {
    private val mutex = Mutex()
    private val subscriptions = mutableListOf<Channel>()
    override suspend fun fetchSubscriptions(): List<Channel> = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Copying under the lock lets callers iterate after the lock is released while later
            // writes change the list.
            subscriptions.toList()
        }
    }

    override suspend fun subscribeChannels(channels: List<Channel>): List<Channel> =
        mutex.withLock {
            // Replaces rather than merges, so any duplicate ids in channels are stored as given.
            subscriptions.clear()
            subscriptions.addAll(channels)
            subscriptions.toList()
        }

    suspend fun addSubscription(channel: Channel) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // Only the first match's offset is compared: stored (A, 5) plus incoming (A, 5) is
                // a no-op, while incoming (A, 7) removes every A entry and appends (A, 7) at the
                // end.
                val _channel = subscriptions.firstOrNull { it.channelId == channel.channelId }
                if (_channel != null) {
                    if (_channel.offset != channel.offset) {
                        // If another offset arrives we have to delete current first
                        // delete all channels with same id
                        subscriptions.removeAll { isSameChannel(channel, it) }
                        // and add last one
                        subscriptions.add(channel)
                    }
                } else {
                    subscriptions.add(channel)
                }
            }
        }
    }

    override suspend fun unsubscribeChannel(channel: Channel): List<Channel> =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // delete all channels with same id
                subscriptions.removeAll { isSameChannel(channel, it) }
                subscriptions.toList()
            }
        }

    override suspend fun updateOffsets(channel: Channel) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // Every entry with the same id keeps its other fields and takes only the new
                // offset, and the list size never changes.
                subscriptions.forEachIndexed { index, _channel ->
                    if (_channel.channelId == channel.channelId)
                        subscriptions[index] = _channel.copy(offset = channel.offset)
                }
            }
        }
    }

    @Suppress("NOTHING_TO_INLINE")
    private inline fun isSameChannel(channel: Channel, it: Channel) =
        it.channelId == channel.channelId
}
