/*
 * Loads a photo from a content URI and, when its EXIF orientation says 90, 180 or 270 degrees,
 * returns a rotated copy so it displays upright.
 */
package chat.anti.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import java.io.IOException

@Throws(IOException::class)
fun loadRotatedBitmap(photoUri: Uri, context: Context): Bitmap {
    var bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, photoUri)

    getExifRotation(context, photoUri)?.let { degrees ->
        bitmap = rotateBitmap(bitmap, degrees)
        Log.d("RotationFixer", "Image was rotated to $degrees degrees")
    } ?: run {
        Log.d("RotationFixer", "No rotation was performed")
    }

    return bitmap
}

/**
 * On Android Q and later EXIF is read through a content stream; before that the URI path is opened
 * as a file. Any other orientation value, including flips, and any read error yield null, so the
 * caller keeps the bitmap as decoded.
 */
private fun getExifRotation(context: Context, uri: Uri): Float? = try {
    val exifInterface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val inputStream = context.contentResolver.openInputStream(uri) ?: return null
        inputStream.use { ExifInterface(it) }
    } else {
        ExifInterface(uri.path ?: return null)
    }

    when (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> null
    }
} catch (e: Exception) {
    Log.e("RotationFixer", e.message ?: "Error on getting angle from exif")
    null
}

/**
 * Rotation swaps the sides for 90 and 270 degrees, so a 4000x3000 bitmap becomes 3000x4000; the
 * last argument enables filtering.
 */
private fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap {
    val matrix = Matrix().apply { postRotate(degrees) }
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}
