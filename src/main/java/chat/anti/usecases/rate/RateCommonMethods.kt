/*
 * Rating-eligibility checks on a user wrapper. A user may rate only if they have no current ban
 * and no recorded ban end date, and are not a lapsed VIP. Each decision is logged.
 */
package chat.anti.usecases.rate

import android.util.Log
import chat.anti.objects.LastBanInfo
import chat.anti.objects.wrappers.ParseUserWrapper
import java.util.Date

internal fun ParseUserWrapper.canRate(lastBanInfo: LastBanInfo, now: Date): Boolean {
    val isOrWasBanned = lastBanInfo.isBannedNow || lastBanInfo.lastBanEndDate != null
    val didNotRenew = didNotRenewSuperPowers(now)
    val result = !isOrWasBanned && !didNotRenew
    Log.d("CanRate", """The answer is $result, here is the elements:
                |isOrWasBanned=$isOrWasBanned
                |didNotRenewSuperPowers=$didNotRenew""".trimMargin())
    return result
}

internal fun ParseUserWrapper.didNotRenewSuperPowers(now: Date): Boolean {
    // A null vipExpDate counts as not expired. For example, isVip false with vipExpDate yesterday
    // returns true, while isVip false with no date returns false.
    val isVipExpired = vipExpDate?.let { it < now } ?: false
    return !isVip && isVipExpired
}
