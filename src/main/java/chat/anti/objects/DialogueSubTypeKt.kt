@file:JvmName("DialogueSubTypeKt")

package chat.anti.objects

fun String?.parseDialogueSubType(): DialogueSubType? {
    return DialogueSubType.parse(this)
}
/**
 * The inverse of parse: a name round-trips, and null stays null.
 */
fun DialogueSubType?.toName(): String? {
    return this?.name
}
