/*
 * Reads an accessories JSON file on a new thread, flattens it into AccesoriePosition rows and
 * passes them to AccessoriesDb. It then reports the outcome through DbImportWorkCallback. start is
 * the entry point, and the callback receives true after the read and insert finish or false when
 * any step throws.
 */
package chat.anti.helpers

import chat.anti.objects.AccesoriePosition
import chat.anti.objects.AccessorieJsonItem
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import java.io.FileInputStream
import java.io.InputStreamReader
import java.sql.SQLException

class AccessoriesJsonConverter(private val accessoriesDb: AccessoriesDb, private val fileName: String, private val callback: DbImportWorkCallback) {

    /**
     * onImportFinished runs on the worker thread rather than the caller's, so any implementation
     * that touches the UI has to switch threads itself.
     */
    interface DbImportWorkCallback {
        fun onImportFinished(success: Boolean)
    }

    fun start() {
        runInBackground {
            loadAccessoriesJson(this)
        }
    }

    private fun runInBackground(block: () -> Unit) {
        // This is a plain Thread with no pool or cancellation, so each call to start launches a
        // separate import.
        Thread {
            block()
        }.start()
    }

    private fun loadAccessoriesJson(converter: AccessoriesJsonConverter) {
        try {
            val accessoriesList = mutableListOf<AccesoriePosition>()
            var ins = InputStreamReader(FileInputStream(converter.fileName), "UTF-8")
            var reader = JsonReader(ins)
            // The file must be an object keyed by avatar, each value an object keyed by accessory
            // name; use closes the reader along with the underlying file stream.
            val result = reader.use { Gson().fromJson<Map<String, Map<String, AccessorieJsonItem>>>(it, object : TypeToken<Map<String, Map<String, AccessorieJsonItem>>>() {}.type) }
            for (entry in result) {
                for (child in entry.value) {
                    // Missing numbers default to 0.0, and when r is absent the rotation and its x
                    // and y offsets all become 0.0.
                    accessoriesList.add(AccesoriePosition(
                            entry.key,
                            child.key,
                            child.value.x ?: 0.0,
                            child.value.y ?: 0.0,
                            child.value.w ?: 0.0,
                            child.value.h ?: 0.0,
                            child.value.r?.rotation ?: 0.0,
                            child.value.r?.posX ?: 0.0,
                            child.value.r?.posY ?: 0.0,
                    ))
                }
            }
            // If the file yields no entries, the database write is skipped but success is still
            // reported.
            if (accessoriesList.isNotEmpty())
                saveAccessories(accessoriesList)
            converter.callback.onImportFinished(true)
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().log("Error parsing accessories from JSON")
            FirebaseCrashlytics.getInstance().recordException(e)
            // This covers file, parse and database failures alike, because insertAccessories
            // rethrows insert errors as SQLException.
            converter.callback.onImportFinished(false)
        }
    }

    @Throws(SQLException::class)
    private fun saveAccessories(list: MutableList<AccesoriePosition>) {
        accessoriesDb.insertAccessories(list)
    }
}
