/*
 * Persists a single JSON-serialized map in one file under the app's cache directory and reads it
 * back. putResponse creates the IAP subfolder if needed and overwrites the file with Gson output.
 * getResponse returns null when the file is missing, blank or unparseable, so callers can treat
 * null as a cache miss. All file work runs on Dispatchers.IO, and the two path helpers only build
 * File objects without touching disk.
 */
package chat.anti.newiap

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IAPCache(private val context: Context) {
    private val gson = Gson()

    private suspend fun getCacheDir() = withContext(Dispatchers.IO) {
        return@withContext File(context.cacheDir, "IAP")
    }

    private suspend fun getCacheFile() = withContext(Dispatchers.IO) {
        val cacheDir = getCacheDir()
        return@withContext File(cacheDir, "iapAll.txt")
    }

    suspend fun getResponse() : HashMap<String, Any>? {
        return withContext(Dispatchers.IO) {
            val cacheFile = getCacheFile()
            if (!cacheFile.exists()) {
                return@withContext null
            }

            val content = cacheFile.readText()
            if (content.isBlank()) {
                return@withContext null
            }

            return@withContext try {
                // The anonymous TypeToken subclass keeps the generic map type for Gson; values
                // typed Any come back as Gson's defaults, so JSON numbers become Double.
                gson.fromJson(content, object : TypeToken<HashMap<String, Any>>() {}.type)
            } catch (e: Exception) {
                return@withContext null
            }
        }
    }

    suspend fun putResponse(response: HashMap<String, Any>) {
        withContext(Dispatchers.IO) {
            val cacheDir = getCacheDir()
            // The result of mkdirs is not checked; if the folder cannot be created, the write
            // below throws and is caught.
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }
            try {
                getCacheFile().writeText(gson.toJson(response))
            }
            catch (ex: Exception) {
                // Write failures are only printed, so the caller gets no signal that the cache was
                // left unchanged.
                ex.printStackTrace()
            }
        }
    }
}
