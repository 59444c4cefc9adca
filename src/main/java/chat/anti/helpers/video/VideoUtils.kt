package chat.anti.helpers.video

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

/**
 * Reads duration, size (as displayed, rotation applied) and bit rate; an unreadable video gives
 * all zeros.
 */
fun getVideoInfo(context: Context, uri: Uri): VideoInfo {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(context, uri)
        fun read(key: Int) = retriever.extractMetadata(key)?.toLongOrNull() ?: 0L
        val rotation = read(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
        val width = read(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
        val height = read(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
        val rotated = rotation == 90L || rotation == 270L
        VideoInfo(
            durationMs = read(MediaMetadataRetriever.METADATA_KEY_DURATION),
            width = if (rotated) height else width,
            height = if (rotated) width else height,
            bitrate = read(MediaMetadataRetriever.METADATA_KEY_BITRATE).toInt()
        )
    } catch (e: Exception) {
        e.printStackTrace()
        VideoInfo(0L, 0, 0, 0)
    } finally {
        retriever.release()
    }
}

/**
 * A video needs compressing when its longer side or its bit rate is above the limits.
 */
fun needsCompression(info: VideoInfo, limits: VideoLimits): Boolean =
    maxOf(info.width, info.height) > limits.maxSide || info.bitrate > limits.maxBitrate
