/*
 * Copies a photo into a mutable bitmap and draws a camera or gallery icon on it, with the icon
 * chosen by source type at construction; the original photo is left unchanged.
 */
package chat.anti.helpers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import chat.anti.MainApplication
import com.antiland.R

class MediaSourceWatermarkSetter(private val photo: Bitmap, sourceType: SourceType) {

    private val watermark: Drawable

    init {
        this.watermark = when (sourceType) {
            SourceType.CAMERA -> loadWatermark(R.drawable.d_camera_24px)
            SourceType.GALLERY -> loadWatermark(R.drawable.d_gallery_24px)
        }
    }

    private fun loadWatermark(id: Int): Drawable {
        return ContextCompat.getDrawable(MainApplication.getAppContext(), id)!!
    }

    fun apply(): Bitmap {
        // Throws if the photo has no config, and the copy is mutable so the canvas can draw on it.
        val bitmapConfig = photo.config!!
        val result = photo.copy(bitmapConfig, true)
        val canvas = Canvas(result)
        // The icon fills a 48x48 square whose corner sits 20 pixels in from the top and left.
        watermark.setBounds(20, 20, 68, 68)
        watermark.draw(canvas)
        return result!!
    }

    enum class SourceType {
        CAMERA, GALLERY
    }
}
