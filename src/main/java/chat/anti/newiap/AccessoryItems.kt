/*
 * Holds the accessory catalogue with its categories and finds accessories by idx, by place, or by
 * a place key plus numeric id.
 */
package chat.anti.newiap

data class AccessoryItems(
        val items: Array<Accessory>,
        val categories: Array<IapCategory>
) {

    fun getByIdx(idx: String): Accessory? {
        for (item in items) {
            if (item.getIdx() == idx) {
                return item
            }
        }
        return null
    }

    /**
     * Builds the idx from a one-letter prefix, so place "acc_hat" with id "3" looks up "h3"; an
     * unknown place adds no prefix and the bare id is searched.
     */
    fun getByPlaceAndId(place: String, id: String): Accessory? {
        val prefix = when(place) {
            "acc_hat" -> "h"
            "acc_mouth" -> "c"
            "acc_eyes" -> "e"
            else -> ""
        }
        val idx = prefix + id
        return getByIdx(idx)
    }

    val headItems: List<Accessory>
        get() = getItemsByPlace(Accessory.HEAD)

    val eyeItems: List<Accessory>
        get() = getItemsByPlace(Accessory.EYE)

    val customItems: List<Accessory>
        get() = getItemsByPlace(Accessory.CUSTOM)

    fun getItemsByPlace(place: String): List<Accessory> {
        return items.filter { it.getPlace() == place }
    }

    /**
     * Keeps only the place's always-visible items; the first becomes "none", and each later one
     * keeps only its idx digits, so "h12" gives "12".
     */
    fun getWithNumberIndexStringList(place: String): List<String> {
        return getItemsByPlace(place)
                .filter { it.purchase.constraints?.alwaysVisible ?: false }
                .mapIndexed { idx, el -> if (idx == 0) "none" else el.getIdx().filter{ch -> ch.isDigit()} }
    }
}
