package chat.anti.helpers.video

/**
 * Limits for a picked video: the longest one accepted, and the size and bit rate above which it
 * is compressed before sending.
 */
data class VideoLimits(
    val maxDurationMs: Long = 60_000L,
    val maxSide: Int = 1280,
    val maxBitrate: Int = 2_000_000
)
