package chat.anti.conversation

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * These are private constants read only through the getters: 400 ms and 5 s.
 */
private val shortDuration: Duration = 0.4.seconds
private val longDuration: Duration = 5.seconds

fun getLongDuration() = longDuration

fun getShortDuration() = shortDuration
