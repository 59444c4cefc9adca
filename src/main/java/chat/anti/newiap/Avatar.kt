/*
 * Describes one avatar and derives its prices, availability, ownership, free flag and purchase
 * limits from the nested purchase record, reading absent values as zero or false. A companion
 * factory builds a placeholder avatar whose idx marks it as empty.
 */
package chat.anti.newiap

class Avatar(
    val idx: Int,
    val classIdx: String,
    val color: String?,
    val title: String?,
    val description: String?,
    val stickerSets: Array<String?>?,
    val stickersCount: Int,
    val purchase: Purchase,
    val detailsURL: String?,
) {
    val priceKarma: Int
        get() {
            val price = purchase.iap.price
            return price?.karma ?: 0
        }

    val priceTokens: Int
        get() {
            val price = purchase.iap.price
            return price?.tokens ?: 0
        }

    val isAvailable: Boolean
        get() {
            val availableConstraints = purchase.constraints?.available
            // A non-null flag returns from the getter at once; a null flag falls through to false.
            return availableConstraints?.let { return availableConstraints }
                ?: false
        }

    val isPurchased: Boolean
        get() {
            val purchased = purchase.purchased ?: false
            return purchased
        }

    fun requireSP(): Boolean {
        val requireSP = purchase.constraints?.requireSP ?: false
        return requireSP
    }

    val isFree: Boolean
        get() {
            val free = purchase.iap.free ?: false
            return free
        }

    fun priceIsAbsent(): Boolean {
        return purchase.iap.price == null
    }

    /**
     * Counts as limited only when both the current and maximum totals are present; limitedTotal
     * and limitedPurchased still return 0 for missing values.
     */
    val isLimited: Boolean
        get() {
            val constraints = purchase.constraints
            return constraints != null && constraints.currentTotal != null && constraints.maxTotal != null
        }

    fun limitedTotal(): Int {
        val constraints = purchase.constraints
        return constraints?.maxTotal ?: 0
    }

    fun limitedPurchased(): Int {
        val constraints = purchase.constraints
        return constraints?.currentTotal ?: 0
    }

    val isEmpty: Boolean
        get() {
            return if (idx == EMPTY_INDEX) {
                true
            } else {
                false
            }
        }

    companion object {
        const val EMPTY_INDEX = -1
        /**
         * The placeholder carries EMPTY_INDEX, which is what makes isEmpty true for it.
         */
        fun getEmpty(): Avatar {
            return Avatar(
                EMPTY_INDEX, "", "#000000", "", "",
                arrayOf(), 0, Purchase(false, IAP("", false, null), null),
                ""
            )
        }
    }
}
