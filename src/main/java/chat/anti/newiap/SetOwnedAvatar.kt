/*
 * Holds one required karma amount; equality and copying come from the data class.
 */
package chat.anti.newiap

data class SetOwnedAvatar(
    val karma: Int,
)
