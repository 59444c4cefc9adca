/*
 * compress runs transcode in a coroutine on the IO dispatcher and switches to the main dispatcher
 * for every callback. transcode reads the source with two MediaExtractors, one for the picture and
 * one for the sound. Decoded frames are drawn onto the encoder's input Surface, and the encoder's
 * H.264 output goes to a MediaMuxer that writes an MPEG-4 file. The muxer starts once the encoder
 * reports its output format, and the sound is copied sample by sample after the picture is
 * finished. The finally block releases every codec, the surface, both extractors and the muxer,
 * whether transcoding succeeds or fails.
 */
package chat.anti.helpers.video

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.view.Surface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.nio.ByteBuffer

/**
 * Re-encodes a video's picture as H.264 at a lower bit rate (same frame size) and copies its
 * sound as it is. Progress goes to onProgress(null, percent, elapsed ms) and the finished file to
 * onProgress(dst, 100, elapsed ms); a failure goes to onError. Both run on the main thread.
 */
object VideoCompressorWrapper {

    /**
     * Time each dequeue call waits for a buffer, in microseconds (10 ms).
     */
    private const val TIMEOUT_US = 10_000L

    @JvmStatic
    fun compress(
        context: Context,
        src: String,
        dst: String,
        info: VideoInfo,
        scope: CoroutineScope,
        onProgress: (String?, Float, Long) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // Elapsed times are counted from this call, so they include any wait for the IO
        // dispatcher.
        val start = System.currentTimeMillis()
        scope.launch(Dispatchers.IO) {
            try {
                // Each percent value is posted as its own main-thread coroutine and not awaited,
                // so the UI does not hold back the transcoding loop.
                transcode(src, dst, info) { percent ->
                    scope.launch(Dispatchers.Main) {
                        onProgress(null, percent, System.currentTimeMillis() - start)
                    }
                }
                // Reached only when transcode returns normally; the 100 is sent here because
                // transcode caps its own values at 99.
                withContext(Dispatchers.Main) { onProgress(dst, 100f, System.currentTimeMillis() - start) }
            } catch (e: Throwable) {
                // Catches any Throwable from opening or transcoding, for example the
                // IllegalArgumentException for a file with no video track.
                withContext(Dispatchers.Main) { onError(e) }
            }
        }
    }

    private fun transcode(src: String, dst: String, info: VideoInfo, progress: (Float) -> Unit) {
        val videoIn = MediaExtractor().apply { setDataSource(src) }
        // A separate extractor keeps the audio read position apart from the video one, so the
        // audio can be copied from its start after the video loop.
        val audioIn = MediaExtractor().apply { setDataSource(src) }
        val muxer = MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        var decoder: MediaCodec? = null
        var encoder: MediaCodec? = null
        var surface: Surface? = null
        try {
            val videoTrack = findTrack(videoIn, "video/") ?: throw IllegalArgumentException("no video track")
            val audioTrack = findTrack(audioIn, "audio/")
            val inFormat = videoIn.getTrackFormat(videoTrack)
            videoIn.selectTrack(videoTrack)
            // The muxer must receive its orientation hint before muxer.start, so the source
            // rotation is carried over here.
            inFormat.takeIf { it.containsKey(MediaFormat.KEY_ROTATION) }
                ?.let { muxer.setOrientationHint(it.getInteger(MediaFormat.KEY_ROTATION)) }

            val width = inFormat.getInteger(MediaFormat.KEY_WIDTH)
            val height = inFormat.getInteger(MediaFormat.KEY_HEIGHT)
            val outFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                // Bit rate is the default VideoLimits maxBitrate of 2,000,000 bit/s; 30 fps and a
                // key frame every 2 seconds are fixed whatever the source uses.
                setInteger(MediaFormat.KEY_BIT_RATE, VideoLimits().maxBitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, 30)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
            }
            // MediaCodec requires the input surface to be created after configure and before
            // start; the decoder is configured afterwards because it renders into that surface.
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
                configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            }
            surface = encoder.createInputSurface()
            encoder.start()
            decoder = MediaCodec.createDecoderByType(inFormat.getString(MediaFormat.KEY_MIME)!!).apply {
                configure(inFormat, surface, null, 0)
                start()
            }

