package chat.anti.newiap

/**
 * Immutable product record pairing a sku with an optional free flag and Price.
 */
data class IAP(
    val sku: String,
    val free: Boolean?,
    val price: Price?

)
