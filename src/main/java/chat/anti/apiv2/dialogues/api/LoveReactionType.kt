/*
 * Lists the two reaction kinds, which Gson sends by constant name.
 */
package chat.anti.apiv2.dialogues.api

enum class LoveReactionType {
    HEART,
    LIGHTNING
}
