package chat.anti.helpers.video

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.File

/**
 * A file path for a picked item: the path of a file uri, the stored path of a content uri when
 * the provider has one, else a copy in the cache dir. Null when the item cannot be read.
 */
object FilePathUtils {

    @JvmStatic
    fun getPath(context: Context, uri: Uri): String? {
        if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) {
            return uri.path
        }
        try {
            context.contentResolver.query(uri, arrayOf("_data"), null, null, null)?.use { cursor ->
                val column = cursor.getColumnIndex("_data")
                if (column >= 0 && cursor.moveToFirst()) {
                    val path = cursor.getString(column)
                    if (path != null && File(path).canRead()) {
                        return path
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return try {
            val copy = File(context.cacheDir, "picked_" + System.currentTimeMillis())
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { source -> copy.outputStream().use { source.copyTo(it) } }
            copy.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
