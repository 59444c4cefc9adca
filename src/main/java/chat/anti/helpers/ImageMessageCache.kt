/*
 * Keeps image bytes as files in an image_cache folder under the app cache directory and removes
 * files older than five days. Construction starts an IO coroutine that creates the folder and runs
 * a cleanup. The cleanup runs at most once a day across instances, because the last run time is
 * stored in PrefsRepository. readFile and writeFile look up files by bare name in that folder.
 * Errors are logged to Crashlytics and swallowed, so a failed read returns null and a failed write
 * does nothing.
 */
package chat.anti.helpers

import android.content.Context
import chat.anti.repositories.PrefsRepository
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ImageMessageCache(context: Context) {
    private val cacheDir = File(context.cacheDir, "image_cache")
    private val maxAgeDays = 5 // max file time in cache, in days
    private val cleanupIntervalMillis = 86400000L // only start cleanup once a day
    /**
     * 5 × 86400000 = 432000000 ms.
     */
    private val maxFileAgeMillis = maxAgeDays * 86400000L // max file age in milliseconds
    init {
        CoroutineScope(Dispatchers.IO).launch {
            ensureCacheDir()
            startCleanupIfDue()
        }
    }

    private fun startCleanupIfDue() {
        // perform cleanup if not performed yet for more than a day
        val lastCleanup = PrefsRepository.getInstance().imageCacheClearDate
        // Example: a cleanup 10 hours ago gives 36000000 < 86400000, so it returns without
        // deleting.
        if (System.currentTimeMillis() - lastCleanup < cleanupIntervalMillis) {
            return
        }
        // The timestamp is saved before deleting, so failed deletions are not retried until the
        // next day.
        updateLastCleanupTime()
        val filesList = cacheDir.listFiles()?.toList()
        if (filesList != null && filesList.isNotEmpty()) {
            Thread {
                try {
                    for (file in filesList) {
                        // Age is measured from lastModified, so a rewritten file starts its five
                        // days again.
                        if (System.currentTimeMillis() - file.lastModified() > maxFileAgeMillis) {
                            file.delete()
                        }
                    }
                } catch (e: Exception) {
                    logError(e)
                }
            }.start()
        }
    }
    private fun ensureCacheDir() {
        if (cacheDir.exists()) { return }
        /* try to ensure cacheDir exists */
        try {
            cacheDir.mkdirs()
        } catch (e: Exception) {
            logError(e)
        }
    }
    private fun logError(e: Exception) {
        FirebaseCrashlytics.getInstance().log("Error in image cache")
        FirebaseCrashlytics.getInstance().recordException(e)
        e.printStackTrace()
    }
    private fun updateLastCleanupTime() {
        PrefsRepository.getInstance().imageCacheClearDate = System.currentTimeMillis()
    }
    fun readFile(name: String): ByteArray? {
        val file = File(cacheDir, name)
        // A missing file and a failed read both return null, so callers cannot tell them apart.
        if (!file.exists()) {
            return null
        }
        try {
            return file.readBytes()
        } catch (e: Exception) {
            logError(e)
            return null
        }
    }
    fun writeFile(name: String, data: ByteArray) {
        val file = File(cacheDir, name)
        // Writes may run before the init coroutine has created the folder or after it was removed.
        ensureCacheDir()
        try {
            file.writeBytes(data)
        } catch (e: Exception) {
            logError(e)
        }
    }
}
