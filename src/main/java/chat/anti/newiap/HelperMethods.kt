/*
 * Standalone helpers: a hex color lookup by class idx, and a purchased-first reordering of
 * avatars.
 */
package chat.anti.newiap

fun getColorByIdx(idx: String, classes: List<AvatarClass>): String {
    val avatarClass = classes.find { it.idx == idx }
    // Falls back to white when no class has this idx or the match has a null color.
    return avatarClass?.color ?: "#ffffff"
}

fun sortByPurchaseStatus(list: List<Avatar>): MutableList<Avatar> {
    // partition keeps input order within each group; a null purchased flag counts as not
    // purchased.
    val (alreadyPurchased, mayPurchase) = list.partition { it.purchase.purchased == true }
    val newList = mutableListOf<Avatar>()
    newList.addAll(alreadyPurchased)
    newList.addAll(mayPurchase)
    return newList
}
