package chat.anti.objects

class PriceObject(val label: String?, val currency: String?) {
    var amount: String? = null
    var discount: String? = null
    /**
     * Stays 0 until set.
     */
    var timestamp: Long = 0

    // label holds the product id and timestamp the price in micros
    val productId: String? get() = label
    val price: Long get() = timestamp
    val priceAmount: Long get() = timestamp

    /**
     * An unset amount prints as "null".
     */
    override fun toString(): String {
        return "$label: $currency $amount"
    }
}
