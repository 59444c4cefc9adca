/*
 * Checks that recordStatItem keeps the channel, message objectId and transport for a message with
 * an objectId, and keeps nothing when the message lacks one. Each test drains first, so items left
 * by the other test do not count.
 */
package chat.anti.messagebus

import com.google.gson.JsonParser
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class MessageBusStatHelperTest {

    /**
     * Recording can finish after the returned Job joins, so this polls up to 100 times, 20 ms
     * apart (about 2 s), and returns the first non-empty batch.
     */
    private suspend fun drainAfterRecording(): List<StatItem> {
        repeat(100) {
            val items = MessageBusStatHelper.drainStatItems()
            if (items.isNotEmpty()) return items
            delay(20)
        }
        return emptyList()
    }

    @Test
    fun deliveredMessageIsRecordedForItsChannelAndObjectId() = runBlocking {
        MessageBusStatHelper.drainStatItems()
        val message = JsonParser.parseString("{\"objectId\":\"m1\",\"text\":\"hi\"}").asJsonObject
        MessageBusStatHelper.recordStatItem("chan1", message, StatItem.Transport.MessageBus).join()
        val item = drainAfterRecording().single()
        assertEquals("chan1", item.channelId)
        assertEquals("m1", item.messageId)
        assertEquals(StatItem.Transport.MessageBus, item.transport)
    }

    @Test
    fun messageWithoutObjectIdIsNotRecorded() = runBlocking {
        MessageBusStatHelper.drainStatItems()
        val message = JsonParser.parseString("{\"text\":\"hi\"}").asJsonObject
        MessageBusStatHelper.recordStatItem("chan1", message, StatItem.Transport.PubNub).join()
        // Waits 200 ms so that a late record would be there before asserting empty.
        delay(200)
        assertEquals(emptyList<StatItem>(), MessageBusStatHelper.drainStatItems())
    }
}
