/*
 * Keeps downloaded asset PNGs in one subfolder of the app cache directory per image type and
 * decodes them back into bitmaps. The constructor builds the three folder paths and then creates
 * any that are missing. getFile maps a type and name to "<name>.png" in that folder:
 * AssetRepository writes downloads there and loadCachedBitmap reads from there. Failures are
 * printed and reported to Crashlytics instead of being thrown.
 */
package chat.anti.helpers.assets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File

class AssetImageCache(context: Context) {

    /**
     * These fields must stay above the init block, because ensureFolder reaches them through
     * getFolder and they would still be null if the init block ran first.
     */
    private val stickerDir = File(context.cacheDir, getFolderName(AssetImageType.STICKER))
    private val avatarDir = File(context.cacheDir, getFolderName(AssetImageType.AVATAR))
    private val accessoryDir = File(context.cacheDir, getFolderName(AssetImageType.ACCESSORY))

    init {
        for (type in AssetImageType.entries) {
            ensureFolder(type)
        }
    }

    private fun ensureFolder(type: AssetImageType) {
        try {
            // A failure here is logged and reported, and construction continues; a later write
            // into a missing folder fails at that point instead.
            if (!getFolder(type).exists()) {
                getFolder(type).mkdirs()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            FirebaseCrashlytics.getInstance().log("Error creating cache folder: " + getFolder(type))
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    private fun getFolder(it: AssetImageType) = when (it) {
                AssetImageType.STICKER -> stickerDir
                AssetImageType.AVATAR -> avatarDir
                AssetImageType.ACCESSORY -> accessoryDir
            }

    private fun getFolderName(it: AssetImageType) = when (it) {
                AssetImageType.STICKER -> "stickers"
                AssetImageType.AVATAR -> "avatars"
                AssetImageType.ACCESSORY -> "accessories"
            }

    /**
     * For example, getFile(STICKER, "a_b") gives cacheDir/stickers/a_b.png.
     */
    fun getFile(type: AssetImageType, name: String): File =
        File(getFolder(type), "$name.png")

    /**
     * Returns null when the file is absent or when BitmapFactory cannot decode it; otherwise it
     * decodes at full ARGB_8888 quality.
     */
    fun loadCachedBitmap(type: AssetImageType, name: String): Bitmap? {
        val file = getFile(type, name)
        if (!file.exists()) return null

        return try {
            BitmapFactory.decodeFile(
                file.absolutePath,
                BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
            )
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().log("Error get image from folder: " + getFolder(type))
            FirebaseCrashlytics.getInstance().recordException(e)
            null
        }
    }
}
