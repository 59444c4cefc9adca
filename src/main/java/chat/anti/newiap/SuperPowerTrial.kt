/*
 * Trial offer whose karma price falls back to 15000 when unset.
 */
package chat.anti.newiap

data class SuperPowerTrial(
    val purchase: Purchase,
    val id: String,
    val days: Int) {

    fun getKarmaPrice(): Int {

        return purchase.iap.price?.karma ?: 15000
    }
}
