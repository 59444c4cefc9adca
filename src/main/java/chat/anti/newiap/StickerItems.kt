/*
 * Holds sticker sets with their categories and answers questions about one set, looked up by its
 * idx, or about all sets. Lookups by idx use firstOrNull, so the first set with that idx decides,
 * except the avatar lookup, which takes the last. A missing set, or null purchase data anywhere
 * along a chain, reads as false, an empty list, null or 0, never as an error.
 */
package chat.anti.newiap

data class StickerItems(
    val items: Array<Sticker>,
    val categories: Array<IapCategory>) {

    fun getStickerSetList(): List<String> {

        val collectSets = mutableListOf<String>()

        items.forEach {

            collectSets.add(it.idx)
        }

        return collectSets
    }

    fun isStickerSetPurchased(idx: String): Boolean {
        return items
            .firstOrNull { it.idx == idx }
            ?.purchase?.purchased ?: false
    }

    fun isStickerSetFree(idx: String): Boolean {
        return items
            .firstOrNull { it.idx == idx }
            ?.purchase?.iap?.free ?: false
    }

    fun isStickerSetAvailable(idx: String): Boolean {
        return items
            .firstOrNull { it.idx == idx }
            ?.purchase?.constraints?.available ?: false
    }

    /**
     * Freeness is not checked here, so a set that is only free gives false.
     */
    fun isStickerSetPurchasedOrAvailable(idx: String): Boolean =
        isStickerSetPurchased(idx) || isStickerSetAvailable(idx)


    fun getPurchasedFreeAvailableSetNames(): List<String> {

        val collectNames = items
            .filter {
                // Elvis binds tighter than ||, so each flag defaults to false on its own and any
                // single true flag keeps the set.
                it.purchase?.purchased ?: false ||
                    it.purchase?.iap?.free ?: false ||
                    it.purchase?.constraints?.available ?: false
            }
            .map { it.idx }

        return collectNames
    }

    fun getPurchasedSets(): List<Sticker> {

        return items.filter {
            it.purchase?.purchased ?: false
        }
    }

    fun getItemsByIdx(idx: String): List<String> {

        // Gives an empty list both when no set matches and when the matching set has null items.
        return items
            .firstOrNull { it.idx == idx }
            ?.items
            ?.toList()
            ?: emptyList()
    }

    fun getStickerByIdx(idx: String): Sticker? {

        return items
            .firstOrNull{ it.idx == idx}
    }

    // Searches from the end, so the last matching set wins
    fun getAvatarByIdx(idx: String): Int {
        items.reversed().forEach {

            if(it.idx == idx)
                return it.avatar
        }

        // 0 means no set has this idx.
        return 0
    }

    fun getAvailableSets(): List<Sticker> {

        val availableSets = mutableListOf<Sticker>()

        items.forEach {

            val isPurchased = it.purchase?.purchased ?: false
            val isAvailable = it.purchase?.constraints?.available ?: false

            // Purchased sets are dropped even when available, so this list never overlaps
            // getPurchasedSets.
            if(isAvailable && !isPurchased) {

                availableSets.add(it)
            }
        }

        return availableSets
    }

    fun getFreeStickerItems(): List<String> {

        val freeStickers = mutableListOf<Sticker>()

        items.forEach {

            val isFree = it.purchase?.iap?.free ?: false

            if(isFree) {

                freeStickers.add(it)
            }
        }

        val collectStickers = mutableListOf<String>()

        when {
            freeStickers.isNotEmpty() -> {
                freeStickers.forEach {

                    // Free sets with null items add nothing, and the items of several free sets
                    // are joined in set order, duplicates kept.
                    it.items?.let { item -> collectStickers.addAll(item) }
                }
            }
        }

        return collectStickers.toList()
    }
}
