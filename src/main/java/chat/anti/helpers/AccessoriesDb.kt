/*
 * Stores accessory placement rows in a local SQLite table. onCreate builds the accesoriepos table
 * on first open. insertAccessories writes a list of positions using multi-row INSERT statements,
 * logs any failure to Crashlytics and then rethrows it.
 */
package chat.anti.helpers

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import chat.anti.objects.AccesoriePosition
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.sql.SQLException

/**
 * The schema version is fixed at 1 and onUpgrade does nothing, so changing the table needs both a
 * version bump and upgrade code.
 */
class AccessoriesDb(context: Context, fileName: String) :
    SQLiteOpenHelper(context, fileName, null, 1) {

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    @Throws(SQLException::class)
    fun insertAccessories(accessoriesList: List<AccesoriePosition>) {
        // The finally block closes this handle, so every call reopens the database.
        val sql = writableDatabase
        try {
            val itemsQueue = mutableListOf<String>()
            for (accesorie in accessoriesList) {
                // Text fields go through sqlEscape, while the numbers are written unquoted; rx and
                // ry go into the xr and yr columns.
                itemsQueue.add("('${sqlEscape(accesorie.avatar)}', '${sqlEscape(accesorie.accesorie)}', ${accesorie.x}, ${accesorie.y}, ${accesorie.w}, ${accesorie.h}, ${accesorie.r}, ${accesorie.rx}, ${accesorie.ry})")
                // Rows are flushed in groups of 300 per statement: 650 positions give two INSERTs
                // here and one of 50 after the loop.
                if (itemsQueue.size == 300) {
                    sql.execSQL("INSERT INTO accesoriepos(avatar, accesorie, x, y, w, h, r, xr, yr) VALUES" + itemsQueue.joinToString(", "))
                    itemsQueue.clear()
                }
            }

            if (itemsQueue.isNotEmpty()) {
                sql.execSQL("INSERT INTO accesoriepos(avatar, accesorie, x, y, w, h, r, xr, yr) VALUES" + itemsQueue.joinToString(", "))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().log("Error inserting accessories in DB")
            FirebaseCrashlytics.getInstance().recordException(e)
            // The caught exception goes only to Crashlytics; callers get a new
            // java.sql.SQLException with no cause.
            throw SQLException()
        } finally {
            sql.close()
        }
    }

    // Doubles single quotes so the value can sit inside an SQL string literal
    private fun sqlEscape(value: String?): String = value.toString().replace("'", "''")

    override fun onCreate(database: SQLiteDatabase?) {
        database?.execSQL("create table accesoriepos (avatar VARCHAR, accesorie VARCHAR, x REAL, y REAL, w REAL, h REAL, r REAL, xr REAL, yr REAL)")
    }

    companion object
}
