/*
 * Steps the shadow clock between calls to DelayCalculator.calculateDelay and checks each reconnect
 * delay: 1000 ms first, 3000 ms after 1.5 s, 5000 ms after 5 s, then 1000 ms after gaps of 2.5 s,
 * 20 s and 0.5 s. instrumentedPackages makes that package's clock reads see the shadow clock.
 */
package chat.anti.messagebus

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["chat.anti.messagebus"])
class DelayCalculatorTest {

    /**
     * Moves the shadow clock forward by the given milliseconds, then asks for the next delay.
     */
    private fun after(millis: Long): Long {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis))
        return DelayCalculator.calculateDelay()
    }

    @Test
    fun reconnectDelayGrowsWithHowSoonTheNextCallComes() {
        assertEquals(1000L, DelayCalculator.calculateDelay())
        assertEquals(3000L, after(1500))
        assertEquals(5000L, after(5000))
        assertEquals(1000L, after(2500))
        assertEquals(1000L, after(20000))
        assertEquals(1000L, after(500))
    }
}
