/*
 * Holds the avatar fields that ProfileBasic.parseAvatar reads from the cloud map.
 */
package chat.anti.helpers.mates

data class ProfileBasicAvatar(
    private val blessed: Boolean,
    val idx: Int,
    val accs: List<String>
)
