/*
 * The manager gets an in-memory repository and a sender lambda that appends each (subscribe,
 * unsubscribe) channel pair to sent. Assertions read sent.last(), the most recent request.
 */
package chat.anti.messagebus

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class MessageBusSubscriptionManagerTest {
    private val sent = mutableListOf<Pair<List<Channel>, List<Channel>>>()
    private val manager = MessageBusSubscriptionManager(InMemorySubscriptionRepositoryImpl()) { subscribe, unsubscribe ->
        sent += subscribe to unsubscribe
    }

    @Test
    fun confirmedChannelIsResubscribedFromItsLastOffset() = runBlocking {
        manager.subscribe("pvt")
        assertEquals(listOf(Channel("pvt", "")) to emptyList<Channel>(), sent.last())
        // The result confirms "pvt". storeChannel then sets its offset to "42", and resubscribe
        // sends it with that offset.
        manager.onSubscriptionResult(MessageBusResponse.SubscriptionResult(listOf(Channel("pvt", ""))))
        manager.storeChannel("pvt", "42")
        manager.resubscribe()
        assertEquals(listOf(Channel("pvt", "42")) to emptyList<Channel>(), sent.last())
    }

    @Test
    fun unsubscribeSendsTheOtherChannelsAndThePendingRemoval() = runBlocking {
        // Confirms "a" at offset 1 and "b" at offset 2. Unsubscribing "a" sends "b" to keep and
        // "a", offset included, to drop.
        manager.onSubscriptionResult(MessageBusResponse.SubscriptionResult(listOf(Channel("a", "1"), Channel("b", "2"))))
        manager.unsubscribe("a")
        assertEquals(listOf(Channel("b", "2")) to listOf(Channel("a", "1")), sent.last())
    }
}
