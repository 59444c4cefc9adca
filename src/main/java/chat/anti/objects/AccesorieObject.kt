/*
 * Models an accessory built from a bitmap, id and slot, and at construction derives a fixed price
 * and a slot-based order number. The price comes from joining slot and id into one key and looking
 * it up in a hard-coded table. The order depends on the slot alone. Equality and hashing use only
 * bitmap, id and slot, so objects that differ just in order still compare equal.
 */
package chat.anti.objects

import android.graphics.Bitmap

class AccesorieObject(bitmap: Bitmap?, val id: String?, val slot: String?) {

    /**
     * Private, but still part of equals and hashCode, so two objects with the same id and slot but
     * different bitmaps are unequal.
     */
    private var bitmap = bitmap

    // the accessory's type is its slot, as in the "<slot>_<id>" keys
    val type: String? get() = slot

    // price of this accessory, looked up by "<slot>_<id>"
    private val price = priceOf(slot+"_"+id)

    // drawing order of the accessory's slot
    var order = when(this.slot) {
        "acc_hat" -> 3
        "acc_eyes" -> 2
        "acc_mouth" -> 1
        else -> 0
    }

    /**
     * Returns the price for a full "<slot>_<id>" key, and any key not listed gives 0. So
     * "acc_hat_10" costs 0, the same as the listed "acc_hat_9". A null slot or id becomes the text
     * "null" in Kotlin string concatenation, and a key such as "null_3" matches nothing and prices
     * at 0.
     */
    private fun priceOf(id: String): Int {
        // Keys match as exact strings: slot "acc_mouth" with id "13" builds "acc_mouth_13" and
        // returns 500, while id "013" would miss and return 0.
        return when (id) {
            "acc_eyes_1" -> 2500
            "acc_eyes_2" -> 5000
            "acc_eyes_3" -> 7500
            "acc_eyes_4" -> 10000
            "acc_eyes_5" -> 15000
            "acc_eyes_6" -> 25000
            "acc_eyes_7" -> 35000
            "acc_eyes_8" -> 50000
            "acc_eyes_9" -> 50000
            "acc_eyes_10" -> 50000
            "acc_eyes_11" -> 50000
            "acc_eyes_12" -> 100000
            "acc_eyes_13" -> 125000
            "acc_eyes_14" -> 250000
            "acc_eyes_15" -> 75000
            "acc_eyes_16" -> 25000
            "acc_eyes_17" -> 75000
            "acc_eyes_18" -> 10000
            "acc_eyes_19" -> 5000
            "acc_eyes_20" -> 15000
            "acc_eyes_21" -> 75000
            "acc_hat_1" -> 2500
            "acc_hat_2" -> 5000
            "acc_hat_3" -> 10000
            "acc_hat_4" -> 10000
            "acc_hat_5" -> 10000
            "acc_hat_6" -> 25000
            "acc_hat_7" -> 50000
            "acc_hat_8" -> 500000
            "acc_hat_9" -> 0
            "acc_hat_11" -> 25000
            "acc_hat_12" -> 100000
            "acc_hat_13" -> 250000
            "acc_hat_14" -> 5000
            "acc_hat_15" -> 5000
            "acc_hat_16" -> 100000
            "acc_hat_17" -> 100000
            "acc_hat_18" -> 50000
            "acc_hat_19" -> 75000
            "acc_hat_20" -> 5000
            "acc_hat_21" -> 30000
            "acc_hat_22" -> 5000
            "acc_hat_23" -> 5000
            "acc_hat_25" -> 5000
            "acc_hat_27" -> 100000
            "acc_hat_28" -> 30000
            "acc_hat_29" -> 50000
            "acc_hat_30" -> 5000
            "acc_mouth_1" -> 2500
            "acc_mouth_2" -> 2500
            "acc_mouth_3" -> 5000
            "acc_mouth_4" -> 5000
            "acc_mouth_5" -> 25000
            "acc_mouth_6" -> 35000
            "acc_mouth_7" -> 50000
            "acc_mouth_8" -> 100000
            "acc_mouth_9" -> 250000
            "acc_mouth_10" -> 10000
            "acc_mouth_11" -> 20000
            "acc_mouth_12" -> 10000
            "acc_mouth_13" -> 500
            "acc_mouth_14" -> 5000
            "acc_mouth_15" -> 10000
            "acc_mouth_16" -> 500
            "acc_mouth_17" -> 10000
            "acc_mouth_18" -> 1000
            "acc_mouth_19" -> 1000
            "acc_mouth_20" -> 2000
            "acc_mouth_21" -> 1000
            "acc_mouth_22" -> 25000
            "acc_mouth_23" -> 50000
            "acc_mouth_24" -> 500
            "acc_mouth_25" -> 50
            "acc_mouth_26" -> 50
            "acc_mouth_27" -> 5000
            "acc_mouth_28" -> 5000
            "acc_mouth_29" -> 5000
            "acc_mouth_30" -> 30000
            "acc_mouth_31" -> 30000
            "acc_mouth_32" -> 25000
            "acc_mouth_33" -> 5000
            "acc_mouth_35" -> 10000
            "acc_mouth_38" -> 5000
            "acc_mouth_39" -> 5000
            "acc_mouth_42" -> 5000
            "acc_mouth_43" -> 5000
            "acc_mouth_44" -> 10000
            "acc_mouth_45" -> 5000
            "acc_mouth_46" -> 30000
            "acc_mouth_47" -> 100000
            else -> 0
        }
    }

    /**
     * Compares bitmap, id and slot only, so order and price never make two objects unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AccesorieObject) return false

        if (bitmap != other.bitmap) return false
        if (id != other.id) return false
        if (slot != other.slot) return false

        return true
    }

    /**
     * Combines the same three fields as equals with a 31 multiplier, a null field adding 0, so
     * equal objects get equal hashes.
     */
    override fun hashCode(): Int {
        var result = bitmap?.hashCode() ?: 0
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + (slot?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints slot, id and order, leaving out the bitmap and price.
     */
    override fun toString(): String {
        return "AccesorieObject(slot=$slot, id=$id, order=$order)"
    }
}
