/*
 * Stores an immutable ban snapshot: whether a ban is active now, an optional end date and the
 * update time. @JvmField exposes the three values as plain Java fields. equals, hashCode and
 * toString use all three fields.
 */
package chat.anti.objects

import java.util.Date

class LastBanInfo(
    @JvmField val isBannedNow: Boolean,
    @JvmField val lastBanEndDate: Date?,
    @JvmField val updatedAt: Date
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LastBanInfo) return false

        if (isBannedNow != other.isBannedNow) return false
        // Date equality compares millisecond times, and two null end dates count as equal.
        if (lastBanEndDate != other.lastBanEndDate) return false
        if (updatedAt != other.updatedAt) return false

        return true
    }

    override fun hashCode(): Int {
        var result = isBannedNow.hashCode()
        // A null end date contributes 0, which keeps the hash consistent with equals.
        result = 31 * result + (lastBanEndDate?.hashCode() ?: 0)
        result = 31 * result + updatedAt.hashCode()
        return result
    }

    override fun toString(): String {
        return "LastBanInfo(isBannedNow=$isBannedNow, lastBanEndDate=$lastBanEndDate, updatedAt=$updatedAt)"
    }
}
