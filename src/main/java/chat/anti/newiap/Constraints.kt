/*
 * Immutable data holder of availability flags, optional totals and an optional DateInterval; only
 * available is non-null.
 */
package chat.anti.newiap

data class Constraints(
    val available: Boolean,
    val alwaysVisible: Boolean?,
    val requireSP: Boolean?,
    val maxTotal: Int?,
    val currentTotal: Int?,
    val periods: DateInterval?
)
