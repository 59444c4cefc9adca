package chat.anti.helpers.assets

import android.content.Context
import android.graphics.Bitmap
import chat.anti.helpers.loadRawBitmap

/**
 * Repreenta la URL de un item de tipo accesorio.
 * @param slot Donde va el accesorio (acc_hat, acc_eyes, acc_mouth)
 * @param id Es el id del accesorio que forma parte del nombre del archivo png
 */
class AccessoryImageItem (private val slot: String, private val id: String) : AssetRepositoryItem {
    private  fun slotFileCode(s: String) = when (s) {
        "acc_hat" -> "h"
        "acc_eyes" -> "e"
        "acc_mouth" -> "c"
        else -> ""
    }

    override fun getType() = AssetImageType.ACCESSORY

    /**
     * Example: slot "acc_eyes", id "12" gives "e12@3x", while the cache key is "acc_eyes_12".
     */
    override fun getFileName() = slotFileCode(slot) + id + "@3x"


    override fun getCacheKey() = "${slot}_${id}"

    /**
     * A failed bundled lookup is only logged, then the disk cache is tried.
     */
    override fun loadBitmap( context: Context, imageCache: AssetImageCache): Bitmap? {
        try {
            val bitmap = loadRawBitmap(getCacheKey(), context)
            if (bitmap != null) {
                return bitmap
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return imageCache.loadCachedBitmap(getType(), getCacheKey())
    }
}
