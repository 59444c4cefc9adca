/*
 * Immutable holder of four Date bounds, any of which may be null.
 */
package chat.anti.newiap

import java.util.Date

data class DateInterval(
    val since: Date?,
    val till: Date?,
    val sinceAnnouncement: Date?,
    val tillAnnouncement: Date?
)
