/*
 * Checks ParseUserWrapper.canRate against a LastBanInfo and a fixed time. A ban flag or a ban date
 * before now blocks rating, and an expiry date before now blocks only a user who is not VIP.
 */
package chat.anti.usecases.rate

import chat.anti.objects.LastBanInfo
import chat.anti.objects.wrappers.ParseUserWrapper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RateCommonMethodsTest {
    /**
     * past and future sit one millisecond either side of now, so each check falls right at the
     * boundary.
     */
    private val now = Date(1_000_000_000L)
    private val past = Date(now.time - 1)
    private val future = Date(now.time + 1)
    private val clean = LastBanInfo(false, null, now)

    private fun user(isVip: Boolean, vipExpDate: Date?) = ParseUserWrapper("u1", "alice", "", "r:t", isVip, vipExpDate)

    @Test
    fun anyBanNowOrBeforeBlocksRating() {
        assertTrue(user(false, null).canRate(clean, now))
        assertFalse(user(false, null).canRate(LastBanInfo(true, null, now), now))
        assertFalse(user(false, null).canRate(LastBanInfo(false, past, now), now))
    }

    @Test
    fun onlyALapsedNonVipCountsAsNotRenewed() {
        assertFalse(user(false, past).canRate(clean, now))
        assertTrue(user(true, past).canRate(clean, now))
        assertTrue(user(false, future).canRate(clean, now))
    }
}
