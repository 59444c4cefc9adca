/*
 * Shared process-wide state: the bitmap LRU cache and a lazily read JSON table.
 */
package chat.anti.helpers

import android.graphics.Bitmap
import android.util.LruCache
import org.json.JSONObject

class AvatarCache {
    companion object {
        var lruCache: LruCache<String, Bitmap>? = null
        var json: JSONObject? = null
    }
}
