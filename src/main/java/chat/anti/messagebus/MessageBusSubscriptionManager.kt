/*
 * Tracks channels the client has asked to join or leave in two in-memory sets and merges them with
 * the repository's stored subscriptions. It then hands the merged lists to the injected
 * triggerSubscriptionUpdate callback. subscribe and unsubscribe move a channel between the sets
 * before triggering an update. onSubscriptionResult clears entries the server result settles and
 * persists the returned channels, while resubscribe replays the stored channels plus the pending
 * ones. The sets are plain mutable sets with no locking.
 */
package chat.anti.messagebus

/**
 * Manages subscription state: tracks subscribed/unsubscribed channels,
 * processes subscription results from the server, and drives
 * resubscribe/subscribe/unsubscribe operations.
 */
class MessageBusSubscriptionManager(
    private val subscriptionRepository: SubscriptionRepository,
    private val triggerSubscriptionUpdate: (subscribed: List<Channel>, unsubscribed: List<Channel>) -> Unit,
) {
    private val subscribedChannels = mutableSetOf<Channel>()
    private val unsubscribedChannels = mutableSetOf<Channel>()

    private fun isChannelInList(channels: List<String>, it: Channel): Boolean =
        channels.contains(it.channelId)

    private fun isChannelNotInList(channels: List<String>, it: Channel): Boolean =
        !channels.contains(it.channelId)

    suspend fun onSubscriptionResult(subscriptionResult: MessageBusResponse.SubscriptionResult) {
        val channels = subscriptionResult.channels.map { it.channelId }
        // A pending subscription is dropped once the server result lists it, and a pending
        // unsubscription once the result no longer lists it. For example, a result of [a] clears a
        // pending subscribe of a and a pending unsubscribe of b.
        subscribedChannels.removeIf { isChannelInList(channels, it) }
        unsubscribedChannels.removeIf { isChannelNotInList(channels, it) }
        subscriptionRepository.subscribeChannels(subscriptionResult.channels)
    }

    suspend fun resubscribe() {
        val channels = subscriptionRepository.fetchSubscriptions().toMutableList()
        channels.addAll(subscribedChannels)
        triggerSubscriptionUpdate(channels, emptyList())
    }

    suspend fun subscribe(channelId: String) {
        // The stored Channel is reused when the id is known so its name is kept; otherwise a
        // Channel with an empty name stands in.
        val channel = subscriptionRepository.fetchSubscriptions().firstOrNull {
            it.channelId == channelId
        } ?: Channel(channelId, "")
        subscribedChannels.add(channel)
        // Removing by id from the opposite set keeps one id from being pending both ways.
        unsubscribedChannels.removeIf { it.channelId == channelId }

        // fetch a fresh copy of the subscribed channels
        val puppiesChannels = subscriptionRepository.fetchSubscriptions().toMutableList()
        /**
         * Add all subscribedChannels so that the update covers the complete set of channels.
         * The list may contain duplicate entries.
         */
        puppiesChannels.addAll(subscribedChannels)
        triggerSubscriptionUpdate(puppiesChannels, emptyList())
    }

    suspend fun unsubscribe(channelId: String) {
        val channel = subscriptionRepository.fetchSubscriptions().firstOrNull {
            it.channelId == channelId
        } ?: Channel(channelId, "")
        unsubscribedChannels.add(channel)
        subscribedChannels.removeIf { it.channelId == channelId }
        // This is the stored list minus this id, while the second argument carries every pending
        // unsubscription, not only this one.
        val puppiesChannels = subscriptionRepository.fetchSubscriptions().filter {
            it.channelId != channelId
        }
        triggerSubscriptionUpdate(puppiesChannels, unsubscribedChannels.toList())
    }

    /**
     * This goes through updateOffsets, not subscribeChannels, and does not touch either pending
     * set.
     */
    suspend fun storeChannel(channelId: String, name: String) {
        subscriptionRepository.updateOffsets(
            Channel(channelId, name)
        )
    }
}
