/*
 * Builds the in-app purchase catalogue from an untyped map by round-tripping each top-level entry
 * through Gson into its model type. It then answers lookups: the newest accessory version and a
 * class's colour or title by idx.
 */
package chat.anti.newiap

import com.google.gson.Gson

data class IAPResponse(
    val actionPrices: ActionPrices,
    val classes: Array<AvatarClass>,
    val avatars: AvatarItems,
    val accessories: AccessoryItems,
    val stickers: StickerItems
) {
    /**
     * Highest accsVersion among accessory items, or 0 when there are no items.
     */
    val accessoriesVersion: Int
        get() = accessories.items.maxOfOrNull { it.accsVersion } ?: 0

    companion object {
        fun fromHashmap(map: Map<String, Any?>): IAPResponse {
            val gson = Gson()
            // Each entry is re-serialized to JSON and parsed into its model type
            val prices = gson.fromJson(gson.toJson(map["actionPrices"]), ActionPrices::class.java)
            val acs = gson.fromJson(gson.toJson(map["classes"]), Array<AvatarClass>::class.java)
            val items = gson.fromJson(gson.toJson(map["avatars"]), AvatarItems::class.java)
            val items1 = gson.fromJson(gson.toJson(map["accessories"]), AccessoryItems::class.java)
            val items2 = gson.fromJson(gson.toJson(map["stickers"]), StickerItems::class.java)
            // A missing key serializes to JSON null, which Gson parses back to null, so the
            // matching assertion throws.
            return IAPResponse(
                prices!!,
                acs!!,
                items!!,
                items1!!,
                items2!!
            )
        }
    }

    fun getColorByIdx(idx: String): String {
        // An unknown idx falls back to white here, and to an empty string for titles.
        return classes.find { it.idx == idx }?.color ?: "#ffffff"
    }

    fun getTitleByIdx(idx: String): String {
        return classes.find { it.idx == idx }?.title ?: ""
    }
}
