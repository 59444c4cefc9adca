/*
 * Holds a rotation and an x/y position read from the JSON keys r, x and y. Each is null when its
 * key is absent, and equality compares all three.
 */
package chat.anti.objects

import com.google.gson.annotations.SerializedName

class RotationJsonItem {
    @SerializedName("r")
    var rotation: Double? = null
        private set
    @SerializedName("x")
    var posX: Double? = null
        private set
    @SerializedName("y")
    var posY: Double? = null
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RotationJsonItem) return false
        if (rotation != other.rotation) return false
        if (posX != other.posX) return false
        if (posY != other.posY) return false
        return true
    }

    /**
     * Mixes the three fields with the usual 31 multiplier, with a null field counting as 0.
     */
    override fun hashCode(): Int {
        var result = rotation?.hashCode() ?: 0
        result = 31 * result + (posX?.hashCode() ?: 0)
        result = 31 * result + (posY?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "RotationJsonItem(r=$rotation, x=$posX, y=$posY)"
    }
}
