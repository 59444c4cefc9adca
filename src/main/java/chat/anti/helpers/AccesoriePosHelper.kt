/*
 * Looks up an accessory's stored coordinate values for a given avatar in an SQLite database opened
 * through SQLiteAssetHelper. AccessoriesCoordStorageManager supplies the database file name from
 * the installed coordinates version. That name is fixed when the single shared instance is built.
 * After a new version is imported, the instance has to be cleared so that the next getInstance
 * opens the new file.
 */
package chat.anti.helpers

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import chat.anti.objects.AccesoriePosition
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper

class AccesoriePosHelper private constructor(
    context: Context,
    accessoriesDbFileProvider: AccessoriesCoordStorageManager
) : SQLiteAssetHelper(context, accessoriesDbFileProvider.currentDatabaseFileName, null, 1) {

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        super.setForcedUpgrade(newVersion)
        super.onUpgrade(db, oldVersion, newVersion)
    }

    /**
     * Avatar 7 is queried as "a7" but stored in the result as "7". Every matching row is read and
     * the last one wins; no match or any failure returns null.
     */
    fun findPosition(avatar: Int, name: String): AccesoriePosition? {
        val ava = "a$avatar"
        var position: AccesoriePosition? = null
        var c: Cursor? = null
        try {
            val db = readableDatabase
            c = db.rawQuery("select * from accesoriepos where avatar = ? and accesorie = ?", arrayOf(ava, name))
            c.moveToPosition(-1)
            while (c.moveToNext()) {
                // getColumnIndex returns -1 for a missing column, which makes getDouble throw; the
                // catch then returns the position built from earlier rows, or null.
                val x = c.getDouble(c.getColumnIndex("x"))
                val y = c.getDouble(c.getColumnIndex("y"))
                val w = c.getDouble(c.getColumnIndex("w"))
                val h = c.getDouble(c.getColumnIndex("h"))
                val r = c.getDouble(c.getColumnIndex("r"))
                val xr = c.getDouble(c.getColumnIndex("xr"))
                val yr = c.getDouble(c.getColumnIndex("yr"))
                position = AccesoriePosition(avatar.toString(), name, x, y, w, h, r, xr, yr)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            c?.close()
        }
        return position
    }

    companion object {

        private var instance: AccesoriePosHelper? = null

        /**
         * Closes the database and forgets the instance, so the next getInstance reads the current
         * file name again.
         */
        fun clearInstance() {
            instance?.close()
            instance = null
        }

        @Synchronized
        fun getInstance(context: Context): AccesoriePosHelper {
            if (instance == null) {
                val fileDefiner = AccessoriesCoordStorageManager(context.applicationContext)
                instance = AccesoriePosHelper(context.applicationContext, fileDefiner)
            }
            return instance!!
        }
    }

}
