/*
 * Holds an accessory's placement values x, y, w, h, z and a nested rotation as Gson reads them
 * from JSON. It gives value-based equals, hashCode and toString over all six fields.
 */
package chat.anti.objects

import com.google.gson.annotations.SerializedName

class AccessorieJsonItem {

    @SerializedName("x")
    val x: Double? = null

    @SerializedName("y")
    val y: Double? = null

    @SerializedName("w")
    val w: Double? = null

    @SerializedName("h")
    val h: Double? = null

    /**
     * Private, yet still compared in equals, hashed and printed, so it affects equality even
     * though nothing outside can read it.
     */
    @SerializedName("z")
    private val z: Double? = null

    @SerializedName("r")
    val r: RotationJsonItem? = null


    /**
     * Every field starts as null, so a key missing from the JSON stays null, and two items that
     * both lack it still match on that field.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AccessorieJsonItem) return false

        if (x != other.x) return false
        if (y != other.y) return false
        if (w != other.w) return false
        if (h != other.h) return false
        if (z != other.z) return false
        if (r != other.r) return false

        return true
    }

    override fun hashCode(): Int {
        var result = x?.hashCode() ?: 0
        result = 31 * result + (y?.hashCode() ?: 0)
        result = 31 * result + (w?.hashCode() ?: 0)
        result = 31 * result + (h?.hashCode() ?: 0)
        result = 31 * result + (z?.hashCode() ?: 0)
        result = 31 * result + (r?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "AccessorieJsonItem(x=$x, y=$y, w=$w, h=$h, z=$z, r=$r)"
    }


}