            var audioOut = -1
            var videoOut = -1
            var inputDone = false
            var decodeDone = false
            var encodeDone = false
            val bufferInfo = MediaCodec.BufferInfo()
            // The duration is in microseconds to match presentation times; 0 means an unreadable
            // video and turns off progress reporting below.
            val durationUs = info.durationMs * 1000
            // Each pass feeds at most one sample, drains at most one decoded frame and one encoded
            // buffer; only the encoder's end-of-stream buffer ends the loop.
            while (!encodeDone) {
                if (!inputDone) {
                    val index = decoder.dequeueInputBuffer(TIMEOUT_US)
                    if (index >= 0) {
                        val size = videoIn.readSampleData(decoder.getInputBuffer(index)!!, 0)
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            decoder.queueInputBuffer(index, 0, size, videoIn.sampleTime, 0)
                            videoIn.advance()
                        }
                    }
                }
                if (!decodeDone) {
                    val index = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
                    if (index >= 0) {
                        // Rendering sends the frame to the encoder's surface; empty buffers are
                        // dropped without rendering.
                        decoder.releaseOutputBuffer(index, bufferInfo.size > 0)
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            // Surface input has no buffer that can carry the end-of-stream flag,
                            // so the encoder is told with signalEndOfInputStream.
                            encoder.signalEndOfInputStream()
                            decodeDone = true
                        }
                    }
                }
                val index = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
                // Both tracks are added here because MediaMuxer accepts no track after start, and
                // start needs the encoder's actual output format.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    videoOut = muxer.addTrack(encoder.outputFormat)
                    if (audioTrack != null) {
                        audioOut = muxer.addTrack(audioIn.getTrackFormat(audioTrack))
                    }
                    muxer.start()
                } else if (index >= 0) {
                    val data = encoder.getOutputBuffer(index)!!
                    val isConfig = bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    // Codec config buffers are not written as samples; the videoOut >= 0 check
                    // skips anything that comes before the muxer has started.
                    if (bufferInfo.size > 0 && !isConfig && videoOut >= 0) {
                        muxer.writeSampleData(videoOut, data, bufferInfo)
                        if (durationUs > 0) {
                            // Encoded time over the duration, capped at 99. For an 8,000 ms video,
                            // a frame at 2,000,000 µs gives 25.
                            progress(minOf(99f, bufferInfo.presentationTimeUs * 100f / durationUs))
                        }
                    }
                    encoder.releaseOutputBuffer(index, false)
                    encodeDone = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                }
            }
            if (audioTrack != null && audioOut >= 0) {
                copyTrack(audioIn, audioTrack, muxer, audioOut)
            }
            muxer.stop()
        } finally {
            decoder?.release()
            encoder?.release()
            surface?.release()
            videoIn.release()
            audioIn.release()
            muxer.release()
        }
    }

    private fun findTrack(extractor: MediaExtractor, prefix: String): Int? =
        (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(prefix) == true
        }

    private fun copyTrack(extractor: MediaExtractor, track: Int, muxer: MediaMuxer, out: Int) {
        extractor.selectTrack(track)
        // A single 1,048,576-byte buffer is reused, and each sample is written before the next
        // read overwrites it.
        val buffer = ByteBuffer.allocate(1 shl 20)
        val info = MediaCodec.BufferInfo()
        while (true) {
            // A negative size means no samples remain.
            info.size = extractor.readSampleData(buffer, 0)
            if (info.size < 0) break
            info.offset = 0
            info.presentationTimeUs = extractor.sampleTime
            info.flags = extractor.sampleFlags
            muxer.writeSampleData(out, buffer, info)
            extractor.advance()
        }
    }
}
