/*
 * Keeps avatar bitmaps in the shared LruCache held in AvatarCache, which prepareCache creates on
 * first use. Also looks up coordinate arrays in an asset JSON that is read once and cached.
 */
@file:JvmName("AvatarCacheKt")
package chat.anti.helpers

import android.content.Context
import android.graphics.Bitmap
import chat.anti.helpers.AvatarCache.Companion.json
import chat.anti.helpers.AvatarCache.Companion.lruCache
import org.json.JSONArray
import android.util.LruCache

fun putBitmap(key: String, bitmap: Bitmap?) {
    prepareCache()
    // Existing keys are never replaced and null bitmaps are ignored; the get also marks the entry
    // as recently used.
    if (getBitmap(key) == null && null != bitmap) {
        lruCache?.put(key, bitmap)
    }
}

fun clear() {
    lruCache?.evictAll()
}

fun getBitmap(key: String): Bitmap? {
    prepareCache()
    return lruCache?.get(key)
}

/**
 * Returns the default array for a null or empty idx, a missing key, or a value that is not an
 * array.
 */
fun Context.getCoordinates(idx: String?): IntArray {
    var out = intArrayOf(3, 2, 1)
    if (!idx.isNullOrEmpty()) {
        if (json == null) {
            // This stays null-checked, so a null result is retried on the next call.
            json = Utils.readAssetJson("zcoords", this)
        }
        json?.let {
            if (it.has(idx)) {
                val value = it.get(idx)
                if (value is JSONArray) {
                    out = toIntArray(value)!!
                }
            }
        }
    }
    return out
}

fun prepareCache() {
    if (lruCache == null) {
        val maxMemory: Int =
            (Runtime.getRuntime().maxMemory() / 1024 / 20).toInt()
        // Entries are sized in kilobytes, so this caps total size, e.g. 256 MiB heap: 262144 /
        // 20 = 13107 KiB.
        lruCache = object : LruCache<String, Bitmap>(maxMemory) {
            // Integer division makes any bitmap under 1024 bytes count as size 0.
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
        }
    }
}
