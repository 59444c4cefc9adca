package chat.anti.helpers.assets

import android.content.Context
import android.graphics.Bitmap

/**
 * Representa el item de una URL pqueña o grande de un avatar.
 * @param avatarId el id del avatar.
 * @param size 1x, 2x o 3x representado como 1,2 o 3, el defeco es 3.
 */
class AvatarImageItem(private val avatarId: Int, private val size: Int = 3) : AssetRepositoryItem {
    override fun getType() = AssetImageType.AVATAR

    override fun getFileName() = (if (size == 3) "@3x" else "").let { "$avatarId${it}" }

    override fun getCacheKey() =  "_$avatarId"

    override fun loadBitmap( context: Context, imageCache: AssetImageCache): Bitmap? {
        // Sizes outside 1 to 3 use the base asset, as size 1 does.
        val (folder, scale) = when (size) {
            3 -> "hd/" to "x3"
            2 -> "hd/" to "x2"
            1 -> "" to ""
            else -> "" to ""
        }

        // Example: avatarId 7 with size 2 gives asset "avatars/hd/_7x2.png".
        val id = "${folder}_$avatarId$scale"
        val bitmap = loadFromAssets(context, "avatars/$id.png")
        if (bitmap != null) {
            return bitmap
        }
        return imageCache.loadCachedBitmap(getType(), getCacheKey())
    }
}
