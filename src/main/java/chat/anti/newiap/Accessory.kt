/*
 * Wraps one store accessory and reads its karma and token prices, purchase state and availability
 * from the nested purchase record, treating each absent value as zero or false.
 */
package chat.anti.newiap

class Accessory(
    private val idx: String,
    private val place: String,
    val purchase: Purchase,
    val constraints: Constraints,
    val accsVersion: Int
) {

    fun getIdx(): String {
        return idx
    }

    fun getPlace(): String {
        return place
    }

    /**
     * Any currency other than "karma" or "tokens" yields 0, as does a missing price.
     */
    fun getPrice(currency: String): Int {
        return when(currency) {
            "karma" -> karmaPrice
            "tokens" -> tokenPrice
            else -> 0
        }
    }

    val karmaPrice: Int
        get() {
            val price = purchase.iap.price
            return price?.karma ?: 0
        }

    val tokenPrice: Int
        get() {
            val price = purchase.iap.price
            return price?.tokens ?: 0
        }

    fun isPurchased() : Boolean {
        return purchase.purchased ?: false
    }

    fun isAvailable() : Boolean {
        return purchase.constraints?.available ?: false
    }

    companion object {
        const val EYE = "eye"
        const val HEAD = "head"
        const val CUSTOM = "custom"
    }
}
