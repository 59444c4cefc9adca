/*
 * Flattens an optional nested purchase into price and ownership getters, yielding 0 or false
 * whenever any link in the chain is null.
 */
package chat.anti.newiap

class Sticker(
    val idx: String,
    val avatar: Int,
    val items: Array<String>,
    val purchase: Purchase?
) {
    val priceKarma
        get() = purchase?.iap?.price?.karma ?: 0
    val priceTokens
        get() = purchase?.iap?.price?.tokens ?: 0
    val isPurchased
        get() = purchase?.purchased ?: false
}
