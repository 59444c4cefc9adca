/*
 * Builds a thumbnail bitmap for a media file at a path. It first tries the file's embedded picture
 * and decodes it through Resizer, which checks for cancellation and downsamples it toward the
 * requested size. Otherwise it takes a video frame near the midpoint with MediaMetadataRetriever.
 * Runtime failures inside the retriever block are rethrown as IOException.
 */
package chat.anti.helpers;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.media.MediaMetadataRetriever;
import android.os.CancellationSignal;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;

public class VideoUtils {

    /**
     * Cancellation is checked once before any file access. The same signal is checked again when
     * an embedded picture's header is decoded, but never during frame extraction.
     */
    public static Bitmap createVideoThumbnail(String path, Size size,
                                              @Nullable CancellationSignal signal) throws IOException {
        if (signal != null) {
            signal.throwIfCanceled();
        }
        final File source = new File(path);
        // Resizer keeps the decoded picture small enough for available memory.
        ImageDecoder.OnHeaderDecodedListener listener = new Resizer(size, signal);

        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(source.getPath());
            // Use the embedded picture if there is one.
            byte[] picture = retriever.getEmbeddedPicture();
            if (picture != null) {
                return ImageDecoder.decodeBitmap(
                        ImageDecoder.createSource(ByteBuffer.wrap(picture)), listener);
            }

            MediaMetadataRetriever.BitmapParams params = new MediaMetadataRetriever.BitmapParams();
            params.setPreferredConfig(Bitmap.Config.ARGB_8888);

            final int originWidth = Integer.parseInt(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            final int originHeight = Integer.parseInt(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            final long durationInMs = Long.parseLong(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // For a 10,000 ms video this gives 10,000,000 / 2 = 5,000,000 µs. OPTION_CLOSEST_SYNC
            // takes the nearest sync frame rather than the exact time.
            final long frameAt = durationInMs * 1_000 / 2; // Half of total duration in microseconds
            // The unscaled frame is used only when the requested size exceeds the source in both
            // dimensions. A 1920x1080 video requested at 256x256 therefore takes the scaled path.
            if (size.getWidth() > originWidth && size.getHeight() > originHeight) {
                return Objects.requireNonNull(retriever.getFrameAtTime(frameAt,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC, params));
            }
            return Objects.requireNonNull(retriever.getScaledFrameAtTime(frameAt,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    size.getWidth(), size.getHeight(), params));
        } catch (RuntimeException e) {
            // Absent metadata makes the parse calls throw, and a null frame fails requireNonNull.
            // Both are rethrown here as IOException.
            throw new IOException("Failed to create thumbnail", e);
        }
    }

    @RequiresApi
    private static class Resizer implements ImageDecoder.OnHeaderDecodedListener {
        private final Size size;
        private final CancellationSignal signal;

        public Resizer(Size size, CancellationSignal signal) {
            this.size = size;
            this.signal = signal;
        }

        @Override
        public void onHeaderDecoded(@NonNull ImageDecoder decoder, @NonNull ImageDecoder.ImageInfo info,
                                    @NonNull ImageDecoder.Source src) {
            if (signal != null) {
                signal.throwIfCanceled();
            }

            // Downsample by the larger of the width and height ratios.
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            // These are integer divisions. A 4000x3000 picture requested at 512x512 gives 7 and 5,
            // so the sample size is 7. Results of 0 or 1 leave the decoded size unchanged.
            int widthSample = info.getSize().getWidth() / size.getWidth();
            int heightSample = info.getSize().getHeight() / size.getHeight();
            int sample = Math.max(widthSample, heightSample);
            if (sample > 1) {
                decoder.setTargetSampleSize(sample);
            }
        }
    }
}
