/*
 * Holds the avatar catalogue with its categories, looks avatars up by numeric idx and filters
 * those marked always visible.
 */
package chat.anti.newiap

data class AvatarItems(
    val items: Array<Avatar>,
    val categories: Array<IapCategory>
) {

    /**
     * Uses the first avatar with a matching idx; an unknown idx, a missing price or a currency
     * other than "karma" or "tokens" gives 0.
     */
    fun getAvatarPrice(avatarIdx: Int, currency: String): Int {
        return with(items.find { it.idx ==  avatarIdx }?.purchase?.iap?.price) {
            return when(currency) {
                "karma" -> this?.karma ?: 0
                "tokens" -> this?.tokens ?: 0
                else -> 0
            }
        }
    }

    fun getByIdx(avatarIdx: Int): Avatar? {
        for (item in items) {
            if (item.idx == avatarIdx) {
                return item
            }
        }
        return null
    }

    fun getVisibleAvatars(): List<Avatar> {
        return items.filter { ava -> ava.purchase.constraints?.alwaysVisible ?: false}
    }
}
