package chat.anti.helpers.video

/**
 * What a video file reports about itself; a duration of 0 means it could not be read.
 */
data class VideoInfo(
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val bitrate: Int
)
