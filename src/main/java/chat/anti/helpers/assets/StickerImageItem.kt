/*
 * Sticker whose name uses underscores locally and colons remotely; loadBitmap checks bundled
 * stickers, then the download cache, under the underscore form.
 */
package chat.anti.helpers.assets

import android.content.Context
import android.graphics.Bitmap

/**
 * URL para imagenes de tipo sticker.
 * @param stickerName sicker code name representado como nombre de aechivo
 */
class StickerImageItem(private val stickerName: String) : AssetRepositoryItem {
    private fun toCacheName(s: String) = s.replace(':', '_')

    /**
     * For example, "x:y_z" is cached as "x_y_z" but requested as "x:y:z", because every underscore
     * becomes a colon.
     */
    private fun toFileName(s: String) = s.replace('_', ':')

    override fun getType() = AssetImageType.STICKER

    override fun getFileName() = toFileName(this.stickerName)

    override fun getCacheKey() = toCacheName(this.stickerName)

    override fun loadBitmap(
         context: Context,
        imageCache: AssetImageCache
    ): Bitmap? {
        val bitmap = loadFromAssets(context, "stickers/${toCacheName(stickerName)}.png")
        if(bitmap != null) {
            return bitmap
        }
        return imageCache.loadCachedBitmap(AssetImageType.STICKER, toCacheName(stickerName))
    }
}
