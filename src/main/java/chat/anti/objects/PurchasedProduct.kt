package chat.anti.objects

/**
 * A restored purchase: the product id and the purchase JSON that serves as its receipt.
 */
class PurchasedProduct(val productId: String?, val receipt: String?)
