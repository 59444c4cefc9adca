/*
 * Turns avatar images, raw resources, sticker assets and compressed byte arrays into Bitmaps sized
 * for the screen. Avatar images come from the application's asset repository through
 * loadAvatarBitmap. getAvatarBitmapFromAssets and getAvatarBounds run the same scaleAvatarSide
 * math: the first returns the scaled image, the second only its size. The raw and sticker loaders
 * decode the whole file as ARGB_8888 and multiply each side by screen density and a caller scale.
 * decodeSampledBitmap instead shrinks the image during decoding by probing its bounds first. The
 * avatar, raw and sticker loaders catch failures and return null.
 */
package chat.anti.helpers

import android.content.Context
import android.graphics.Bitmap
import chat.anti.MainApplication
import chat.anti.helpers.assets.AvatarImageItem
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.BufferedInputStream

/**
 * Suspends while the repository fetches the image; a null result is passed back as is, and the two
 * callers below handle it differently.
 */
suspend fun loadAvatarBitmap(avatarId: Int, hd:Int): Bitmap? {
    val avatar = AvatarImageItem(avatarId, hd)
    return MainApplication.assetRepository.getImageSync(avatar)
}

suspend fun getAvatarBitmapFromAssets(avatarId: Int, hd: Int, context: Context, scaleValue:Float): Bitmap? {
    val density = context.resources.displayMetrics.density

    return try {
        val bitmap = loadAvatarBitmap(avatarId, hd)

        val bitmapHeight = bitmap?.height?.toFloat() ?: 0f
        val bitmapWidth = bitmap?.width?.toFloat() ?: 0f

        val scaledHeight = scaleAvatarSide(bitmapHeight, density, scaleValue)
        val scaledWidth = scaleAvatarSide(bitmapWidth, density, scaleValue)

        // A null bitmap reaches here with both sides 0 and fails on !!; the catch below turns
        // that, and any decode or scaling error, into a null result.
        Bitmap.createScaledBitmap(bitmap!!, scaledWidth, scaledHeight, true)
    } catch (ex: Throwable) {
        ex.printStackTrace()
        null
    }
}

/**
 * The result works out to about 128 × density × scaleValue whatever the side's length, so width
 * and height come out the same: with density 2 and scale 0.5, a 256 px side gives 256·2·0.5/2 =
 * 128. A zero side gives 0/0, which is NaN and so ends as 0.
 */
private fun scaleAvatarSide(size: Float, density: Float, scaleValue: Float): Int {
    return floatToInt(size * density * scaleValue / (size / 128))
}

// Drops the fraction, as the other scaling code here does; NaN gives 0.
private fun floatToInt(value: Float): Int = value.toInt()

suspend fun getAvatarBounds(avatarId: Int, hd: Int, context: Context, scaleValue: Float
): Pair<Int,Int>?
{
    val density = context.resources.displayMetrics.density
    return try {
        val bitmap = loadAvatarBitmap(avatarId, hd)
        val bitmapHeight = bitmap?.height?.toFloat() ?: 0f
        val bitmapWidth = bitmap?.width?.toFloat() ?: 0f

        val scaledHeight = scaleAvatarSide(bitmapHeight, density, scaleValue)
        val scaledWidth = scaleAvatarSide(bitmapWidth, density, scaleValue)
        // Height comes first in the pair. A missing bitmap does not give null here: both sides are
        // 0, so the result is (0, 0).
        Pair(scaledHeight, scaledWidth)
    } catch (ex: Exception) {
        ex.printStackTrace()
        FirebaseCrashlytics.getInstance().log("Error calculating avatar bounds for avatar $avatarId hd: $hd")
        FirebaseCrashlytics.getInstance().recordException(ex)
        null
    }
}

@Synchronized
fun loadRawBitmap(filename: String, context: Context, scaleValue:Float = 1f): Bitmap? {
    // getIdentifier gives 0 when no raw resource has that name, and the check below then returns
    // null early.
    val rawId = context.resources.getIdentifier(filename, "raw", context.packageName)
    val density = context.resources.displayMetrics.density
    var bitmap: Bitmap? = null

    try {
        if (rawId == 0) {
            return null
        }

        val inputStream = BufferedInputStream(context.resources.openRawResource(rawId))
        val options = android.graphics.BitmapFactory.Options().apply {
            inJustDecodeBounds = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }

        var rawBitmap = inputStream.use { android.graphics.BitmapFactory.decodeStream(it, null, options) }

        var height = rawBitmap?.height?.toFloat() ?: 0f
        var width = rawBitmap?.width?.toFloat() ?: 0f
        // Each side grows by density and scale: a 100 px side at density 3 with scale 1 becomes
        // 300 px, and toInt drops any fraction.
        height = height * density * scaleValue
        width = width * density * scaleValue
        // A stream that fails to decode leaves rawBitmap null, so !! throws and the catch leaves
        // bitmap null.
        rawBitmap = Bitmap.createScaledBitmap(rawBitmap!!, width.toInt(), height.toInt(), true)
        bitmap = rawBitmap
    } catch (ex: Throwable) {
        ex.printStackTrace()
    }
    return bitmap
}

fun loadStickerBitmap(filename: String, context: Context, scaleValue:Float): Bitmap? {
    val density = context.resources.displayMetrics.density
    var bitmap: Bitmap? = null

    try {
        // A missing asset makes open throw, and the catch turns that into a null result.
        val inputStream = BufferedInputStream(context.assets.open("stickers/$filename.png"))
        val options = android.graphics.BitmapFactory.Options().apply {
            inJustDecodeBounds = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }

        val rawBitmap = inputStream.use { android.graphics.BitmapFactory.decodeStream(it, null, options) }

        var height = rawBitmap?.height?.toFloat() ?: 0f
        var width = rawBitmap?.width?.toFloat() ?: 0f
        height = height * density * scaleValue
        width = width * density * scaleValue
        bitmap = Bitmap.createScaledBitmap(rawBitmap!!, width.toInt(), height.toInt(), true)
        // createScaledBitmap hands back the source itself when the size does not change
        if (bitmap !== rawBitmap) {
            rawBitmap.recycle()
        }
    } catch (ex: Throwable) {
        ex.printStackTrace()
    }
    return bitmap
}

fun decodeSampledBitmap(data: ByteArray): Bitmap? {
    val options = android.graphics.BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }

    // Probes bounds only, doubling inSampleSize from 1 until the sampled image holds at most
    // 1,500,000 pixels: a 4000×3000 source gives 12M at 1, 3M at 2 and 750,000 at 4, so scale ends
    // as 4.
    var scale = 0
    var size = 0
    while (size == 0 || size > 1500000) {
        scale = if (scale == 0) 1 else scale * 2
        options.inSampleSize = scale
        android.graphics.BitmapFactory.decodeByteArray(data, 0, data.size, options)
        size = options.outHeight * options.outWidth
    }

    options.inSampleSize = scale
    // The full decode reuses the same options with the chosen sample size, so only the reduced
    // image is allocated.
    options.inJustDecodeBounds = false
    return android.graphics.BitmapFactory.decodeByteArray(data, 0, data.size, options)
}
