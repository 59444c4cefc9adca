/*
 * Holds an avatar class's idx, title and color as plain text.
 */
package chat.anti.newiap

data class AvatarClass(
        val idx: String,
        val title: String,
        val color: String
)
