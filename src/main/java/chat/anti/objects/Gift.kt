/*
 * Carries gift or product data with an on-the-fly Base64 form of the payload and a fixed price
 * table. The alias getters are only extra views over the constructor fields, so changing a field
 * changes its alias too. The price and encoding are recomputed on every access, and nothing is
 * cached.
 */
package chat.anti.objects

import android.util.Base64
import chat.anti.helpers.Utils

class Gift(
    val productCode: String?,
    val name: String?,
    var imageUrl: String?,
    val payload: String?,
    val thumbnailUrl: String?,
    val quantity: Int,
) {
    // For a stored purchase productCode holds the product, payload the purchase token and
    // thumbnailUrl the order id (see DBHelper.getUnprocessedPurchases).
    val product: String? get() = productCode
    val token: String? get() = payload
    val orderId: String? get() = thumbnailUrl

    /**
     * Encodes the payload's UTF-8 bytes as Base64 on a single line with no trailing newline. A
     * null payload gives null.
     */
    val encodedPayload: String?
        get() = payload?.toByteArray()?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
    private val randomString: String = Utils.randomId(5)
    /**
     * Looks up an amount by exact product code, and a null or unlisted code yields 0. For example,
     * "ac_rose_bit" gives 100, while "ac_rose" falls to else and gives 0.
     */
    val price: Int
        get() = if (productCode != null) when (productCode) {
            "ac_teddy_bit" -> 300
            "ac_teddy_bag" -> 4550
            "ac_teddy_plenty" -> 2550
            "ac_teddy_roll" -> 750
            "ac_rose_bit" -> 100
            "ac_rose_bag" -> 2750
            "ac_rose_plenty" -> 1250
            "ac_rose_roll" -> 550
            "ac_heart_bit" -> 500
            "ac_heart_bag" -> 6850
            "ac_heart_plenty" -> 3450
            "ac_heart_roll" -> 1300
            "ac_dia_bit" -> 1_000
            "ac_dia_bag" -> 10_000
            "ac_dia_plenty" -> 5100
            "ac_dia_roll" -> 2100
            "ac_10dia_bit" -> 10_000
            "ac_10dia_bag" -> 32900
            "ac_10dia_plenty" -> 23750
            "ac_10dia_roll" -> 15150
            else -> 0
        }
        else 0
}
