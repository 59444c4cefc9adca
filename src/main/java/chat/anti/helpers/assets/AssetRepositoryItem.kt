/*
 * Contract for each asset kind. getFileName names the remote file, getCacheKey names the local
 * cache PNG, and loadBitmap checks local sources before AssetRepository downloads anything.
 * loadFromAssets decodes a bundled asset, returning null when it is missing or undecodable.
 */
package chat.anti.helpers.assets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.BufferedInputStream

interface AssetRepositoryItem {
    fun getType(): AssetImageType
    fun getFileName(): String
    fun getCacheKey(): String
    fun loadBitmap( context: Context, imageCache: AssetImageCache): Bitmap?

    fun loadFromAssets(context: Context, path: String): Bitmap? {
        return try {
            val input = context.assets.open(path)
            val bis = BufferedInputStream(input)
            val opts = BitmapFactory.Options().apply {
                inJustDecodeBounds = false
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            bis.use { BitmapFactory.decodeStream(it, null, opts) }
        } catch (e: Exception) {
            null
        }
    }
}
