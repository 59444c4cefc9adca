/*
 * Keeps a local, versioned SQLite database of accessory coordinates up to date, taking it either
 * from the app's bundled assets or from the server. checkForUpdates picks the source. A background
 * thread then copies the raw data into IAP/accsFileVersion.txt in the cache directory, and
 * AccessoriesJsonConverter imports that file into accessories_<version>.db. After a successful
 * import, the new version is saved in preferences, the AccesoriePosHelper singleton is dropped so
 * it reopens on the new file, and the previous database is deleted. A flag shared by all instances
 * through the companion object keeps a second update from starting while one is running.
 */
package chat.anti.helpers

import android.content.Context
import android.util.Log
import chat.anti.repositories.PrefsRepository
import chat.anti.repositories.prefs.accs.IAccessoriesPrefsManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL

class AccessoriesCoordStorageManager(private val context: Context){

    private val prefsManager: IAccessoriesPrefsManager = PrefsRepository.getInstance()

    /**
     * Read from preferences on each access; version 4 gives "accessories_4.db".
     */
    val currentDatabaseFileName: String
        get() = getDatabaseFileName(prefsManager.currentVersion)

    private val iapDir = File(context.cacheDir, "IAP")

    private val versionFile = File(iapDir, "accsFileVersion.txt")

    fun checkForUpdates(serverVersion: Int){
        Log.d("ASSDN", "Upload call. Processing: $processing")
        // At most one update runs at a time. The flag is cleared when an import finishes, a step
        // fails or nothing needs updating.
        if (processing) return
        processing = true
        val assetVersion = getAssetVersion()
        // The bundled asset wins when nothing is installed yet or when it is newer than both installed and server versions
        when {
            prefsManager.currentVersion == 0 -> copyFromAssets()
            // With installed version 3 and asset 5, a server version of 4 copies from assets (5 >
            // 3 and 5 >= 4), while a server version of 6 skips to the download below. With 5
            // installed, asset 5 and server 5, nothing runs and the flag is cleared.
            assetVersion > prefsManager.currentVersion && assetVersion >= serverVersion -> copyFromAssets()
            serverVersion > prefsManager.currentVersion -> updateVersionAndDownload(serverVersion)
            else -> processing = false
        }
    }

    private fun downloadFromServer(){
        // availableVersion names both the remote file fetched and the database version it is
        // imported as.
        if (!prefsManager.hasUpdate()) return
        Log.d("ASSDN", "Get from server")
        writeFileAsync(prefsManager.availableVersion, ::openRemoteStream)
    }

    private fun openRemoteStream(): InputStream {
        return URL("https://gfx.examplechat.example/maps/accs/${prefsManager.availableVersion}").openStream()
    }

    /**
     * Runs on the writer thread after the file is saved. On failure, the installed version and the
     * old database stay as they were, and in both outcomes the flag is cleared.
     */
    private fun importDatabase(version: Int) {
        val dbName = getDatabaseFileName(version)
        val db = AccessoriesDb(context, dbName)
        val converter = AccessoriesJsonConverter(
            accessoriesDb = db,
            fileName = versionFile.absolutePath,
            callback = object : AccessoriesJsonConverter.DbImportWorkCallback {
                override fun onImportFinished(success: Boolean) {
                    if (success) {
                        val previousVersion = prefsManager.currentVersion
                        prefsManager.setCurrentVersion(version)
                        AccesoriePosHelper.clearInstance()
                        // Skipped when nothing was installed before, or when the same version was
                        // re-imported, so the database just written is never deleted.
                        if (previousVersion != 0 && previousVersion != version) {
                            deleteDatabase(previousVersion)
                        }
                    }
                    setProcessing(false)
                }
            }
        )
        converter.start()
    }

    private fun deleteDatabase(version: Int) {
        val name = getDatabaseFileName(version)
        context.deleteDatabase(name)
    }

    private fun getAssetVersion(): Int {
        // Asset names under databases are version numbers, and the last listed name is taken. A
        // null or empty list gives 0, and a non-numeric name also gives 0, after the flag is
        // cleared and the error is reported to Crashlytics.
        val accsesoriesDbFiles = context.assets.list("databases")
        if (accsesoriesDbFiles?.isEmpty() != false) return 0
        val last = accsesoriesDbFiles.last()
        return try {
            last.toInt()
        } catch (ex: Exception) {
            processing = false
            ex.printStackTrace()
            FirebaseCrashlytics.getInstance().log("Error reading coordinates file from assets")
            FirebaseCrashlytics.getInstance().recordException(ex)
            0
        }
    }

    private fun copyFromAssets() {
        try {
            val version = getAssetVersion()
            // The stream opener is passed in rather than called here, so the asset is opened on
            // the background thread.
            writeFileAsync(version, fun(): InputStream { return openAssetStream(version) })
        } catch (ex: Exception) {
            processing = false
            ex.printStackTrace()
            FirebaseCrashlytics.getInstance().log("Error reading coordinates file from assets")
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    private fun openAssetStream(version: Int): InputStream {
        return context.assets.open("databases/$version")
    }

    private fun getDatabaseFileName(version: Int): String {
        return "accessories_$version.db"
    }

    private fun writeFileAsync(version: Int, getInputStream: () -> InputStream) {
        if (!iapDir.exists()) iapDir.mkdirs()
        // The whole stream is read into memory and written over any previous file. The import
        // starts on this same thread, only after both streams are closed. Any failure clears the
        // flag and is reported to Crashlytics.
        Thread {
            try {
                FileOutputStream(versionFile, false).use { fos ->
                    getInputStream().use { inputStream ->
                        val buffer = inputStream.readBytes()
                        fos.write(buffer)
                        fos.flush()
                    }
                }
                importDatabase(version)
            } catch (e: Exception) {
                processing = false
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().log("Error downloading accessorie coordinates file")
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }.start()
    }

    private fun updateVersionAndDownload(version: Int) {
        // The server version and check time are saved before downloading, because the download
        // reads the version back from preferences.
        prefsManager.setAvailableVersion(version)
        prefsManager.setLastCheck(System.currentTimeMillis())
        downloadFromServer()
    }

    private companion object {

        /**
         * Held in the companion object, so it is shared by every instance of this class in the
         * process.
         */
        private var processing = false

        fun setProcessing(value: Boolean) {
            processing = value
        }

    }

}
