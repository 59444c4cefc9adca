package chat.anti.helpers.video

/**
 * How the camera records: the frame width (1920 selects 1080p, anything else 720p) and the
 * longest recording in milliseconds.
 */
data class VideoConfig(
    val width: Int = 1280,
    val durationMs: Long = 60_000L
)
